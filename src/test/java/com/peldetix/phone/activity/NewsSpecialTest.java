/*
 * Robolectric tests of special topics. The first test follows the special picture on the news
 * screen to SpecialActivity's grid, opens a topic as SpecialNewsActivity, pages through its news
 * ten at a time with the footer, and opens the reader. The second test refreshes an unchanged
 * topic grid, expecting the "newest" toast, then opens the grid again with no network, expecting
 * the stored grid and the network_error notice. Expected counts and ids come from NetJson calls on
 * the same server, and each intent is passed on to Robolectric.buildActivity to follow the
 * screens.
 */
package com.peldetix.phone.activity;

import static android.os.Looper.getMainLooper;
import static com.peldetix.phone.activity.NewsHomeTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.MyListView;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Special topics: the special picture on the news screen, the topic grid, a topic's news. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class NewsSpecialTest {

	@Test
	public void specialEntryOpensTopicsWhoseNewsPageTenAtATime() throws Exception {
		NewsActivity news = NewsHomeTest.startNews(Robolectric.buildActivity(MainActivity.class));
		ImageView entry = (ImageView) news.findViewById(R.id.main_special);
		assertEquals(View.VISIBLE, entry.getVisibility());
		assertEquals(R.drawable.special, shadowOf(entry.getDrawable()).getCreatedFromResId());
		entry.performClick();
		Intent intent = nextStarted();
		assertEquals(SpecialActivity.class.getName(), intent.getComponent().getClassName());

		SpecialActivity specials = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
		GridView grid = (GridView) specials.findViewById(R.id.special_gridview);
		Wait.until(() -> grid.getAdapter() != null);
		JSONArray topics = NetJson.getJson(NetConstants.SPECIAL).getJSONObject("root").getJSONArray("pictureData");
		// The grid has one cell per entry of pictureData.
		assertEquals(topics.length(), grid.getAdapter().getCount());
		// Grid position 1 maps straight to topics[1]. Its id travels as the "specialid" extra.
		grid.performItemClick(null, 1, 0);
		Intent topic = nextStarted();
		assertEquals(SpecialNewsActivity.class.getName(), topic.getComponent().getClassName());
		String id = topics.getJSONObject(1).getString("id");
		assertEquals(id, topic.getStringExtra("specialid"));

		SpecialNewsActivity topicNews = Robolectric.buildActivity(SpecialNewsActivity.class, topic).setup().get();
		MyListView list = (MyListView) topicNews.findViewById(R.id.special_news_lv);
		Wait.until(() -> list.getAdapter() != null);
		JSONArray all = NetJson.getSpecialJson(id).getJSONObject("root").getJSONArray("newsData");
		ListAdapter adapter = list.getAdapter();
		// The first batch shows ten news plus the two extra rows of MyListView.
		assertEquals(10 + 2, adapter.getCount());
		View more = adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.my_list_view_footer_hint);
		// Example with 25 news: shown 10 gives 20 + 2 rows; shown 20 gives min(30, 25) + 2 = 27
		// rows; the loop then ends and the footer must be gone.
		for (int shown = 10; shown < all.length(); shown += 10) {
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(Math.min(shown + 10, all.length()) + 2, adapter.getCount());
		}
		assertEquals(View.GONE, more.getVisibility());
		for (int i = 0; i < all.length(); i++) {
			// The leading extra row shifts every item by one, so data index i sits at position i +
			// 1.
			assertEquals(all.getJSONObject(i).getString("id"), ((NewsData) adapter.getItem(i + 1)).id);
		}

		// Position 12 is data index 11. This step needs a topic with at least twelve news.
		list.performItemClick(null, 12, 0);
		Intent read = nextStarted();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(all.getJSONObject(11).getString("id"), read.getStringExtra("id"));
		assertEquals(0, read.getIntExtra("model", -1));
	}

	@Test
	public void refreshOfUnchangedTopicsSaysNewestAndOfflineShowsStoredOnes() throws Exception {
		Wait.forServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class);
		SpecialActivity online = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
		GridView grid = (GridView) online.findViewById(R.id.special_gridview);
		Wait.until(() -> grid.getAdapter() != null);
		// The grid just loaded, so a refresh finds nothing newer and must toast
		// figures_newest_content.
		online.findViewById(R.id.special_refresh_img).performClick();
		Wait.until(() -> NewsHomeTest.text(R.string.figures_newest_content).equals(ShadowToast.getTextOfLatestToast()));

		// Removing the active network makes the next SpecialActivity start offline.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The same intent offline must show the stored grid with the online count.
		SpecialActivity offline = Robolectric.buildActivity(SpecialActivity.class, intent).setup().get();
		assertEquals(grid.getAdapter().getCount(),
				((GridView) offline.findViewById(R.id.special_gridview)).getAdapter().getCount());
		assertEquals(NewsHomeTest.text(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
