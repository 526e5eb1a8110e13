/*
 * Opens the smart parameters, About, installation guide, suggestions and tour screens from the
 * main screen's popups or the login screen. It checks what they show against the seed and the
 * string resources. Each test starts its own mainframe, and tearDown stops the Host. texts
 * flattens a screen's text for contains checks, and tour walks the tour's pager and then leaves
 * through its back button.
 */
package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Smart parameters, About, the installation guide and suggestions, and the function tour.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	/** Every text the view shows, one a line. */
	static String texts(View v) {
		// TextView subclasses such as buttons count too. A view that is neither text nor a group
		// adds nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		// Children are visited depth-first in order, so neighbouring texts are joined by single
		// newlines, which lets a test check their order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	static int bar(Activity a, int id) {
		return ((SeekBar) a.findViewById(id)).getProgress();
	}

	@Test
	public void smartParametersShowTheMainframeValuesAndAreWrittenOnRelease() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		// Row 4 of the settings popup opens the smart parameters.
		host.popup(host.login("123456"), R.id.menuSet, 4);
		Activity a = host.top();
		assertTrue(a instanceof SmartParamentSetActivity);
		// seed: bodyIr 1, dlyTime 30, refLm 120, lightUpVoice 0 (0..255 shown as percent)
		assertEquals(0, bar(a, R.id.seekBar_induction));
		// 30 of 255 is about 11.8 percent, shown as 12; 120 is about 47.1 percent, shown as 47; 1
		// of 255 rounds to 0.
		assertEquals(12, bar(a, R.id.seekBar_delayed));
		assertEquals(47, bar(a, R.id.seekBar_bright));
		assertEquals(0, bar(a, R.id.seekBar_vol));
		SeekBar vol = (SeekBar) a.findViewById(R.id.seekBar_vol);
		// A tap at 80 percent of the bar's width, at mid height, should set the progress near 80.
		float x = vol.getWidth() * 0.8f, y = vol.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		vol.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		vol.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		int released = vol.getProgress();
		assertTrue(released > 50);
		host.run(300);
		// Releasing the bar writes the parameters without any separate save.
		assertTrue(host.mainframeSaid("WRITE_STRUCT type=1"));
		host.popup(host.loginAgain("123456"), R.id.menuSet, 4);
		// the moved bar and the untouched ones keep their percent through 0..255
		assertEquals(released, bar(host.top(), R.id.seekBar_vol));
		assertEquals(0, bar(host.top(), R.id.seekBar_induction));
		assertEquals(12, bar(host.top(), R.id.seekBar_delayed));
		assertEquals(47, bar(host.top(), R.id.seekBar_bright));
	}

	@Test
	public void aboutShowsTheAppAndMainframeVersions() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		// Row 0 of the settings popup is About. The version and PAN ID texts come from the
		// mainframe's seed, and the app version from the app.
		host.popup(host.login("123456"), R.id.menuSet, 0);
		Activity a = host.top();
		assertTrue(a instanceof AboutActivity);
		assertEquals("About", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("App version: 1.0", ((TextView) a.findViewById(R.id.tv_app)).getText().toString());
		assertEquals("Boot version: BOOT-V1.02", ((TextView) a.findViewById(R.id.tv_boot)).getText().toString());
		assertEquals("Wi-Fi version: WIFI-V2.10", ((TextView) a.findViewById(R.id.tv_wifi)).getText().toString());
		assertEquals("Main version: MAIN-V3.05", ((TextView) a.findViewById(R.id.tv_main)).getText().toString());
		assertEquals("PAN ID: 1A2B", ((TextView) a.findViewById(R.id.tv_painid)).getText().toString());
	}

	@Test
	public void installationGuideAndSuggestionsShowTheirTextsAndBackClosesThem() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		// Row 0 of the service popup is the guide, and row 1 is the suggestions.
		host.popup(main, R.id.menuService, 0);
		Activity a = host.top();
		assertTrue(a instanceof InstallationGuideActivity);
		assertEquals("Installation guide", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(R.string.install_guide)));
		a.findViewById(R.id.leftLayout).performClick();
		host.run(300);
		// The same main instance must come back, not a new one.
		assertTrue(host.top() == main);
		host.popup(main, R.id.menuService, 1);
		a = host.top();
		assertTrue(a instanceof SuggestComlActivity);
		assertEquals("Suggestions", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// The three suggestion strings must appear in this order, one after another.
		assertTrue(texts(a.getWindow().getDecorView()).contains(a.getString(R.string.suggestcoml_title) + "\n"
				+ a.getString(R.string.suggestcoml_content) + "\n" + a.getString(R.string.suggestcoml_bottom)));
		a.findViewById(R.id.leftLayout).performClick();
		host.run(300);
		assertTrue(host.top() == main);
	}

	/** Walks the tour's four pages: each shows its picture and text, and its dot is the marked one. */
	void tour() {
		Activity a = host.top();
		assertTrue(a instanceof ServiceExperienceActivity);
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.imageLayout);
		int[] pictures = { R.drawable.png_1, R.drawable.png_2, R.drawable.png_3, R.drawable.png_4 };
		int[] words = { R.string.text_page_1, R.string.text_page_2, R.string.text_page_3, R.string.text_page_4 };
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		for (int i = 0; i < 4; i++) {
			// Switches without animation, so after a short run the pager has scrolled to page i.
			pager.setCurrentItem(i, false);
			host.run(100);
			View page = null;
			// The pager also keeps neighbouring pages as children; the page on screen is the one
			// whose left edge equals the scroll position.
			for (int k = 0; k < pager.getChildCount(); k++) {
				if (pager.getChildAt(k).getLeft() == pager.getScrollX()) {
					page = pager.getChildAt(k);
				}
			}
			assertNotNull(page);
			assertEquals(a.getString(words[i]), ((TextView) page.findViewById(R.id.textView1)).getText().toString());
			assertEquals(pictures[i], shadowOf(((ImageView) page.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
			for (int k = 0; k < 4; k++) {
				// The current page's dot must be drawn from iv_point_normal and every other dot
				// from iv_point_select.
				assertEquals(k == i ? R.drawable.iv_point_normal : R.drawable.iv_point_select,
						shadowOf(((ImageView) dots.getChildAt(k)).getDrawable()).getCreatedFromResId());
			}
		}
		a.findViewById(R.id.leftLayout).performClick();
		host.run(300);
	}

	@Test
	public void theTourOpensFromTheLoginScreenAndTheMainScreen() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		Dialog list = host.deviceList();
		// btn_exit on the device list opens the tour from the login screen.
		list.findViewById(R.id.btn_exit).performClick();
		host.run(300);
		tour();
		assertTrue(host.top() instanceof LoadingActivity);
		// Waits up to about 5 s for the device list to show again after the tour closes.
		for (int i = 0; i < 50 && !list.isShowing(); i++) {
			host.run(100);
		}
		host.enterPassword(list, "123456");
		MainActivity main = host.runUntil(MainActivity.class, 30000);
		host.run(500);
		// menuFunction opens the same tour from the main screen.
		main.findViewById(R.id.menuFunction).performClick();
		host.run(300);
		tour();
		assertTrue(host.top() == main);
	}
}
