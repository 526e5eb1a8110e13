/*
 * Builds nodes and collections directly in LightAppliction's shared lists, starts MainActivity,
 * and reads the node-write frames from the broadcasts sent after each control. select() taps a
 * left-menu row, touch() and slide() drive the wheel, pad and level bar, and writes() decodes the
 * frames from a given broadcast index on, so each check sees only what its own action sent.
 * clear() empties the lists before every test because they are static and outlive a test.
 */
package com.dc.pxlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.activity.MainActivity;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that collection control rests on, read from the node-write frames the control panel
 * builds: collections are written in groups of at most four, and the channel bytes follow the hard
 * mode (colour: 2 average, 4 (R+G)/2 and average minus it at least 0, 8 R G B; pad: 2 y, 4 x and
 * y, both inverted; level: 1 and 2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentFragmentRulesTest {

	@Before
	public void clear() {
		LightAppliction.nodes.clear();
		LightAppliction.collections.clear();
		LightAppliction.leftMenuBeans.clear();
	}

	@Test
	public void collectionsGoInGroupsOfFourWithChannelBytesByHardMode() {
		// lights 1..8 with hard modes 2 4 8 2 4 8 2 4, and sensor 9
		int[] hard = { 2, 4, 8, 2, 4, 8, 2, 4, 1 };
		// Node 9 gets type 8 and stays out of the writes below, so collection 1 yields eight
		// lights, two full groups of four.
		for (int no = 1; no <= 9; no++) {
			node(no, no == 9 ? 8 : 2, hard[no - 1]);
		}
		collection(1, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		collection(2, 1, 2, 4, 5, 7, 8);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		select(main, 0);

		// sun colour (243,247,179); picking the other collection at once leaves the groups alone
		int from = sent().size();
		main.findViewById(R.id.btn_sun).performClick();
		select(main, 1);
		// The average of 243, 247 and 179 is 223 (df) for mode 2. Mode 4 writes 0 and then
		// (243+247)/2 = 245 (f5), since 223 minus 245 is below 0. Mode 8 writes f3 f7 b3. The
		// writes still target collection 1, though collection 2 is now selected.
		assertEquals(Arrays.asList(
				"1 ff01df0000 2 ff0100f500 3 ff01f3f7b3 4 ff01df0000",
				"5 ff0100f500 6 ff01f3f7b3 7 ff01df0000 8 ff0100f500"), writes(from, 2));
		// the wheel's (255,36,91)
		select(main, 0);
		from = sent().size();
		touch(main.findViewById(R.id.img_color_selector), 185, 100);
		// Here the average is 382/3 = 127 (7f), and (255+36)/2 = 145 (91).
		assertEquals(Arrays.asList(
				"1 ff017f0000 2 ff01009100 3 ff01ff245b 4 ff017f0000",
				"5 ff01009100 6 ff01ff245b 7 ff017f0000 8 ff01009100"), writes(from, 2));
		// no colour light: the pad, touched at x 51, y 127
		select(main, 1);
		View pad = main.findViewById(R.id.img_white_selector).findViewById(R.id.layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_white_selector).getVisibility());
		from = sent().size();
		// Collection 2 holds only modes 2 and 4, so the pad shows instead of the wheel. A fifth of
		// the width and half the height read as 51 and 127 out of 255, which inverted give 204
		// (cc) and 128 (80): mode 2 writes 80, and mode 4 writes cc 80.
		touch(pad, pad.getWidth() / 5f, pad.getHeight() / 2f);
		assertEquals(Arrays.asList(
				"1 ff01800000 2 ff01cc8000 4 ff01800000 5 ff01cc8000",
				"7 ff01800000 8 ff01cc8000"), writes(from, 2));
		c.pause().stop().destroy();
	}

	@Test
	public void levelBarsAndLightsNumberedFrom128() {
		node(1, 2, 2);
		node(4, 2, 2);
		// Node 10 is in no collection; it is reached through the single menu row added below,
		// which sits at position 1 between the two collections.
		node(10, 2, 1);
		node(200, 2, 8);
		node(9, 8, 1);
		collection(1, 1, 4, 9);
		LeftMenuBean single = new LeftMenuBean();
		single.setNo(10);
		single.setName("NO10");
		LightAppliction.leftMenuBeans.add(single);
		// 200 does not fit a signed byte, so the collection stores (byte) 200; the selection below
		// checks that it still counts.
		collection(2, 200, 9);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();

		// level lights only, in a collection and alone (hard mode 1): the level bar writes them
		select(main, 0);
		int from = sent().size();
		slide(main, 50);
		// Progress 50 gives 127 (7f); sensor 9 is left out.
		assertEquals(Arrays.asList("1 ff017f0000 4 ff017f0000"), writes(from, 1));
		select(main, 1);
		from = sent().size();
		slide(main, 50);
		assertEquals(Arrays.asList("10 ff017f0000"), writes(from, 1));

		// light 200 counts in its collection: the wheel shows, and the struct carries its type
		select(main, 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_color_selector).getVisibility());
		main.findViewById(R.id.btn_sleep).performClick();
		byte[] struct = Host.lastFrame(Utils.CMD_WRITE_STRUCT);
		assertEquals("collection 2, types 0x03 | 0x10, sleep", "2 19 1", struct[13] + " " + struct[14] + " " + struct[15]);
		c.pause().stop().destroy();
	}

	private static void node(int no, int type, int hard) {
		Node n = new Node();
		n.setNodeNo(no);
		n.setNodeType(type);
		n.setHardMode(hard);
		n.setIsNodeOnline(1);
		n.setNodeData(new byte[] { 0, 1, 0, 0, 0, 0 });
		LightAppliction.nodes.add(n);
	}

	private static void slide(MainActivity main, int progress) {
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.seekbarLayout2).getVisibility());
		bar.setProgress(progress);
		// setProgress alone does not end a drag, so the release is simulated by calling the
		// listener directly.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private static void collection(int no, int... nodes) {
		NodeCollection c = new NodeCollection();
		c.setCollectionNo(no);
		c.setCollectionName("C" + no);
		// Node numbers are narrowed to bytes, so numbers above 127 are stored as negative values.
		byte[] b = new byte[nodes.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) nodes[i];
		}
		c.setNodeNo(b);
		c.setNodeCount(b.length);
		LightAppliction.collections.add(c);
		LeftMenuBean bean = new LeftMenuBean();
		bean.setIsCollection(1);
		bean.setNo(no);
		bean.setName(c.getCollectionName());
		LightAppliction.leftMenuBeans.add(bean);
	}

	private static void select(MainActivity main, int position) {
		ListView lv = (ListView) main.findViewById(android.R.id.list);
		// The id passed is 0; the idle runs what the click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, float x, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static List<Intent> sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/** The node writes sent from the given broadcast on (at least 400 ms, until there are n): "no d0..d4" per packet. */
	private static List<String> writes(int from, int n) {
		List<String> out = new ArrayList<String>();
		// Keeps polling while fewer than n frames are found, up to 50 rounds of 20 ms, and always
		// for the first 20 rounds, so extra frames arriving late still show up. Each round
		// rebuilds the list from scratch.
		for (int t = 0; t < 50 && out.size() < n || t < 20; t++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			out.clear();
			List<Intent> all = sent();
			for (int i = from; i < all.size(); i++) {
				byte[] f = all.get(i).getByteArrayExtra("data");
				// Only com.dc.send broadcasts whose command byte f[3] is the node write count;
				// f[4] is the number of nodes and f[5+k] their numbers.
				if ("com.dc.send".equals(all.get(i).getAction()) && f[3] == Utils.CMD_WRITE_NODE) {
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < f[4]; k++) {
						sb.append(k == 0 ? "" : " ").append(f[5 + k]).append(' ');
						for (int d = 0; d < 5; d++) {
							// Five data bytes per node, in NODE_LENGTH strides from Utils.DATA
							// plus 6; %02x prints a negative byte in two's complement, e.g. -1 as
							// ff.
							sb.append(String.format("%02x", f[Utils.DATA + Utils.NODE_LENGTH * k + 6 + d]));
						}
					}
					out.add(sb.toString());
				}
			}
		}
		return out;
	}
}
