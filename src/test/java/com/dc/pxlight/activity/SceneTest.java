package com.dc.pxlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.fragment.LeftFragment;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Scenes, from the main screen's settings popup, against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void sceneWithALightAndACollectionIsEditedSavedReadBackAndPlayed() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		// a collection "Hall" of light 3 and sensor 9, saved as CollectionActivity saves it
		PXUtils.newCollection("Hall", PXUtils.getColNo());
		for (Light l : LightAppliction.lights) {
			if (l.getNo() == 3 || l.getNo() == 9) {
				LightAppliction.collectionLights.get(0).add(l);
			}
		}
		PXUtils.writeCollection(main);
		PXUtils.saveColStruct(main, PXUtils.getCurrentCollNos());
		PXUtils.writeLeft(main);
		// Logs in again so the collection is loaded the way the mainframe stored it.
		main = host.loginAgain("123456");

		SceneActivity scenes = openScenes(main);
		GridView grid = (GridView) scenes.findViewById(R.id.gridView1);
		// The new scene is the only one, at position 0, with the add cell after it.
		addScene(grid, "Evening");
		click(grid, 0);
		SceneContentActivity content = host.runUntil(SceneContentActivity.class, 2000);
		GridView members = (GridView) content.findViewById(R.id.gridView1);
		// The empty scene has only its add cell.
		click(members, 0);
		AddSceneNodeActivity add = host.runUntil(AddSceneNodeActivity.class, 2000);
		GridView pick = (GridView) add.findViewById(R.id.gridView1);
		// Clicks the rows for light 2 and the collection Hall by their labels, not by their
		// positions.
		for (int i = 0; i < pick.getAdapter().getCount(); i++) {
			View row = pick.getAdapter().getView(i, null, pick);
			String name = ((TextView) row.findViewById(R.id.tv)).getText().toString();
			if (name.equals("NO2") || name.equals("Hall")) {
				row.performClick();
			}
		}
		host.run(300);
		assertTrue("picking a light flashes it", host.mainframeSaid("flash 2"));
		add.findViewById(R.id.rightLayout).performClick();
		host.runUntil(SceneContentActivity.class, 2000);
		assertEquals("NO2, Hall and the add cell", 3, members.getAdapter().getCount());
		click(members, 2);
		add = host.runUntil(AddSceneNodeActivity.class, 2000);
		// The picker leaves out light 2 and Hall, which are already members, but still lists 3 and
		// 9 although they are inside Hall.
		assertEquals("lights 1, 3, 4, 5 and 9 are left", 5,
				((GridView) add.findViewById(R.id.gridView1)).getAdapter().getCount());
		// The left button leaves the picker without adding anything.
		add.findViewById(R.id.leftLayout).performClick();
		host.runUntil(SceneContentActivity.class, 2000);

		// the collection: a colour from the wheel, half brightness, energy saving on (the
		// sensor's seed has sleep on); OK hands the state back
		UpdateStateActivity edit = edit(members, 1);
		// A collection that contains a sensor shows the sensor toggles.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.sensorLayout).getVisibility());
		// a touch at (60,60), then a drag off the picture, which is ignored
		View wheel = edit.findViewById(R.id.img_color_selector);
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, -5, -5, 0));
		host.run(500);
		// The logged colour is the one from the down event; the move to (-5,-5) did not replace
		// it.
		assertTrue(host.mainframeSaid("light 3 power=on mode=1 channels=6d ff 92 00"));
		SeekBar brightness = (SeekBar) edit.findViewById(R.id.seekBar1);
		brightness.setProgress(50);
		// The stop-tracking callback is called on the activity itself, which then sends the halved
		// state.
		edit.onStopTrackingTouch(brightness);
		host.run(500);
		// Each channel is halved and rounded down: 0x6d = 109 becomes 54 = 0x36, 0xff becomes
		// 0x7f, and 0x92 = 146 becomes 73 = 0x49.
		assertTrue(host.mainframeSaid("light 3 power=on mode=1 channels=36 7f 49 00"));
		edit.findViewById(R.id.btn_energy).performClick();
		host.run(300);
		// Sleep from the seed plus energy gives model 3, which fits sleep 1, energy 2 and reaction
		// 4.
		assertTrue(host.mainframeSaid("WRITE_STRUCT type=2 no=1 model=3"));
		// OK hands the edited state back to the scene content.
		edit.findViewById(R.id.rightLayout).performClick();
		host.runUntil(SceneContentActivity.class, 2000);
		// Reopening the editor shows the toggles restored from the stored state.
		edit = edit(members, 1);
		assertTrue(((ToggleButton) edit.findViewById(R.id.btn_sleep)).isChecked());
		assertTrue(((ToggleButton) edit.findViewById(R.id.btn_energy)).isChecked());
		// light 3's node gone (the light-name screen's delete drops it, the collection keeps
		// the number): the night light and the sensor modes still reach sensor 9
		Node three = PXUtils.getNode(3);
		// Removed from the shared node list only; the collection still holds number 3.
		LightAppliction.nodes.remove(three);
		int writes = host.mainframeCount("nodes=9");
		edit.findViewById(R.id.btn_nightLight).performClick();
		edit.findViewById(R.id.btn_reaction).performClick();
		host.run(500);
		// The two clicks together add exactly one logged line naming nodes=9.
		assertEquals(writes + 1, host.mainframeCount("nodes=9"));
		// Put back so that the later switching and playing find light 3.
		LightAppliction.nodes.add(three);
		// The left button leaves without handing this state back, so the scene keeps the colour
		// and model 3 from the OK above.
		edit.findViewById(R.id.leftLayout).performClick();
		host.runUntil(SceneContentActivity.class, 2000);
		content.findViewById(R.id.leftLayout).performClick();
		host.runUntil(SceneActivity.class, 2000);
		scenes.findViewById(R.id.rightLayout).performClick();
		host.runUntil(MainActivity.class, 3000);
		// Saving the scenes returns to MainActivity with save_succ and writes block 46.
		assertEquals(scenes.getString(R.string.save_succ), ShadowToast.getTextOfLatestToast());
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=46"));

		// lights 2 and 3 switched on the main screen; the scene puts them back
		switchLight(main, 2, "light 2 power=on");
		switchLight(main, 3, "light 3 power=off");
		String played = play(main);
		// Light 2 was stored as it was when picked, off with 80 80, so the scene turns it back
		// off.
		assertTrue(played, played.contains("light 2 power=off mode=1 channels=80 80 00 00"));
		assertTrue(played, played.contains("light 3 power=on mode=1 channels=36 7f 49 00"));

		// A fresh login reads the scenes back from the mainframe. The checks show that the name,
		// the light member and the collection's two nodes survived.
		main = host.loginAgain("123456");
		Scene evening = LightAppliction.scenes.get(0);
		assertEquals("Evening", evening.getSceneName());
		assertEquals(2, evening.getNodeDtos()[0].getNodeNo());
		assertEquals(2, evening.getCollectionDtos()[0].getNodeCount());
		switchLight(main, 3, "light 3 power=off");
		played = play(main);
		assertTrue(played, played.contains("light 3 power=on mode=1 channels=36 7f 49 00"));
		// Replaying after the reload still sets light 3's colour and the sensor model 3.
		assertTrue(played, played.contains("WRITE_STRUCT type=2 no=1 model=3"));
	}

	@Test
	public void atMostEightScenesAndNamesOfAtMostTwelveBytes() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		SceneActivity scenes = openScenes(main);
		GridView grid = (GridView) scenes.findViewById(R.id.gridView1);
		for (int i = 1; i <= 8; i++) {
			// null keeps each suggested name.
			addScene(grid, null);
		}
		// Position 8 is the add cell; with eight scenes it refuses with scene_max and adds
		// nothing.
		click(grid, 8);
		assertEquals(scenes.getString(R.string.scene_max), ShadowToast.getTextOfLatestToast());
		assertEquals("8 scenes and the add cell", 9, grid.getAdapter().getCount());

		longClick(grid, 0);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Row 0 of the scene menu renames.
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		DCAlertDialog rename = (DCAlertDialog) ShadowDialog.getLatestDialog();
		// Seven characters at two GBK bytes each make 14, over the 12-byte limit, so the dialog
		// stays open.
		rename.getEditText().setText("客厅灯光亮起来");
		rename.findViewById(R.id.btn_ok).performClick();
		assertEquals("14 GBK bytes", scenes.getString(R.string.name_has_max), ShadowToast.getTextOfLatestToast());
		assertTrue(rename.isShowing());
		// Six characters are exactly 12 bytes, so this name is accepted.
		rename.getEditText().setText("客厅灯光亮起");
		rename.findViewById(R.id.btn_ok).performClick();
		assertFalse(rename.isShowing());
		assertEquals("客厅灯光亮起", cellText(grid, 0));

		// leaving asks; Save writes them
		scenes.onBackPressed();
		// btn_exit is Save in this question; OK leaves without saving, as
		// leavingWithoutSavingPutsTheScenesBack shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		main = host.runUntil(MainActivity.class, 3000);
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=46"));
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.sceneLayout);
		// All eight scenes reach the bar, with the renamed one first.
		assertEquals(8, bar.getChildCount());
		assertEquals("客厅灯光亮起", ((Button) bar.getChildAt(0)).getText().toString());
	}

	@Test
	public void leavingWithoutSavingPutsTheScenesBack() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		SceneActivity scenes = openScenes(main);
		GridView grid = (GridView) scenes.findViewById(R.id.gridView1);
		addScene(grid, "Night");
		click(grid, 0);
		SceneContentActivity content = host.runUntil(SceneContentActivity.class, 2000);
		GridView members = (GridView) content.findViewById(R.id.gridView1);
		click(members, 0);
		AddSceneNodeActivity add = host.runUntil(AddSceneNodeActivity.class, 2000);
		GridView pick = (GridView) add.findViewById(R.id.gridView1);
		// Picks the first member the picker offers.
		pick.getAdapter().getView(0, null, pick).performClick();
		add.findViewById(R.id.rightLayout).performClick();
		host.runUntil(SceneContentActivity.class, 2000);
		content.findViewById(R.id.leftLayout).performClick();
		host.runUntil(SceneActivity.class, 2000);
		// This save writes the single WRITE_BLOCK block=46 that is counted at the end.
		scenes.findViewById(R.id.rightLayout).performClick();
		main = host.runUntil(MainActivity.class, 3000);

		// remove the member, delete the scene, add another, then leave without saving
		scenes = openScenes(main);
		grid = (GridView) scenes.findViewById(R.id.gridView1);
		click(grid, 0);
		content = host.runUntil(SceneContentActivity.class, 2000);
		members = (GridView) content.findViewById(R.id.gridView1);
		// Row 0 of the member menu removes the member, leaving only the add cell.
		longClick(members, 0);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		assertEquals(1, members.getAdapter().getCount());
		content.findViewById(R.id.leftLayout).performClick();
		host.runUntil(SceneActivity.class, 2000);
		longClick(grid, 0);
		items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Row 1 of the scene menu deletes the scene, so Other becomes position 0.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		addScene(grid, "Other");
		assertEquals("Other", cellText(grid, 0));
		scenes.findViewById(R.id.leftLayout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(scenes.getString(R.string.scene_has_update),
				((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
		// OK leaves without saving, and the scenes go back to what the first save left.
		ask.findViewById(R.id.btn_ok).performClick();
		main = host.runUntil(MainActivity.class, 2000);

		assertEquals("only the first save was written", 1, host.mainframeCount("WRITE_BLOCK block=46"));
		assertEquals(1, LightAppliction.scenes.size());
		assertEquals("Night", LightAppliction.scenes.get(0).getSceneName());
		assertEquals(1, LightAppliction.scenes.get(0).getNodeDtos().length);
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.sceneLayout);
		assertEquals("Night", ((Button) bar.getChildAt(0)).getText().toString());
	}

	/** Clicks a cell; the last one is the add cell. */
	void click(GridView grid, int position) {
		// Taps the cell, then runs 200 ms so a started activity or dialog is in place for the
		// caller.
		Host.tap(grid, position);
		host.run(200);
	}

	void longClick(GridView grid, int position) {
		Host.longPress(grid, position);
		host.run(200);
	}

	String cellText(GridView grid, int position) {
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.tv)).getText().toString();
	}

	/** The add cell, then OK in the new scene dialog, with the given name or the suggested one. */
	void addScene(GridView grid, String name) {
		// The add cell is always last, so its position is the count minus one.
		click(grid, grid.getAdapter().getCount() - 1);
		DCAlertDialog create = (DCAlertDialog) ShadowDialog.getLatestDialog();
		if (name != null) {
			create.getEditText().setText(name);
		}
		create.findViewById(R.id.btn_ok).performClick();
		host.run(100);
	}

	UpdateStateActivity edit(GridView members, int position) {
		longClick(members, position);
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Row 1 of the member menu is edit.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		return host.runUntil(UpdateStateActivity.class, 2000);
	}

	SceneActivity openScenes(MainActivity main) {
		// Row 3 of the settings popup opens SceneActivity.
		host.popup(main, R.id.menuSet, 3);
		return host.runUntil(SceneActivity.class, 2000);
	}

	/** Picks the light in the main screen's left menu and presses its switch. */
	void switchLight(MainActivity main, int no, String said) {
		// The left menu is LeftFragment in menu_frame, and its list rows match leftMenuBeans by
		// index.
		ListView list = ((LeftFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.menu_frame)).getListView();
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			if (LightAppliction.leftMenuBeans.get(i).getIsCollection() == 0
					&& LightAppliction.leftMenuBeans.get(i).getNo() == no) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		host.run(200);
		main.findViewById(R.id.btn_switch).performClick();
		host.run(500);
		synchronized (host.mainframeLog) {
			assertTrue(host.mainframeLog.get(host.mainframeLog.size() - 1).startsWith(said));
		}
	}

	/** Presses the first scene in the main screen's scene bar; returns what the stand-in printed. */
	String play(MainActivity main) {
		// The lines from this size on are the ones the play adds during the run that follows.
		int from = host.mainframeLog.size();
		((LinearLayout) main.findViewById(R.id.sceneLayout)).getChildAt(0).performClick();
		host.run(1000);
		synchronized (host.mainframeLog) {
			return String.join("\n", host.mainframeLog.subList(from, host.mainframeLog.size()));
		}
	}
}
