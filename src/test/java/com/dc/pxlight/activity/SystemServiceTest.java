/*
 * Exercises the system service screen reached through the settings popup: the admin password
 * check, the mainframe name, the two password pages, Wi-Fi setup, firmware update and factory
 * reset. Results are read from toasts, dialogs and the lines recorded in host's mainframe log. The
 * helpers enter(), page() and type() drive the screen, and host.run() calls between steps let
 * posted work finish before the asserts. Several tests end by logging in again, so a change must
 * have reached the mainframe and not only local state.
 */
package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * System service (settings popup, behind the admin password) against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
	Host host = new Host();

	@After
	public void tearDown() {
		// The Wi-Fi test sets these system properties; clearing them keeps later tests in the same
		// JVM on the defaults.
		System.clearProperty("pxlight.udp.port");
		System.clearProperty("pxlight.smartlink.timeout");
		host.stop();
	}

	/** Opens System service from the settings popup and types the admin password. */
	static SystemServiceActivity enter(Host host, MainActivity main, String admin) {
		host.popup(main, R.id.menuSet, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(admin);
		d.findViewById(R.id.btn_ok).performClick();
		host.run(300);
		// With a wrong password the activity is still on top, under the password dialog, with its
		// menu fields not shown, as adminPasswordGuardsTheMenu asserts; the cast relies on that.
		return (SystemServiceActivity) host.top();
	}

	/** Picks a row of the system service menu. */
	static void page(Host host, SystemServiceActivity s, int position) {
		ListView lv = (ListView) s.findViewById(android.R.id.list);
		// getView builds a fresh row, so the click works before the list is laid out; the position
		// also serves as the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		host.run(300);
	}

	static void type(SystemServiceActivity s, int id, String text) {
		((EditText) s.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void adminPasswordGuardsTheMenu() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		SystemServiceActivity s = enter(host, main, "123456");
		assertEquals(s.getString(R.string.psw_error), toast());
		assertNull(s.findViewById(R.id.et_name));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_exit).performClick();
		host.run(300);
		assertTrue(host.top() instanceof MainActivity);
		s = enter(host, main, "888888");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The right admin password closes the dialog and shows six menu rows, with the first page
		// holding the seeded name.
		assertEquals(6, ((ListView) s.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals("Living room", ((EditText) s.findViewById(R.id.et_name)).getText().toString());
	}

	@Test
	public void mainframeNameIsWrittenAndShownAtTheNextLogin() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		SystemServiceActivity s = enter(host, host.login("123456"), "888888");
		type(s, R.id.et_name, "Kitchen lights 1");
		s.findViewById(R.id.btn_save).performClick();
		host.run(300);
		// Sixteen characters: the save is refused and nothing is written to block 1.
		assertFalse("more than 12 bytes", host.mainframeSaid("WRITE_BLOCK block=1"));
		type(s, R.id.et_name, "Kitchen");
		s.findViewById(R.id.btn_save).performClick();
		host.run(300);
		assertEquals(s.getString(R.string.save_succ), toast());
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=1"));
		MainActivity main = host.loginAgain("123456");
		assertEquals("Kitchen", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void passwordPagesRefuseBadInputAndChangeThePasswords() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		SystemServiceActivity s = enter(host, host.login("123456"), "888888");
		String[][] pages = { { "1", "123456", "111111" }, { "2", "888888", "222222" } };
		// Row 1 changes the login password from 123456 to 111111, and row 2 the admin password
		// from 888888 to 222222. The expected toasts fix the order of checks: empty old, empty
		// new, empty repeat, repeat differing from new, and only then a wrong old password.
		for (String[] p : pages) {
			page(host, s, Integer.parseInt(p[0]));
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.psw_old), toast());
			type(s, R.id.et_old, p[1]);
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.psw_new), toast());
			type(s, R.id.et_new, p[2]);
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.psw_new2), toast());
			type(s, R.id.et_new2, p[2] + "9");
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.psw_new_error), toast());
			type(s, R.id.et_old, "000000");
			type(s, R.id.et_new2, p[2]);
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.psw_old_error), toast());
			type(s, R.id.et_old, p[1]);
			s.findViewById(R.id.btn_save).performClick();
			assertEquals(s.getString(R.string.save_succ), toast());
			host.run(300);
		}
		// Only the new passwords are accepted afterwards: 123456 is refused at login and 888888 in
		// the admin prompt.
		host.exit();
		Dialog list = host.enterPassword(host.deviceList(), "123456");
		host.run(1500);
		assertEquals(s.getString(R.string.psw_error), toast());
		host.enterPassword(list, "111111");
		MainActivity main = host.runUntil(MainActivity.class, 30000);
		host.run(500);
		s = enter(host, main, "888888");
		assertEquals(s.getString(R.string.psw_error), toast());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		host.run(300);
		s = enter(host, main, "222222");
		assertNotNull(s.findViewById(R.id.et_name));
	}

	@Test
	public void wifiSetupHandsTheNetworkToTheModuleOrSwitchesToSta() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		SystemServiceActivity s = enter(host, main, "888888");
		page(host, s, 3);
		type(s, R.id.et_sid, "HomeNet");
		type(s, R.id.et_psw, "secret");
		s.findViewById(R.id.btn_change).performClick();
		host.runUntil(MainActivity.class, 5000);
		assertTrue(host.mainframeSaid("ssid=HomeNet password=secret"));
		assertEquals(s.getString(R.string.wifi_set_succ), toast());
		host.run(1000);
		// Counts connect lines while holding the log's monitor; two are expected once the network
		// has been handed over.
		int connects = 0;
		synchronized (host.mainframeLog) {
			for (String l : host.mainframeLog) {
				connects += l.startsWith("connect ") ? 1 : 0;
			}
		}
		assertEquals("the app connects to the module", 2, connects);

		// With these properties the setup attempt has to fail within the 2500 ms run, show
		// wifi_set_fail and leave the screen on top.
		System.setProperty("pxlight.udp.port", "48898");
		System.setProperty("pxlight.smartlink.timeout", "1500");
		s = enter(host, main, "888888");
		page(host, s, 3);
		type(s, R.id.et_sid, "HomeNet");
		s.findViewById(R.id.btn_change).performClick();
		host.run(2500);
		assertEquals(s.getString(R.string.wifi_set_fail), toast());
		assertTrue(host.top() == s);

		// Switching to station mode starts the system Wi-Fi picker and also sends CHANGE_STA with
		// the SSID still in the field.
		s.findViewById(R.id.btn_changetosta).performClick();
		Intent picker = shadowOf(s).getNextStartedActivity();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.getAction());
		host.run(300);
		assertTrue(host.mainframeSaid("CHANGE_STA ssid=HomeNet"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.layout2).getVisibility());
	}

	@Test
	public void firmwareUpdateSendsThePiecesAndClosesEveryScreen() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		SystemServiceActivity s = enter(host, host.login("123456"), "888888");
		page(host, s, 4);
		s.findViewById(R.id.btn_update).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		// Polls in 100 ms steps, up to 5 s in all, for the completion line.
		for (int i = 0; i < 50 && !host.mainframeSaid("update complete"); i++) {
			host.run(100);
		}
		host.run(300);
		// the image is 1000 bytes: the last piece carries 40 of them and zeros, nothing left over
		long sum = 0;
		for (byte x : Files.readAllBytes(Paths.get("src/main/assets/HB_UPDATE.BIN"))) {
			sum += x & 0xff;
		}
		assertTrue(host.mainframeSaid("update complete pieces=5 sum=" + sum));
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.update_succ_msg), ((TextView) done.findViewById(R.id.tvMsg)).getText().toString());
		done.findViewById(R.id.btn_exit).performClick();
		host.run(300);
		// Closing the success dialog finishes every activity, leaving none on top.
		assertNull(host.top());
	}

	@Test
	public void factoryResetBringsTheMainframeBackToItsSeed() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		SystemServiceActivity s = enter(host, host.login("123456"), "888888");
		type(s, R.id.et_name, "Kitchen");
		s.findViewById(R.id.btn_save).performClick();
		page(host, s, 5);
		s.findViewById(R.id.btn_update).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		host.run(300);
		assertEquals(s.getString(R.string.send_suc), toast());
		assertTrue(host.mainframeSaid("FACTORY_RESET"));
		// The name saved before the reset is gone at the next login, back to the seeded Living
		// room.
		MainActivity main = host.loginAgain("123456");
		assertEquals("Living room", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
	}
}
