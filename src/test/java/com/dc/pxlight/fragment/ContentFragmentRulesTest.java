package com.dc.pxlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dc.pxlight.R;
import com.dc.pxlight.activity.MainActivity;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.util.LightAppliction;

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
 * mode (colour: 2 average, 4 (R+G)/2 and average minus it, 8 R G B; pad: 2 y, 4 x and y, both
 * inverted).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentFragmentRulesTest {

	@Test
	public void collectionsGoInGroupsOfFourWithChannelBytesByHardMode() {
		// lights 1..8 with hard modes 2 4 8 2 4 8 2 4, and sensor 9
		int[] hard = { 2, 4, 8, 2, 4, 8, 2, 4, 1 };
		for (int no = 1; no <= 9; no++) {
			Node n = new Node();
			n.setNodeNo(no);
			n.setNodeType(no == 9 ? 8 : 2);
			n.setHardMode(hard[no - 1]);
			n.setIsNodeOnline(1);
			n.setNodeData(new byte[] { 0, 1, 0, 0, 0, 0 });
			LightAppliction.nodes.add(n);
		}
		collection(1, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		collection(2, 1, 2, 4, 5, 7, 8);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		select(main, 0);

		// sun colour (243,247,179)
		int from = sent().size();
		main.findViewById(R.id.btn_sun).performClick();
		assertEquals(Arrays.asList(
				"1 ff01df0000 2 ff01eaf500 3 ff01f3f7b3 4 ff01df0000",
				"5 ff01eaf500 6 ff01f3f7b3 7 ff01df0000 8 ff01eaf500"), writes(from, 2));
		// the wheel's (255,36,91)
		from = sent().size();
		touch(main.findViewById(R.id.img_color_selector), 185, 100);
		assertEquals(Arrays.asList(
				"1 ff017f0000 2 ff01ee9100 3 ff01ff245b 4 ff017f0000",
				"5 ff01ee9100 6 ff01ff245b 7 ff017f0000 8 ff01ee9100"), writes(from, 2));
		// no colour light: the pad, touched at x 51, y 127
		select(main, 1);
		View pad = main.findViewById(R.id.img_white_selector).findViewById(R.id.layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_white_selector).getVisibility());
		from = sent().size();
		touch(pad, pad.getWidth() / 5f, pad.getHeight() / 2f);
		assertEquals(Arrays.asList(
				"1 ff01800000 2 ff01cc8000 4 ff01800000 5 ff01cc8000",
				"7 ff01800000 8 ff01cc8000"), writes(from, 2));
		c.pause().stop().destroy();
	}

	private static void collection(int no, int... nodes) {
		NodeCollection c = new NodeCollection();
		c.setCollectionNo(no);
		c.setCollectionName("C" + no);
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
		for (int t = 0; t < 50 && out.size() < n || t < 20; t++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			out.clear();
			List<Intent> all = sent();
			for (int i = from; i < all.size(); i++) {
				byte[] f = all.get(i).getByteArrayExtra("data");
				if ("com.dc.send".equals(all.get(i).getAction()) && f[3] == 0x10) {
					StringBuilder sb = new StringBuilder();
					for (int k = 0; k < f[4]; k++) {
						sb.append(k == 0 ? "" : " ").append(f[5 + k]).append(' ');
						for (int d = 0; d < 5; d++) {
							sb.append(String.format("%02x", f[13 + 60 * k + 6 + d]));
						}
					}
					out.add(sb.toString());
				}
			}
		}
		return out;
	}
}
