/*
 * Drives the app under Robolectric in place of the system. Each run pass idles the main looper,
 * then step starts the services and activities the app asked for, removes those that are finishing
 * and hands results back to whoever asked. Activities live on a stack of controllers whose last
 * entry is the top, and parents maps a child opened for a result to the activity that asked for
 * it. startMainframe must run before mainframeInput. Its reader thread fills mainframeLog and
 * readAllAt, which stop and exit use to wait out the node timer.
 */
package com.dc.pxlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.dc.pxlight.activity.LoadingActivity;
import com.dc.pxlight.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric: creates a service when the app starts it, opens each
 * activity that the app starts with its intent (handing back a result to
 * startActivityForResult), and runs the main looper while background threads work. It also
 * launches the mainframe stand-in as a process of its own and keeps the lines it prints.
 */
public class Host {
	/**
	 * Filled by the reader thread, so anyone reading it must synchronize on the list itself, as
	 * mainframeCount does.
	 */
	public final List<String> mainframeLog = new ArrayList<String>();
	private Process mainframe;
	/**
	 * Wall-clock time of the last READ_ALL_NODES line, and 0 until one is seen. It is volatile
	 * because the reader thread writes it and the test thread reads it.
	 */
	private volatile long readAllAt;
	/**
	 * Controllers from bottom to top: open appends, step removes finishing ones, and stop destroys
	 * the rest in reverse.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Keyed by an activity opened with a request code of 0 or more, valued by the activity that
	 * was on top when it started. The entry is removed when the child finishes and its result is
	 * delivered.
	 */
	private final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
	private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

	public void startMainframe(String seed) throws Exception {
		// Uses the same JVM that runs the tests and launches the mainframe's single source file
		// directly, with the seed file as its argument.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Standard error is merged into the output, so one reader sees every line.
		mainframe = new ProcessBuilder(java, "stubs/mainframe/Mainframe.java", seed)
				.redirectErrorStream(true).start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(mainframe.getInputStream()));
		String line;
		// Blocks until the process prints a line starting with ready, or its output ends. These
		// startup lines are echoed but kept out of mainframeLog, so tests count only what comes
		// after.
		while ((line = in.readLine()) != null && !line.startsWith("ready")) {
			System.out.println("mainframe: " + line);
		}
		// A second thread echoes and keeps every later line until the stream ends, for example
		// when killMainframe destroys the process; a read error also ends it quietly.
		new Thread(new Runnable() {
			public void run() {
				try {
					String l;
					while ((l = in.readLine()) != null) {
						System.out.println("mainframe: " + l);
						synchronized (mainframeLog) {
							mainframeLog.add(l);
						}
						if (l.contains("READ_ALL_NODES")) {
							readAllAt = System.currentTimeMillis();
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public boolean mainframeSaid(String text) {
		return mainframeCount(text) > 0;
	}

	/** How many of the stand-in's lines contain the text. */
	public int mainframeCount(String text) {
		// Counts lines, not occurrences: a line holding the text twice adds 1. The lock keeps the
		// reader thread from appending while the loop iterates.
		int n = 0;
		synchronized (mainframeLog) {
			for (String l : mainframeLog) {
				n += l.contains(text) ? 1 : 0;
			}
		}
		return n;
	}

	/** The last frame of a command that the app sent. */
	public static byte[] lastFrame(int cmd) {
		// Scans every broadcast in the order it was sent, so a later matching frame replaces an
		// earlier one. The result is null when no broadcast has the action com.dc.send, a data
		// extra and cmd in its byte at index 3.
		byte[] last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			byte[] f = "com.dc.send".equals(intent.getAction()) ? intent.getByteArrayExtra("data") : null;
			if (f != null && f[3] == cmd) {
				last = f;
			}
		}
		return last;
	}

	/** Gives the stand-in a line on its input (a "node" line reports that node to the app). */
	public void mainframeInput(String line) throws Exception {
		// Needs startMainframe to have run first. The flush makes the line reach the process now
		// rather than when the buffer fills.
		mainframe.getOutputStream().write((line + "\n").getBytes());
		mainframe.getOutputStream().flush();
	}

	/** Kills the stand-in's process: the app loses its connection. */
	public void killMainframe() {
		if (mainframe != null) {
			mainframe.destroy();
			try {
				// Waits for the process to end, so the connection is gone when this returns. It
				// does nothing if startMainframe never ran.
				mainframe.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Tears down in this order: wait out the node timer, destroy activities from the top down,
	 * destroy services, give posted work 300 ms, then end the mainframe. If no node read was seen,
	 * readAllAt is 0, so the wait is negative and max turns it into 0, though run still makes one
	 * pass.
	 */
	public void stop() {
		// LoadingActivity's node timer runs 5 s after the node read; let it end first
		run(Math.max(0, readAllAt + 5200 - System.currentTimeMillis()));
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).pause().stop().destroy();
		}
		stack.clear();
		for (ServiceController<? extends Service> s : services) {
			s.destroy();
		}
		services.clear();
		run(300);
		killMainframe();
	}

	public LoadingActivity loading;

	/**
	 * Opens LoadingActivity directly, as a launcher would. The activity stays in loading even
	 * after it leaves the stack.
	 */
	public LoadingActivity launch() {
		open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
		return loading = (LoadingActivity) top();
	}

	/** Launches the app and runs until the device list shows. */
	public Dialog deviceList() {
		launch();
		// Polls in 100 ms runs, about 10 s in all. A dialog counts only while it is showing and
		// only if it holds listView1; null means the list never appeared.
		for (int i = 0; i < 100; i++) {
			run(100);
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(R.id.listView1) != null) {
				return d;
			}
		}
		return null;
	}

	/** Types the password into the device list and presses OK. */
	public Dialog enterPassword(Dialog list, String password) {
		((EditText) list.findViewById(R.id.editText1)).setText(password);
		list.findViewById(R.id.btn_ok).performClick();
		// Returns the same dialog so the call can feed the next step. The password's effect shows
		// only when run next drives the app.
		return list;
	}

	/** Logs in from the launcher and runs until MainActivity has opened. */
	public MainActivity login(String password) {
		enterPassword(deviceList(), password);
		// Null if MainActivity is not on top within 30 s. The extra 500 ms lets its first work
		// settle.
		MainActivity main = runUntil(MainActivity.class, 30000);
		run(500);
		return main;
	}

	/** Leaves the app as a user does: back on each screen (twice on the main screen). */
	public void exit() {
		// LoadingActivity's node timer runs 5 s after the node read; let it end first
		run(Math.max(0, readAllAt + 5200 - System.currentTimeMillis()));
		// At most 10 rounds, stopping once the stack is empty. Each round sends a full back press
		// to the current top, and run lets step pop any activity that finished.
		for (int i = 0; i < 10 && top() != null; i++) {
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			run(100);
		}
	}

	/** Leaves the app as a user does, then logs in again. */
	public MainActivity loginAgain(String password) {
		exit();
		return login(password);
	}

	/** Presses a main-screen button that opens a popup, then picks a row of it. */
	public void popup(MainActivity main, int button, int position) {
		main.findViewById(button).performClick();
		// The popup is looked up after the click, so it must be the newest popup the app showed
		// and its content must be a ListView.
		tap((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), position);
		run(300);
	}

	/** A row of a list or grid: the one shown, or the one its adapter makes. */
	public static View cell(AdapterView<?> grid, int position) {
		// Children exist only for visible rows and are indexed from the first visible one, so
		// position 15 with row 12 first visible is child 3. If that row is not laid out, the
		// adapter makes a fresh, unattached view for it.
		View v = grid.getChildAt(position - grid.getFirstVisiblePosition());
		return v != null ? v : grid.getAdapter().getView(position, null, grid);
	}

	public static void tap(AdapterView<?> grid, int position) {
		// Passes 0 as the item id, whatever id the adapter reports.
		grid.performItemClick(cell(grid, position), position, 0);
	}

	public static void longPress(AdapterView<?> grid, int position) {
		// Calls the long-click listener directly rather than going through touch handling, again
		// with id 0.
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell(grid, position), position, 0);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper and the host's part for the given time. */
	public void run(long millis) {
		// Uses wall-clock time. The do-while makes at least one pass even for 0 or a past
		// deadline. Each pass runs the main looper's due tasks, then step, then sleeps 10 ms so
		// the app's background threads and the mainframe can progress.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the top activity is of the given class, at most the given time. */
	public <T extends Activity> T runUntil(Class<T> type, long millis) {
		long end = System.currentTimeMillis() + millis;
		// Checks between 50 ms runs, so it may overrun the limit by one run. It returns null on
		// timeout.
		while (!type.isInstance(top()) && System.currentTimeMillis() < end) {
			run(50);
		}
		return type.isInstance(top()) ? type.cast(top()) : null;
	}

	private void step() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Only create() is called, so onCreate runs once. A start for a class whose name is
		// already among the live services adds nothing.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			boolean running = false;
			for (ServiceController<? extends Service> s : services) {
				running |= s.get().getClass().getName().equals(intent.getComponent().getClassName());
			}
			if (!running) {
				services.add(Robolectric.buildService(Host.<Service>componentClass(intent), intent).create());
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Goes backwards so a removal leaves the indices still to visit unchanged. Every
			// controller of the stopped class is destroyed.
			for (int i = services.size() - 1; i >= 0; i--) {
				if (services.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())) {
					services.remove(i).destroy();
				}
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// every start is also listed with its request code (-1 for startActivity); the
			// activity on top is the one that started it
			ShadowActivity.IntentForResult started = stack.isEmpty() ? null
					: shadowOf(top()).getNextStartedActivityForResult();
			// Read before open, because open changes top. A request code of 0 or more marks a
			// start for a result.
			Activity requester = started != null && started.requestCode >= 0 ? top() : null;
			// Intents without a component are taken off the queue but never opened.
			if (intent.getComponent() != null) {
				open(intent);
				if (requester != null) {
					parents.put(top(), requester);
				}
			}
		}
		// Scans from the top down, so removing index i leaves the lower indices in place.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				// Decided before the removal, because the size changes after it.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				c.pause().stop().destroy();
				Activity parent = parents.remove(c.get());
				if (parent != null) {
					Intent result = shadowOf(c.get()).getResultIntent();
					// The requester gets the child's own intent, its result code, and a parcelled
					// copy of its result intent, or null when the child set none.
					shadowOf(parent).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(),
							result == null ? null : marshalled(result));
				}
				if (wasTop && !stack.isEmpty()) {
					// Only when the top finishes does the activity beneath come back to the front.
					// Removing one from under the top changes nothing visible.
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
	}

	private void open(Intent intent) {
		// Follows a device's order: the old top pauses, the new activity is set up through resume,
		// and only then does the old top stop.
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause();
		}
		// The new activity gets a parcelled copy of the intent, so its extras are read back from
		// the parcel rather than handed over as the sender's objects.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Host.<Activity>componentClass(intent), marshalled(intent)).setup();
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).stop();
		}
		stack.add(c);
	}

	/** An intent passes between activities as a copy of its extras, as it does on a device. */
	private static Intent marshalled(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			// Rewinds to the start before reading; otherwise the read would begin at the end of
			// what was just written.
			p.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(p);
			// Allows extras of the app's own Parcelable or Serializable classes to be read back.
			copy.setExtrasClassLoader(Host.class.getClassLoader());
			return copy;
		} finally {
			// The Parcel goes back to its pool even if the copy fails.
			p.recycle();
		}
	}

	/** The activity or service class that the intent names. */
	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> componentClass(Intent intent) {
		try {
			// The cast is unchecked, so a class of the wrong kind fails only where it is used. A
			// missing class becomes a RuntimeException.
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
