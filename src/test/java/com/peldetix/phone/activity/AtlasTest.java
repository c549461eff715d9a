/*
 * Checks the atlas tab's grid of photo sets: its first load from the server, an immediate second
 * load from the copy kept through DatabaseService, and the refresh button in the title. The second
 * test stores an older update time, so a refresh finds the server newer and fetches the sets
 * again.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.db.DatabaseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Photo sets: the atlas tab's grid from the server or the stored copy, and its refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AtlasTest {

	/**
	 * Builds a fresh MainActivity on each call and opens the third tab; callers wait for the
	 * server first.
	 */
	static AtlasActivity openAtlasTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.atlas_item_iv).performClick();
		return (AtlasActivity) main.getLocalActivityManager().getActivity("Module3");
	}

	@Test
	public void gridFromServerThenStoredCopyAndRefreshWithNothingNew() throws Exception {
		Wait.forServer();
		AtlasActivity atlas = openAtlasTab();
		GridView grid = (GridView) atlas.findViewById(R.id.atlas_gridview);
		Wait.until(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
		// The server holds six sets, and the first one carries the asserted title.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("春耕时节的大豆产区", ((TextView) grid.getChildAt(0).findViewById(R.id.thumb_grid_item_title)).getText());

		atlas.findViewById(R.id.main_title_left_img).performClick();
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		// A refresh that finds nothing newer only shows the figures_newest_content toast.
		assertEquals(atlas.getString(R.string.figures_newest_content), ShadowToast.getTextOfLatestToast());

		// a second start shows the stored copy at once, before any answer from the server
		GridView again = (GridView) openAtlasTab().findViewById(R.id.atlas_gridview);
		assertNotNull(again.getAdapter());
		assertEquals(6, again.getAdapter().getCount());
	}

	@Test
	public void refreshAfterANewerServerTimeFetchesAndStoresTheSetsAgain() throws Exception {
		Wait.forServer();
		AtlasActivity atlas = openAtlasTab();
		GridView grid = (GridView) atlas.findViewById(R.id.atlas_gridview);
		Wait.until(() -> grid.getAdapter() != null);
		DatabaseService db = new DatabaseService(atlas);
		String serverTime = db.getTimeByID("atlasUpdateTime");
		assertNotEquals("", serverTime);
		// Stores an older time with an empty picture list under the same key, so the next refresh
		// sees the server as newer.
		db.updateTimeTask("atlasUpdateTime", "20000101000000", "{\"root\":{\"pictureData\":[]}}");

		atlas.findViewById(R.id.main_title_left_img).performClick();
		// The refresh writes the server's time back, and the grid returns to six sets from the
		// fetched data.
		Wait.until(() -> serverTime.equals(db.getTimeByID("atlasUpdateTime")));
		Wait.until(() -> grid.getAdapter().getCount() == 6);
		assertTrue(db.getDataByID("atlasUpdateTime").contains("港口铁矿石堆场"));
		// A refresh that fetches new data shows no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
