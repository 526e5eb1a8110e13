/*
 * Drives the left-menu setup screen from the main screen and checks the shared
 * LightAppliction.leftMenuBeans list after each step, rendered by menu() as names with a star on
 * any row whose colour is not white. A first round moves a row, discards on back, and expects the
 * seeded order again. A second round reorders and colours two rows, saves, and expects the change
 * in the main list, in a block written to the mainframe, and after a fresh login. open() and
 * tick() go through the real views, so each step runs the activity's own handlers.
 */
package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.util.LightAppliction;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The left-menu setup behind the main screen's more button, against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetLeftMenuTest {
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Order and colour in one string: "NO3* NO9* NO1" means NO3 and NO9 carry a non-white colour;
	 * trim drops the trailing space, and an empty list gives an empty string.
	 */
	static String menu() {
		StringBuilder sb = new StringBuilder();
		for (LeftMenuBean b : LightAppliction.leftMenuBeans) {
			sb.append(b.getName()).append(b.getColor() == Color.WHITE ? "" : "*").append(' ');
		}
		return sb.toString().trim();
	}

	SetLeftMenuActivity open(MainActivity main) {
		main.findViewById(R.id.btn_more).performClick();
		return host.runUntil(SetLeftMenuActivity.class, 2000);
	}

	static void tick(SetLeftMenuActivity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		Host.cell(list, row).performClick();
	}

	@Test
	public void tickMoveColourSaveAndFindTheMenuAfterLoggingInAgain() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		assertEquals("NO1 NO2 NO3 NO4 NO5 NO9", menu());
		SetLeftMenuActivity screen = open(main);
		tick(screen, 0);
		screen.findViewById(R.id.btn_bottom).performClick();
		assertEquals("NO2 NO3 NO4 NO5 NO9 NO1", menu());
		screen.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // not save
		host.runUntil(MainActivity.class, 2000);
		// Declining to save must undo the move that was already applied to the shared list.
		assertEquals("NO1 NO2 NO3 NO4 NO5 NO9", menu());

		screen = open(main);
		tick(screen, 2);
		tick(screen, 5);
		screen.findViewById(R.id.btn_top).performClick();
		screen.findViewById(R.id.btn_down).performClick();
		// Top gives NO3 NO9 NO1 NO2 NO4 NO5; down then shifts the ticked pair one row, and NO1,
		// the row below them, takes the first ticked place.
		assertEquals("NO1 NO3 NO9 NO2 NO4 NO5", menu());
		screen.findViewById(R.id.btn_up).performClick();
		View picture = screen.findViewById(R.id.img_color_selector);
		long t = SystemClock.uptimeMillis();
		// Up has put NO3 and NO9 back on top, and a single ACTION_DOWN at (190,100) on the colour
		// picture colours both ticked rows.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 190, 100, 0));
		assertEquals("NO3* NO9* NO1 NO2 NO4 NO5", menu());
		screen.findViewById(R.id.rightLayout).performClick();
		host.runUntil(MainActivity.class, 5000);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=33"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame: the list lays out again
		ListView left = (ListView) main.findViewById(android.R.id.list);
		TextView first = (TextView) Host.cell(left, 0).findViewById(R.id.row_title);
		assertEquals("NO3", first.getText().toString());
		int colour = LightAppliction.leftMenuBeans.get(0).getColor();
		assertNotEquals(Color.WHITE, colour);
		// The picked colour reaches the row view's text as well as the bean.
		assertEquals(colour, first.getCurrentTextColor());

		// A new login rereads the menu, so order and colour must come back from what was saved;
		// index 1 is NO9, coloured by the same touch as NO3.
		host.loginAgain("123456");
		assertEquals("NO3* NO9* NO1 NO2 NO4 NO5", menu());
		assertEquals(colour, LightAppliction.leftMenuBeans.get(1).getColor());
	}
}
