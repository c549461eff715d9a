/*
 * Robolectric tests of the news tab that MainActivity hosts as "Module1". The tests check the four
 * home lists, load more, pull to refresh, the reader intent, the offline copy kept after an online
 * start, and the update counts that MyService writes into the "userApp" preferences. Expected
 * values are never literals: each test fetches the same JSON through NetJson and compares ids and
 * counts against it. The static helpers startNews, nextStarted, text and item are reused by the
 * other news test classes. Connectivity and preferences are changed on shadows inside each test,
 * so each test sets the state it needs before starting an activity.
 */
package com.peldetix.phone.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.service.MyService;
import com.peldetix.phone.widget.MyListView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * News home (the four tabs, load more, pull to refresh, reader, offline copy) and the update
 * polling that MainActivity starts through InformInfoReceiver and MyService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class NewsHomeTest {

	/** Starts MainActivity and returns its news tab once the info list shows. */
	static NewsActivity startNews(ActivityController<MainActivity> main) throws Exception {
		Wait.forServer();
		NewsActivity news = (NewsActivity) main.setup().get().getLocalActivityManager().getActivity("Module1");
		MyListView list = (MyListView) news.findViewById(R.id.main_lv);
		// The adapter carries two rows besides the news: row 0 and the footer in the last row. So
		// a count above two means items have arrived, and item i of the data sits at position i +
		// 1.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return news;
	}

	/**
	 * Pops the next activity intent the app asked to start. It returns null when nothing was
	 * started, which NewsTemplateTest relies on.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	static NewsData item(ListAdapter adapter, int position) {
		return (NewsData) adapter.getItem(position);
	}

	@Test
	public void tabsShowHomeListsLoadMoreRefreshAndOpenReader() throws Exception {
		// the first start downloads the home lists; the pull to refresh below finds them current
		NewsActivity news = startNews(Robolectric.buildActivity(MainActivity.class));
		MyListView list = (MyListView) news.findViewById(R.id.main_lv);
		// Fetches the same home JSON the activity loaded, so the expected ids come from the
		// server.
		JSONObject home = NetJson.getJson(NetConstants.HOME).getJSONObject("root");
		int[] tabs = { R.id.main_info, R.id.main_depth, R.id.main_spot, R.id.main_futures };
		String[] keys = { "infoData", "depthData", "spotData", "futuresData" };
		for (int t = 0; t < 4; t++) {
			news.findViewById(tabs[t]).performClick();
			// Each tab shows four items plus the two extra rows.
			assertEquals(4 + 2, list.getAdapter().getCount());
			for (int i = 0; i < 4; i++) {
				assertEquals(home.getJSONArray(keys[t]).getJSONObject(i).getString("id"), item(list.getAdapter(), i + 1).id);
			}
		}

		// load more on the futures tab: 4 more a tap until the list ends, then the footer goes
		JSONArray futures = home.getJSONArray("futuresData");
		ListAdapter adapter = list.getAdapter();
		// The footer hint is taken once from the adapter's last row. The loop expects this same
		// view to change visibility as batches load.
		View more = adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.my_list_view_footer_hint);
		// Each tap adds four items until the data ends. Example with 10 futures items: shown 4
		// gives 8 + 2 = 10 rows; shown 8 gives min(12, 10) + 2 = 12 rows; then 12 is not below 10
		// and the loop stops.
		for (int shown = 4; shown < futures.length(); shown += 4) {
			assertEquals(View.VISIBLE, more.getVisibility());
			more.performClick();
			// One second of looper time lets the delayed work of the load run.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(Math.min(shown + 4, futures.length()) + 2, adapter.getCount());
		}
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(futures.getJSONObject(futures.length() - 1).getString("id"), item(adapter, futures.length()).id);

		// pull down (the first move scrolls the header into view) and release: the home is
		// unchanged, the list stays
		long t0 = SystemClock.uptimeMillis();
		// A down event at y 100, then moves to 300 and 900, and an up event at 900. The events are
		// 50 ms apart and share the down time t0, so the list sees one 800-pixel drag.
		int[] ys = { 100, 300, 900, 900 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			list.onTouchEvent(MotionEvent.obtain(t0, t0 + 50 * i, actions[i], 100, ys[i], 0));
		}
		Wait.until(() -> text(R.string.figures_newest_content).equals(ShadowToast.getTextOfLatestToast()));
		// The refresh keeps every futures item already loaded; it does not cut the list back to
		// the first four.
		assertEquals(futures.length() + 2, list.getAdapter().getCount());

		// Position 2 is futures index 1 because of row 0. The reader must get that item's id with
		// model 0.
		list.performItemClick(null, 2, 0);
		Intent read = nextStarted();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(futures.getJSONObject(1).getString("id"), read.getStringExtra("id"));
		assertEquals(0, read.getIntExtra("model", -1));
	}

	@Test
	public void offlineShowsStoredHomeWithNetworkError() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saves the current network so it can be restored after the first offline start.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// nothing stored yet: an empty list and the notice
		NewsActivity empty = (NewsActivity) Robolectric.buildActivity(MainActivity.class).setup().get()
				.getLocalActivityManager().getActivity("Module1");
		// With nothing stored, the adapter is never set.
		assertNull(((MyListView) empty.findViewById(R.id.main_lv)).getAdapter());
		assertEquals(text(R.string.network_error), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// One online start stores the home lists for the offline start below.
		NewsActivity online = startNews(Robolectric.buildActivity(MainActivity.class));
		String first = item(((MyListView) online.findViewById(R.id.main_lv)).getAdapter(), 1).id;
		// Clears earlier toasts, so the final assert can only see a toast from the offline start.
		ShadowToast.reset();
		shadowOf(cm).setActiveNetworkInfo(null);
		NewsActivity offline = (NewsActivity) Robolectric.buildActivity(MainActivity.class).setup().get()
				.getLocalActivityManager().getActivity("Module1");
		MyListView list = (MyListView) offline.findViewById(R.id.main_lv);
		// The stored copy shows four items, and the first one matches the online list.
		assertEquals(4 + 2, list.getAdapter().getCount());
		assertEquals(first, item(list.getAdapter(), 1).id);
		assertEquals(text(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pollAddsNewCountsOnceAndNewsShowsBadges() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		NewsActivity news = startNews(main);
		// The service intent MainActivity sent. Robolectric does not run started services, so the
		// test creates the service from this intent below.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), start.getComponent().getClassName());

		// the server has an update newer than the stored one; some counts are already waiting
		SharedPreferences prefs = news.getSharedPreferences("userApp", 0);
		// An old stored update time makes the server's update newer. depth_num and spot_num
		// already hold 8 and 97, which the poll must add to.
		prefs.edit().putString("home_update_time", "20130101000000").putInt("depth_num", 8)
				.putInt("spot_num", 97).commit();
		// updateNumber holds four comma-separated counts in the order info, depth, spot, futures.
		// If it were "1,2,3,4", the expected counts would be 1, 10, 100 and 4.
		String[] add = NetJson.getJson(NetConstants.HOMEUPDATE).getJSONObject("root").getString("updateNumber").split(",");
		int[] expected = { Integer.parseInt(add[0]), 8 + Integer.parseInt(add[1]), 97 + Integer.parseInt(add[2]),
				Integer.parseInt(add[3]) };
		String[] keys = { "info_num", "depth_num", "spot_num", "futures_num" };
		Robolectric.buildService(MyService.class, start).create();
		// One minute of looper time lets the first poll run. Its answer arrives asynchronously, so
		// the test waits on futures_num.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
		Wait.until(() -> prefs.getInt("futures_num", 0) == expected[3]);
		// the next poll, ten minutes on, sees the same updateTime and adds nothing
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
		Thread.sleep(1000);
		shadowOf(getMainLooper()).idle();
		for (int i = 0; i < 4; i++) {
			assertEquals(keys[i], expected[i], prefs.getInt(keys[i], 0));
		}

		// Pausing and resuming MainActivity makes the news screen show the stored counts on its
		// badges.
		main.pause().resume();
		int[] badges = { R.id.info_fl, R.id.depth_fl, R.id.spot_fl, R.id.futures_fl };
		for (int i = 0; i < 4; i++) {
			// Each badge is the second child of its tab's FrameLayout.
			TextView badge = (TextView) ((FrameLayout) news.findViewById(badges[i])).getChildAt(1);
			assertEquals(View.VISIBLE, badge.getVisibility());
			assertEquals(expected[i] > 99 ? "" : String.valueOf(expected[i]), badge.getText().toString());
			// Counts over 99 show empty text on the big background, 10 to 99 use the double
			// background, and lower counts use the single one. Example: depth 8 plus 2 is 10,
			// which takes the double background; spot 97 plus 3 is 100, which takes the big
			// background with no text.
			assertEquals(expected[i] > 99 ? R.drawable.data_num_big_bg : expected[i] > 9 ? R.drawable.data_num_double_bg
					: R.drawable.data_num_bg, shadowOf(badge.getBackground()).getCreatedFromResId());
		}
	}
}
