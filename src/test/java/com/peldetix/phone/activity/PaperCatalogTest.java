/*
 * Opens FiguresCreadActivity for issue index 1 of December 2012 and checks its catalog against the
 * same issue JSON that the activity is given through PeldetixData.getData. The catalog has one row
 * per entry of pageData, titled with that entry's "version". Clicking a row's title shows a dialog
 * listing the articleData titles of that page. Clicking a title there starts FiguresReadActivity
 * with the paper's current article set to the one chosen.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.CreadContentItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The catalog: a row per page, a page's article titles in CreadWindow, a title opens the article. */
@RunWith(RobolectricTestRunner.class)
public class PaperCatalogTest {

	@Test
	public void rowShowsThePagesArticlesAndATitleOpensIt() throws Exception {
		// Issue index 1 of the month is the one dated 2012-12-14, which the header is expected to
		// show.
		Intent intent = PaperVreadTest.afterGrantedCheck("201212", 1, FiguresCreadActivity.class);
		// The expected rows are read from the URL that afterGrantedCheck stored with setData, so
		// expected and shown data come from one source.
		JSONArray pages = NetJson.getJson(PeldetixData.getData()).getJSONObject("root").getJSONArray("pageData");
		FiguresCreadActivity cread = Robolectric.buildActivity(FiguresCreadActivity.class, intent).setup().get();
		ViewGroup rows = (ViewGroup) cread.findViewById(R.id.page_cread_content_Layout);
		// Rows are added after the activity is set up, so the checks wait until there is one row
		// per page.
		Wait.until(() -> rows.getChildCount() == pages.length());
		assertEquals("2012-12-14", ((TextView) cread.findViewById(R.id.figures_plate_name)).getText());
		for (int i = 0; i < pages.length(); i++) {
			assertEquals(pages.getJSONObject(i).getString("version"),
					((CreadContentItem) rows.getChildAt(i)).getTitle().getText().toString());
		}

		((CreadContentItem) rows.getChildAt(1)).getTitle().performClick();
		// The title click on row index 1, the second page, opens a plain Dialog; getLatestDialog
		// returns it.
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(window.isShowing());
		assertEquals("第2版 市场", ((TextView) window.findViewById(R.id.page_cread_window_title)).getText());
		ListView list = (ListView) window.findViewById(R.id.page_cread_window_content);
		JSONArray articles = pages.getJSONObject(1).getJSONArray("articleData");
		assertEquals(articles.length(), list.getAdapter().getCount());
		for (int i = 0; i < articles.length(); i++) {
			assertEquals(articles.getJSONObject(i).getString("title"),
					((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}

		// Position 2 and id 2 pick the third article. The click must both start the reader and set
		// getCurrentArticle to that article, because the reader shows the current article.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FiguresReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(articles.getJSONObject(2).getString("article"), PeldetixData.getPaper().getCurrentArticle().article);
	}
}
