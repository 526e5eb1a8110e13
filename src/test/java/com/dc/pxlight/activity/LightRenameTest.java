package com.dc.pxlight.activity;

import static com.dc.pxlight.Host.cell;
import static com.dc.pxlight.activity.CollectionTest.grid;
import static com.dc.pxlight.Host.longPress;
import static com.dc.pxlight.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.util.LightAppliction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Light names, the settings popup's last item, against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LightRenameTest {
	Host host = new Host();

	@After
	public void tearDown() {
		// Runs after every test, so a failed assertion still stops the Host before the next test
		// starts its own.
		host.stop();
	}

	/**
	 * Flattens every light as number=name, then a '|', then every left-menu name, so one string
	 * comparison covers both lists. For example, lights NO1 and NO2 give "1=NO1 2=NO2 | NO1 NO2".
	 */
	static String names() {
		StringBuilder sb = new StringBuilder();
		for (Light l : LightAppliction.lights) {
			sb.append(l.getNo()).append('=').append(l.getName()).append(' ');
		}
		sb.append('|');
		for (LeftMenuBean b : LightAppliction.leftMenuBeans) {
			sb.append(' ').append(b.getName());
		}
		return sb.toString();
	}

	void rename(AdapterView<?> grid, int position, String name) {
		longPress(grid, position);
		// Row 0 of the long-press menu is rename; the tap opens the name dialog that the next line
		// fetches as the latest dialog.
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(name);
		d.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void tapFlashesRenameAndDeleteAreSavedAndFoundAfterLoggingInAgain() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		String before = names();
		host.popup(main, R.id.menuSet, 5);
		LightRenameActivity screen = host.runUntil(LightRenameActivity.class, 2000);
		AdapterView<?> grid = grid(screen);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(screen.getString(R.string.light_wy), ((TextView) cell(grid, 1).findViewById(R.id.tvType)).getText());
		tap(grid, 2);
		host.run(300);
		assertTrue(host.mainframeSaid("flash 3"));
		rename(grid, 1, "Den");
		longPress(grid, 4);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 1); // delete light 5
		// The left button leaves the screen; because edits are pending, it first shows a question
		// whose OK discards them.
		screen.findViewById(R.id.leftLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // not save
		host.runUntil(MainActivity.class, 2000);
		// Neither the rename nor the delete reached the shared lists, because the screen was left
		// without saving.
		assertEquals(before, names());

		host.popup(main, R.id.menuSet, 5);
		screen = host.runUntil(LightRenameActivity.class, 2000);
		grid = grid(screen);
		assertEquals("light 5 has its node back", screen.getString(R.string.light_sw),
				((TextView) cell(grid, 4).findViewById(R.id.tvType)).getText());
		rename(grid, 1, "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03"); // 14 GBK bytes
		// Seven characters at two GBK bytes each make 14, over the twelve-byte limit, so the
		// dialog refuses the name and stays open for btn_exit to close.
		assertEquals(screen.getString(R.string.name_has_max), ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		rename(grid, 1, "Kitchen");
		longPress(grid, 4);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 1); // delete light 5
		screen.findViewById(R.id.rightLayout).performClick();
		host.runUntil(MainActivity.class, 5000);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=2"));
		assertTrue(host.mainframeSaid("DEL_NODE node=5"));
		String after = names();
		// Kitchen must appear twice, once in the light part and once in the menu part. NO5, light
		// 5's default name, must be in neither part.
		assertTrue(after, after.contains("Kitchen") && after.indexOf("Kitchen") != after.lastIndexOf("Kitchen"));
		assertFalse(after, after.contains("NO5"));

		// A fresh login reloads both lists from the mainframe, so equality shows the save reached
		// the mainframe and not only memory.
		host.loginAgain("123456");
		assertEquals(after, names());
	}
}
