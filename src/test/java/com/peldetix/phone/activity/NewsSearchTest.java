/*
 * A Robolectric test of search from the news screen. The private search helper types a keyword,
 * taps search, checks that the started intent targets SearchActivity, builds that activity and
 * waits until its progress view is gone. Expected results come from NetJson.SearchPeldetix with
 * the same keyword. A match must open the reader, and a keyword with no match must show the
 * no_search picture and leave the list without an adapter.
 */
package com.peldetix.phone.activity;

import static com.peldetix.phone.activity.NewsHomeTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Search: the keyword typed on the news screen opens SearchActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class NewsSearchTest {

	private static SearchActivity search(NewsActivity news, String keyword) throws Exception {
		((EditText) news.findViewById(R.id.main_search_et)).setText(keyword);
		news.findViewById(R.id.main_search).performClick();
		Intent intent = nextStarted();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		SearchActivity found = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		Wait.until(() -> found.findViewById(R.id.search_progress).getVisibility() == View.GONE);
		return found;
	}

	@Test
	public void keywordListsMatchesThatOpenTheReader() throws Exception {
		NewsActivity news = NewsHomeTest.startNews(Robolectric.buildActivity(MainActivity.class));
		// The keyword is padded with spaces while the expected count uses the bare keyword, so the
		// search must ignore the padding.
		SearchActivity found = search(news, " 黄金 ");
		ListView list = (ListView) found.findViewById(R.id.search_lv);
		int matches = NetJson.SearchPeldetix("黄金").getJSONObject("root").getJSONArray("newsData").length();
		assertTrue(matches > 0);
		assertEquals(matches, list.getAdapter().getCount());
		for (int i = 0; i < matches; i++) {
			NewsData item = (NewsData) list.getAdapter().getItem(i);
			assertTrue(item.title.contains("黄金") || item.quotation.contains("黄金"));
		}
		assertEquals(View.GONE, found.findViewById(R.id.search_no_img).getVisibility());

		// Unlike the home list, this ListView has no extra leading row: position 2 is getItem(2).
		list.performItemClick(null, 2, 0);
		Intent read = nextStarted();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(((NewsData) list.getAdapter().getItem(2)).id, read.getStringExtra("id"));
		assertTrue(read.hasExtra("model"));
		assertEquals(0, read.getIntExtra("model", -1));

		// no match: the no_search picture and no list
		SearchActivity none = search(news, "无此关键词" + System.nanoTime());
		ImageView noSearch = (ImageView) none.findViewById(R.id.search_no_img);
		assertEquals(View.VISIBLE, noSearch.getVisibility());
		assertEquals(R.drawable.no_search, shadowOf(noSearch.getDrawable()).getCreatedFromResId());
		assertNull(((ListView) none.findViewById(R.id.search_lv)).getAdapter());
	}
}
