/*
 * Checks LeftMenuAdapter's top, up, down and bottom on eight rows A to H. Rows are ticked by
 * clicking their views from getView, and the new order and the adapter's checkedPositions are read
 * back from LightAppliction.leftMenuBeans.
 */
package com.dc.pxlight.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;

import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.util.LightAppliction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * LeftMenuAdapter's move rules over several ticked rows: the ticks follow the rows they were
 * set on, and nothing moves past either end.
 */
@RunWith(RobolectricTestRunner.class)
public class LeftMenuAdapterTest {

	/** Eight rows A..H; ticks the given rows by tapping them, moves, and shows ticked rows in []. */
	static String move(String how, int... ticked) {
		LightAppliction.leftMenuBeans.clear();
		for (char c = 'A'; c <= 'H'; c++) {
			LeftMenuBean bean = new LeftMenuBean();
			bean.setName(String.valueOf(c));
			LightAppliction.leftMenuBeans.add(bean);
		}
		LeftMenuAdapter adapter = new LeftMenuAdapter(RuntimeEnvironment.getApplication());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		for (int row : ticked) {
			adapter.getView(row, null, parent).performClick();
		}
		if (how.equals("top")) {
			adapter.top();
		} else if (how.equals("up")) {
			adapter.up();
		} else if (how.equals("down")) {
			adapter.down();
		} else {
			adapter.bottom();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			String name = LightAppliction.leftMenuBeans.get(i).getName();
			// Brackets mark positions in checkedPositions after the move, so the expected strings
			// also check that the ticks moved with their rows.
			sb.append(adapter.checkedPositions.contains(i) ? "[" + name + "]" : name).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void topUpDownAndBottomMoveTheTickedRowsAsABlock() {
		assertEquals("[B] [E] [G] A C D F H", move("top", 1, 4, 6));
		assertEquals("A C E F G H [B] [D]", move("bottom", 1, 3));
		// Up with D and F: they close into a block one row higher, and C, the row above the first
		// tick, drops into the last tick's old place 5, giving A B D F E C. Down mirrors this with
		// G.
		assertEquals("A B [D] [F] E C G H", move("up", 3, 5));
		assertEquals("A B G D E [C] [F] H", move("down", 2, 5));
		// Already at an edge, nothing moves.
		assertEquals("[A] [B] C D E F G H", move("up", 0, 1));
		assertEquals("A B C D E F [G] [H]", move("down", 6, 7));
		assertEquals("A B C D E [F] [G] [H]", move("bottom", 5, 6, 7));
		// Empties the static list so later tests start without these rows.
		LightAppliction.leftMenuBeans.clear();
	}
}
