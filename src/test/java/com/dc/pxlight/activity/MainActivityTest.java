package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * MainActivity as the login opens it, driven as a user drives it, against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	static final String SEED = "stubs/mainframe/seed.txt";
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Waits up to 3 s for a line of the stand-in. */
	private void said(String text) {
		said(text, 1);
	}

	private void said(String text, int times) {
		for (int i = 0; i < 30 && host.mainframeCount(text) < times; i++) {
			host.run(100);
		}
		assertTrue(text, host.mainframeCount(text) >= times);
	}

	private ListView menu(MainActivity main) {
		return (ListView) main.findViewById(android.R.id.list);
	}

	/** The row of the left menu for a light (0) or collection (1). */
	private int row(int isCollection, int no) {
		// Scans the shared left-menu list for the entry with that kind and number; it returns -1
		// when no entry matches.
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			if (LightAppliction.leftMenuBeans.get(i).getIsCollection() == isCollection
					&& LightAppliction.leftMenuBeans.get(i).getNo() == no) {
				return i;
			}
		}
		return -1;
	}

	private void select(MainActivity main, int isCollection, int no) {
		ListView lv = menu(main);
		int p = row(isCollection, no);
		// Builds a fresh row view so the click goes through the list's item listener as a tap
		// would. The run then lets the commands of the selection go out.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, 0);
		host.run(300);
	}

	private void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		host.run(300);
	}

	private void touch(View v, int action, float x, float y) {
		// Down time and event time are both now, and meta state is 0; the event is recycled once
		// it has been dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private void slide(MainActivity main, int id, int progress) {
		SeekBar bar = (SeekBar) main.findViewById(id);
		bar.setProgress(progress);
		// Calls the stop-tracking callback by hand, as a finger lifting off the bar would. The
		// listener comes from the Robolectric shadow of the bar.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		host.run(300);
	}

	/**
	 * A collection "Hall" of lights 1, 2, 3, 5 and sensor 9 (sleep and reaction on) and a scene
	 * "Evening", saved as their screens save them; then a new login.
	 */
	private MainActivity prepared() throws Exception {
		host.startMainframe(SEED);
		host.login("123456");
		// The new collection is the only one, so its members go into collectionLights index 0 and
		// its settings into collections index 0.
		PXUtils.newCollection("Hall", PXUtils.getColNo());
		for (int no : new int[] { 1, 2, 3, 5, 9 }) {
			for (Light l : LightAppliction.lights) {
				if (l.getNo() == no) {
					LightAppliction.collectionLights.get(0).add(l);
				}
			}
		}
		// Model 5 reads back as sleep and reaction on with energy off. The models asserted across
		// these tests fit sleep 1, energy 2 and reaction 4, so 5 = 1 + 4.
		LightAppliction.collections.get(0).setSMA_Model(5);
		// Writes the collection, then its struct, then the left menu, in the order the collection
		// screen saves them.
		PXUtils.writeCollection(host.top());
		PXUtils.saveColStruct(host.top(), PXUtils.getCurrentCollNos());
		PXUtils.writeLeft(host.top());
		PXUtils.newScene("Evening");
		Scene scene = LightAppliction.scenes.get(0);
		// Light 1 is stored as 0xff, mode 1, first channel 0x33. The scene bar test replays this
		// as "power=on mode=1 channels=33 00 00 00".
		scene.setNodeDtos(new NodeDto[] { dto(1, 0xff, 1, 0x33, 0, 0, 0) });
		scene.setNodeCount(1);
		CollectionDto c = new CollectionDto();
		c.setCollectionNo(1);
		// Sensor 9's sixth byte, 2, is its stored model. Light 2 stores channels 0x11 and 0x22.
		// sceneBarPlaysTheStoredStates replays both.
		c.setNodeDtos(new NodeDto[] { dto(9, 0, 0, 0, 0, 0, 2), dto(2, 0xff, 1, 0x11, 0x22, 0, 0) });
		c.setNodeCount(2);
		scene.setCollectionDtos(new CollectionDto[] { c });
		scene.setCollectionCount(1);
		PXUtils.writeScene(host.top());
		host.run(500);
		return host.loginAgain("123456");
	}

	/**
	 * Packs the first six varargs into the node's data, each cast down to its low byte. Fewer than
	 * six values throw ArrayIndexOutOfBoundsException, and extra values are ignored. The replay
	 * asserts show byte 0 of 0xff as on, byte 1 as the mode and bytes 2 to 5 as the channels.
	 */
	private static NodeDto dto(int no, int... data) {
		NodeDto d = new NodeDto();
		d.setNodeNo(no);
		byte[] b = new byte[6];
		for (int i = 0; i < 6; i++) {
			b[i] = (byte) data[i];
		}
		d.setData(b);
		return d;
	}

	@Test
	public void lightControlByHardMode() throws Exception {
		host.startMainframe(SEED);
		MainActivity main = host.login("123456");
		// hard mode 2: the level bar, the switch
		select(main, 0, 1);
		assertEquals(View.VISIBLE, main.findViewById(R.id.seekbarLayout2).getVisibility());
		slide(main, R.id.seekBar2, 50);
		said("light 1 power=on mode=1 channels=7f 00 00 00");
		click(main, R.id.btn_switch);
		said("light 1 power=off mode=1 channels=7f 00 00 00");
		// a night light turned off
		select(main, 0, 5);
		assertTrue(((ToggleButton) main.findViewById(R.id.btn_nightLight)).isChecked());
		click(main, R.id.btn_nightLight);
		said("light 5 power=on mode=1 channels=40 00 00 00");
		// hard mode 4: sun colour (243,247,179): d3 = (R+G)/2, d2 = (R+G+B)/3 - d3 at least 0; the pad
		select(main, 0, 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_white_selector).getVisibility());
		click(main, R.id.btn_sun);
		// Traced: (243+247)/2 = 245 = 0xf5, and (243+247+179)/3 = 223. Since 223 - 245 is
		// negative, that value clamps to 0.
		said("light 2 power=on mode=1 channels=00 f5 00 00");
		View pad = main.findViewById(R.id.img_white_selector).findViewById(R.id.layout);
		// A touch a fifth of the way across and halfway down the pad gives cc 80.
		touch(pad, MotionEvent.ACTION_DOWN, pad.getWidth() / 5f, pad.getHeight() / 2f);
		said("light 2 power=on mode=1 channels=cc 80 00 00");
		View down = main.findViewById(R.id.btn_bottom);
		// Holding btn_bottom for one second lowers the second channel from 0x80 to 0x5d, which is
		// 35 lower, as logged after the release.
		touch(down, MotionEvent.ACTION_DOWN, 1, 1);
		host.run(1000);
		touch(down, MotionEvent.ACTION_UP, 1, 1);
		said("light 2 power=on mode=1 channels=cc 5d 00 00");
		// hard mode 8: the wheel, then the brightness bar at half
		select(main, 0, 3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_color_selector).getVisibility());
		ImageView wheel = (ImageView) main.findViewById(R.id.img_color_selector);
		// The point (185,100) on the wheel picture gives ff 24 5b. Native graphics mode gives the
		// picture real pixels and sizes.
		touch(wheel, MotionEvent.ACTION_DOWN, 185, 100);
		said("light 3 power=on mode=1 channels=ff 24 5b 00");
		slide(main, R.id.seekBar1, 50);
		// Half brightness halves each channel and rounds down: 0xff becomes 0x7f, 0x24 = 36
		// becomes 0x12, and 0x5b = 91 becomes 45 = 0x2d.
		said("light 3 power=on mode=1 channels=7f 12 2d 00");
		// an offline light is covered
		select(main, 0, 4);
		// Light 4 is offline in the seed, which is also why it has the gray row and the unline
		// icon, so a layer covers the controls.
		assertEquals(View.VISIBLE, main.findViewById(R.id.coveringlayer).getVisibility());
		select(main, 0, 3);
		assertEquals(View.GONE, main.findViewById(R.id.coveringlayer).getVisibility());
	}

	@Test
	public void leftMenuListsWhatTheLoginLoadedAndASelectedCollectionAsksForItsStruct() throws Exception {
		MainActivity main = prepared();
		ListView lv = menu(main);
		// The six lights plus Hall.
		assertEquals(7, lv.getAdapter().getCount());
		View hall = lv.getAdapter().getView(row(1, 1), null, lv);
		assertEquals("Hall", ((TextView) hall.findViewById(R.id.row_title)).getText().toString());
		for (int no : new int[] { 1, 2, 3, 4, 5, 9 }) {
			TextView t = (TextView) lv.getAdapter().getView(row(0, no), null, lv).findViewById(R.id.row_title);
			assertEquals("NO" + no, t.getText().toString());
			// Light 4 is drawn gray as offline; the other lights are drawn white.
			assertEquals(no == 4 ? Color.GRAY : Color.WHITE, t.getCurrentTextColor());
		}
		// Selects a light first so that choosing the collection is a change. The count taken in
		// between isolates the one struct read that the collection triggers.
		select(main, 0, 3);
		int asked = host.mainframeCount("READ_STRUCT type=2 no=1");
		select(main, 1, 1);
		host.run(500);
		assertEquals(asked + 1, host.mainframeCount("READ_STRUCT type=2 no=1"));
		// Only the selected collection row has the highlight colour; the light selected before it
		// does not.
		int selected = main.getResources().getColor(R.color.list_select_color);
		assertEquals(selected, ((ColorDrawable) lv.getAdapter().getView(row(1, 1), null, lv).getBackground()).getColor());
		assertFalse(selected == ((ColorDrawable) lv.getAdapter().getView(row(0, 3), null, lv).getBackground()).getColor());
		// the struct's SMA model 5: sleep and reaction
		assertEquals(View.VISIBLE, main.findViewById(R.id.sensorLayout).getVisibility());
		assertTrue(((ToggleButton) main.findViewById(R.id.btn_sleep)).isChecked());
		assertFalse(((ToggleButton) main.findViewById(R.id.btn_energy)).isChecked());
		assertTrue(((ToggleButton) main.findViewById(R.id.btn_reaction)).isChecked());
	}

	@Test
	public void collectionControlFansOutAndSetsTheSensorModes() throws Exception {
		MainActivity main = prepared();
		select(main, 1, 1);
		// one write for the group of four lights; the sensor is left out
		click(main, R.id.btn_nightLight);
		// One write addresses the four lights as a group; sensor 9 is left out of it.
		said("WRITE_NODE count=4 nodes=1,2,3,5");
		// Each member then logs its own state; the mode 3 lines follow the night-light command.
		said("light 2 power=on mode=3 channels=80 80 00 00");
		click(main, R.id.btn_switch);
		said("light 3 power=off mode=3 channels=ff 80 00 00");
		touch(main.findViewById(R.id.img_color_selector), MotionEvent.ACTION_DOWN, 185, 100);
		// The same wheel point gives light 3 the same channels as in lightControlByHardMode, while
		// light 2 logs a different value, 00 91 00 00.
		said("light 3 power=on mode=1 channels=ff 24 5b 00");
		said("light 2 power=on mode=1 channels=00 91 00 00");
		slide(main, R.id.seekBar1, 50);
		said("light 3 power=on mode=1 channels=7f 12 2d 00");
		// sleep off, reaction still on: model 4; node types 0x01|0x02|0x03 (lights), 0x10 (sensor)
		click(main, R.id.btn_sleep);
		// Waits for a second struct write, so an earlier write for this collection cannot satisfy
		// the wait.
		said("WRITE_STRUCT type=2 no=1", 2);
		byte[] f = Host.lastFrame(Utils.CMD_WRITE_STRUCT);
		// Bytes 4 and 5 are struct type 2 and number 1. Byte 14 is 0x01|0x02|0x03|0x10 = 0x13 =
		// 19, the OR of the member types. Byte 15 is model 4: reaction without sleep.
		assertEquals("2 1 1 19 4", f[4] + " " + f[5] + " " + f[13] + " " + f[14] + " " + f[15]);
	}

	@Test
	public void sceneBarPlaysTheStoredStates() throws Exception {
		MainActivity main = prepared();
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.sceneLayout);
		// Evening is the only scene, so the bar has exactly one button.
		assertEquals(1, bar.getChildCount());
		assertEquals("Evening", ((Button) bar.getChildAt(0)).getText().toString());
		bar.getChildAt(0).performClick();
		host.run(1000);
		// Lights 1 and 2 replay the channels stored in prepared().
		said("light 1 power=on mode=1 channels=33 00 00 00");
		said("light 2 power=on mode=1 channels=11 22 00 00");
		said("WRITE_STRUCT type=2 no=1", 2);
		assertEquals("the sensor's stored model", 2, Host.lastFrame(Utils.CMD_WRITE_STRUCT)[15]);
		// The value differs from the 19 that the collection's full member list gives in
		// collectionControlFansOutAndSetsTheSensorModes, so the scene's two members, sensor 9 and
		// light 2, set it.
		assertEquals("the types of every member, the sensor's first", 0x12, Host.lastFrame(Utils.CMD_WRITE_STRUCT)[14]);
	}

	@Test
	public void nodeUpdatesRefreshTheMenuAndAReportedFaultOpensTheFaultDialog() throws Exception {
		File seed = File.createTempFile("seed", ".txt");
		// Changes the last field of node 2's seed line from 0 to 5, which login reports as fault
		// code 5.
		Files.write(seed.toPath(), new String(Files.readAllBytes(new File(SEED).toPath()))
				.replace("node    2   2     4     1       0", "node    2   2     4     1       5").getBytes());
		host.startMainframe(seed.getPath());
		MainActivity main = host.login("123456");
		Dialog fault = ShadowDialog.getLatestDialog();
		assertTrue(fault.isShowing());
		assertEquals("Node 2：fault code 5", ((TextView) fault.findViewById(R.id.tvMsg)).getText().toString().trim());
		fault.findViewById(R.id.btn_exit).performClick();
		assertFalse(fault.isShowing());
		// light 4 comes online, light 7 joins
		host.mainframeInput("node 4 2 8 1 0 ff 01 00 00 ff 00");
		host.mainframeInput("node 7 2 4 1 0 ff 01 10 20 00 00");
		said("node 7 reported");
		host.run(500);
		ListView lv = menu(main);
		// The six seeded lights plus light 7. The update for light 4 changed its existing row
		// instead of adding a new one.
		assertEquals(7, lv.getAdapter().getCount());
		assertEquals(Color.WHITE, ((TextView) lv.getAdapter().getView(row(0, 4), null, lv).findViewById(R.id.row_title)).getCurrentTextColor());
		assertEquals("NO7", ((TextView) lv.getAdapter().getView(row(0, 7), null, lv).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void aLostConnectionOffersReconnectAndExit() throws Exception {
		host.startMainframe(SEED);
		MainActivity main = host.login("123456");
		// Dropping the mainframe must show connect_break within a second.
		host.killMainframe();
		host.run(1000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.connect_break), ((TextView) d.findViewById(R.id.tvMsg)).getText().toString());
		host.startMainframe(SEED);
		int connects = host.mainframeCount("connect 127.0.0.1");
		d.findViewById(R.id.btn_exit).performClick();
		host.run(1500);
		assertEquals(connects + 1, host.mainframeCount("connect 127.0.0.1"));
		assertFalse(d.isShowing());
		// A second drop shows the same dialog again; this time btn_ok, the exit button, finishes
		// MainActivity.
		host.killMainframe();
		host.run(1000);
		assertTrue(d.isShowing());
		d.findViewById(R.id.btn_ok).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void menuSlidesPopupsOpenTheirScreensAndBackTwiceExits() throws Exception {
		host.startMainframe(SEED);
		MainActivity main = host.login("123456");
		// the menu button slides the left panel out and in
		View panel = main.findViewById(R.id.menuLayout);
		// Native graphics mode gives the layout real measurements; with a width of 0, the margin
		// checks below would prove nothing.
		assertTrue(panel.getMeasuredWidth() > 0);
		click(main, R.id.leftLayout);
		// idleFor moves the main looper past the slide animation. Slid out, the margin is minus
		// the panel width; the second click brings it back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(-panel.getMeasuredWidth(), ((LinearLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
		click(main, R.id.leftLayout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, ((LinearLayout.LayoutParams) panel.getLayoutParams()).leftMargin);
		// the settings and service popups
		Class<?>[] set = { AboutActivity.class, SystemServiceActivity.class, CollectionActivity.class,
				SceneActivity.class, SmartParamentSetActivity.class, LightRenameActivity.class };
		// Row i of the settings popup opens set[i].
		for (int i = 0; i < set.length; i++) {
			assertEquals(set[i], popup(main, R.id.menuSet, i).getClass());
		}
		assertEquals(InstallationGuideActivity.class, popup(main, R.id.menuService, 0).getClass());
		assertEquals(SuggestComlActivity.class, popup(main, R.id.menuService, 1).getClass());
		// global state: every light with its state icon and kind
		click(main, R.id.menuGlobal);
		GridView grid = (GridView) host.top().findViewById(R.id.gridView1);
		assertEquals(6, grid.getAdapter().getCount());
		// Position 2 is light 3, on and RGB; position 3 is light 4, shown with the offline icon.
		View light3 = grid.getAdapter().getView(2, null, grid);
		assertEquals(R.drawable.ic_light_open, shadowOf(((ImageView) light3.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		assertEquals(main.getString(R.string.light_rgb), ((TextView) light3.findViewById(R.id.tvType)).getText().toString());
		View light4 = grid.getAdapter().getView(3, null, grid);
		assertEquals(R.drawable.ic_light_unline, shadowOf(((ImageView) light4.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());
		back();
		click(main, R.id.btn_more);
		assertEquals(SetLeftMenuActivity.class, host.top().getClass());
		back();
		// back twice within 2 s
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.back_press), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.run(500);
		said("disconnect");
		assertEquals(0, LightAppliction.nodes.size());
		assertEquals(0, LightAppliction.leftMenuBeans.size());
	}

	/** Opens a bottom popup, picks a row and returns the screen it opened (then closes it). */
	private Object popup(MainActivity main, int button, int position) {
		// Asserts that the popup closes after the pick, then finishes the opened screen so the
		// next call starts from MainActivity again.
		click(main, button);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView lv = (ListView) pop.getContentView();
		Host.tap(lv, position);
		host.run(300);
		assertFalse(pop.isShowing());
		Object screen = host.top();
		back();
		return screen;
	}

	private void back() {
		// Finishes whatever activity is on top, then runs 300 ms so the activity beneath it
		// resumes.
		host.top().finish();
		host.run(300);
	}

	@Test
	public void theEmptyPacketBringsTheSystemInformationThatAboutShows() throws Exception {
		host.startMainframe(SEED);
		// Cleared first, so the assertion below can pass only if this login fills it.
		LightAppliction.sysInfo = null;
		MainActivity main = host.login("123456");
		said("EMPTY");
		assertNotNull(LightAppliction.sysInfo);
		assertEquals("BOOT-V1.02", LightAppliction.sysInfo.getVersionNO());
		click(main, R.id.menuSet);
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Row 0 of the settings popup is AboutActivity, as
		// menuSlidesPopupsOpenTheirScreensAndBackTwiceExits shows.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		host.run(300);
		assertEquals("Main version: MAIN-V3.05", ((TextView) host.top().findViewById(R.id.tv_main)).getText().toString());
		assertEquals("Wi-Fi version: WIFI-V2.10", ((TextView) host.top().findViewById(R.id.tv_wifi)).getText().toString());
	}
}
