/*
 * Drives the collection screens by tapping their grids and dialogs, then checks both the lists in
 * LightAppliction and the lines the mainframe logged. Each test starts its own mainframe from the
 * seed and logs in, and tearDown stops the Host after each test. The grids put the add cell after
 * the existing items, so with no items it sits at 0.
 */
package com.dc.pxlight.activity;

import static com.dc.pxlight.Host.cell;
import static com.dc.pxlight.Host.longPress;
import static com.dc.pxlight.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.Host;
import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Collections, opened from the main screen's settings popup, against the mainframe stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
	/**
	 * A fresh Host for each test, because JUnit makes a new instance for every test method.
	 */
	Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	CollectionActivity openCollections(MainActivity main) {
		// Row 2 of the settings popup opens the collections. The result is null if they do not
		// show within 2 s.
		host.popup(main, R.id.menuSet, 2);
		return host.runUntil(CollectionActivity.class, 2000);
	}

	/**
	 * All three collection screens use the same grid id, so one helper serves them.
	 */
	static AdapterView<?> grid(android.app.Activity a) {
		return (AdapterView<?>) a.findViewById(R.id.gridView1);
	}

	@Test
	public void addCollectionWithLightsSaveAndFindItAfterLoggingInAgain() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		CollectionActivity cols = openCollections(main);
		tap(grid(cols), 0); // the add cell
		Dialog create = ShadowDialog.getLatestDialog();
		// A new collection is offered the name Collection 1 when none exists yet.
		assertEquals("Collection 1", ((EditText) create.findViewById(R.id.editText1)).getText().toString());
		((EditText) create.findViewById(R.id.editText1)).setText("Hall");
		create.findViewById(R.id.btn_ok).performClick();
		// The new collection now holds position 0, so this tap opens it rather than adding
		// another.
		tap(grid(cols), 0);
		CollectionContentActivity content = host.runUntil(CollectionContentActivity.class, 2000);
		tap(grid(content), 0); // the add cell
		SelectCollectionNodeActivity select = host.runUntil(SelectCollectionNodeActivity.class, 2000);
		for (int i = 0; i < 3; i++) {
			// Clicks the cell view itself, which toggles the light, rather than going through the
			// grid's item click.
			cell(grid(select), i).performClick();
		}
		// rightLayout confirms the three picks and closes the picker.
		select.findViewById(R.id.rightLayout).performClick();
		host.runUntil(CollectionContentActivity.class, 2000);
		longPress(grid(content), 1);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 0); // remove light 2
		// Two lights remain, plus the add cell.
		assertEquals(3, grid(content).getAdapter().getCount());
		content.findViewById(R.id.leftLayout).performClick();
		host.runUntil(CollectionActivity.class, 2000);
		cols.findViewById(R.id.rightLayout).performClick();
		host.runUntil(MainActivity.class, 5000);
		// Saving must send each part to the mainframe: flash lines for lights 1 and 3, both
		// blocks, and the structure for collection 1.
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(host.mainframeSaid("flash 1"));
		assertTrue(host.mainframeSaid("flash 3"));
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=22"));
		assertTrue(host.mainframeSaid("WRITE_STRUCT type=2 no=1"));
		assertTrue(host.mainframeSaid("WRITE_BLOCK block=33"));

		// Logging in again reloads from the mainframe, so what follows is what was stored: Hall,
		// with two lights, the second being light 3.
		main = host.loginAgain("123456");
		assertNotNull(main);
		assertEquals(1, LightAppliction.collections.size());
		assertEquals("Hall", LightAppliction.collections.get(0).getCollectionName());
		assertEquals(2, LightAppliction.collectionLights.get(0).size());
		assertEquals(3, LightAppliction.collectionLights.get(0).get(1).getNo());
		ListView left = (ListView) main.findViewById(android.R.id.list);
		int row = -1;
		// row stays -1 if no collection named Hall appears in the left menu.
		for (int i = 0; i < LightAppliction.leftMenuBeans.size(); i++) {
			LeftMenuBean bean = LightAppliction.leftMenuBeans.get(i);
			row = bean.getIsCollection() == 1 && "Hall".equals(bean.getName()) ? i : row;
		}
		tap(left, row);
		host.run(300);
		// Tapping a collection row must leave coveringlayer hidden.
		assertEquals(View.GONE, main.findViewById(R.id.coveringlayer).getVisibility());

		cols = openCollections(main);
		longPress(grid(cols), 0);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 1); // delete
		// Going back with unsaved changes asks whether to save before leaving.
		cols.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick(); // save
		host.runUntil(MainActivity.class, 5000);
		assertEquals(0, LightAppliction.collections.size());
		assertTrue(host.mainframeSaid("DEL_STRUCT type=2 no=1"));
	}

	@Test
	public void renameIsAtMostTwelveGbkBytesAndNotSavingPutsTheListsBack() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		// The left menu's size before any change, used to check that not saving restores it.
		int menu = LightAppliction.leftMenuBeans.size();
		CollectionActivity cols = openCollections(main);
		tap(grid(cols), 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		longPress(grid(cols), 0);
		tap((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1), 0); // rename
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.editText1)).setText("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03");
		rename.findViewById(R.id.btn_ok).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("12"));
		assertEquals("Collection 1", LightAppliction.collections.get(0).getCollectionName());
		((EditText) rename.findViewById(R.id.editText1)).setText("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d");
		rename.findViewById(R.id.btn_ok).performClick();
		assertEquals("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d", LightAppliction.collections.get(0).getCollectionName());
		assertEquals("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d", LightAppliction.leftMenuBeans.get(0).getName());

		cols.findViewById(R.id.leftLayout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(cols.getString(R.string.coll_has_update), ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
		ask.findViewById(R.id.btn_ok).performClick(); // not save
		host.runUntil(MainActivity.class, 2000);
		// Not saving must undo both the new collection and its rename in all three lists, and must
		// send no WRITE_BLOCK block=22.
		assertEquals(0, LightAppliction.collections.size());
		assertEquals(0, LightAppliction.collectionLights.size());
		assertEquals(menu, LightAppliction.leftMenuBeans.size());
		assertTrue(!host.mainframeSaid("WRITE_BLOCK block=22"));
	}

	@Test
	public void atMostFifteenCollectionsAndThePickerListsOnlyLightsNotInIt() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		// Makes fourteen collections directly, each holding the first light, so the grid shows
		// them with the add cell at 14.
		for (int i = 1; i <= 14; i++) {
			PXUtils.newCollection("C" + i, i);
			LightAppliction.collectionLights.get(i - 1).add(LightAppliction.lights.get(0));
		}
		CollectionActivity cols = openCollections(main);
		tap(grid(cols), 14);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// The fifteenth collection gets the next default number.
		assertEquals("Collection 15", LightAppliction.collections.get(14).getCollectionName());
		// At 15 collections the add cell is still shown, now at 15, but it refuses with col_max.
		// The count of 16 is the 15 collections plus that cell.
		tap(grid(cols), 15);
		assertEquals(cols.getString(R.string.col_max), ShadowToast.getTextOfLatestToast());
		assertEquals(16, grid(cols).getAdapter().getCount());

		// Position 13 is C14, which holds one light, so its add cell is at 1 and the picker leaves
		// that light out.
		tap(grid(cols), 13);
		CollectionContentActivity content = host.runUntil(CollectionContentActivity.class, 2000);
		tap(grid(content), 1);
		SelectCollectionNodeActivity select = host.runUntil(SelectCollectionNodeActivity.class, 2000);
		assertEquals(LightAppliction.lights.size() - 1, grid(select).getAdapter().getCount());
	}

	@Test
	public void aCollectionHoldsAtMostSixtyFourLightsAndEachPickFlashes() throws Exception {
		host.startMainframe("stubs/mainframe/seed.txt");
		MainActivity main = host.login("123456");
		PXUtils.newCollection("Big", 1);
		// Adds 62 lights numbered 10 to 71, all in the collection, so only the seed's lights are
		// left to pick.
		for (int no = 10; no < 72; no++) {
			Light light = new Light();
			light.setNo(no);
			light.setName("L" + no);
			LightAppliction.lights.add(light);
			LightAppliction.collectionLights.get(0).add(light);
		}
		CollectionActivity cols = openCollections(main);
		tap(grid(cols), 0);
		CollectionContentActivity content = host.runUntil(CollectionContentActivity.class, 2000);
		// With 62 lights the add cell is at position 62.
		tap(grid(content), 62);
		SelectCollectionNodeActivity select = host.runUntil(SelectCollectionNodeActivity.class, 2000);
		// Six seed lights are outside the collection.
		assertEquals(6, grid(select).getAdapter().getCount());
		cell(grid(select), 0).performClick();
		cell(grid(select), 1).performClick();
		cell(grid(select), 2).performClick();
		// Two picks reach 64, and the third is refused with node_has_max.
		assertEquals(cols.getString(R.string.node_has_max), ShadowToast.getTextOfLatestToast());
		select.findViewById(R.id.rightLayout).performClick();
		host.runUntil(CollectionContentActivity.class, 2000);
		// Only the two accepted picks are kept after confirming.
		assertEquals(64, LightAppliction.collectionLights.get(0).size());
		host.run(300);
		// Each pick makes the mainframe flash the light; the run gives that line time to arrive.
		assertTrue(host.mainframeSaid("flash 2"));
	}
}
