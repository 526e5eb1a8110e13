package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.util.LightAppliction;

import org.junit.After;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging in from the launcher against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void logsInAndOpensMainWithTheMainframeName() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		assertNotNull(main);
		assertEquals("Living room", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
		// The six nodes come from the seed's node lines; the next test strips those lines out.
		assertEquals(6, LightAppliction.nodes.size());
		assertTrue(host.mainframeSaid("READ_BLOCK block=46"));
	}

	@Test
	public void mainframeWithNoNodesStillLoadsEveryStage() throws Exception {
		File seed = File.createTempFile("seed", ".txt");
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(new File("stubs/mainframe/seed.txt").toPath())) {
			if (!line.startsWith("node")) {
				sb.append(line).append('\n');
			}
		}
		Files.write(seed.toPath(), sb.toString().getBytes());
		host.startMainframe(seed.getPath());
		MainActivity main = host.login("123456");
		assertNotNull(main);
		assertEquals(0, LightAppliction.nodes.size());
		assertTrue(host.mainframeSaid("READ_BLOCK block=46"));
		// With no nodes, the node stage must still finish after a single read and let login go on
		// to the later stages.
		assertEquals("the node stage ends once", 1, host.mainframeCount("READ_STRUCT type=1"));
	}

	@Test
	public void noModuleShowsTheDialogWhoseButtonsRetryAndOpenTheTour() throws Exception {
		host.launch();
		host.run(4500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(host.top().getString(R.string.cannot_find_device),
				((TextView) d.findViewById(R.id.title)).getText().toString());
		// btn_exit closes the dialog and scans again; the second failure shows the same dialog
		// object once more.
		d.findViewById(R.id.btn_exit).performClick();
		assertFalse(d.isShowing());
		host.run(4500);
		assertTrue("scanned again and found nothing", d.isShowing());
		d.findViewById(R.id.btn_ok).performClick();
		assertNotNull(host.runUntil(ServiceExperienceActivity.class, 2000));
	}

	@Test
	public void refusedConnectionShowsConnectFailAndKeepsTheList() throws Exception {
		// a module that answers the scan, with nothing on the mainframe's TCP port
		final DatagramSocket module = new DatagramSocket(48899, InetAddress.getByName("127.0.0.1"));
		// Answers every datagram with one comma-separated reply sent back to the sender's address.
		// Closing the socket in finally makes receive throw, and the empty catch lets the thread
		// end.
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[256], 256);
						module.receive(p);
						byte[] reply = "127.0.0.1,ACCF23000000,OneTouch-X".getBytes();
						module.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			}
		}).start();
		try {
			Dialog list = host.enterPassword(host.deviceList(), "123456");
			host.run(3000);
			assertEquals(host.top().getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
			assertTrue(list.isShowing());
			assertTrue(host.top() instanceof LoadingActivity);
		} finally {
			module.close();
		}
	}

	@Test
	public void wrongPasswordShowsPswErrorAndKeepsTheList() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		// The other tests log in with 123456; this password must bring psw_error instead of
		// MainActivity.
		Dialog list = host.enterPassword(host.deviceList(), "000000");
		host.run(1500);
		assertTrue(host.top() instanceof LoadingActivity);
		assertEquals(host.top().getString(R.string.psw_error), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isShowing());
	}
}
