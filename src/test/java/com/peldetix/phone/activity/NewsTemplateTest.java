/*
 * Robolectric tests of NewsTemplateActivity, which shows news six to a page in a ViewFlipper with
 * an "n/m" page counter. open builds the page and waits for the counter. tapItems clicks every
 * item layout found in the page in view and collects the reader ids. serverIds fetches the
 * matching batch through NetJson.getMoreJson and takes six ids from a start index. Sets are
 * compared, so the order of items on a page does not matter. The tests cover the state codes each
 * news icon sends, page arrows and flings, fetching the next batch, the child-list popup, the back
 * key with the popup open, and a refresh while a batch is loading.
 */
package com.peldetix.phone.activity;

import static com.peldetix.phone.activity.NewsHomeTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sub-category pages: NewsTemplateActivity opened from the news screen's icons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class NewsTemplateTest {

	private static NewsTemplateActivity open(Intent intent) throws Exception {
		NewsTemplateActivity page = Robolectric.buildActivity(NewsTemplateActivity.class, intent).setup().get();
		// An empty counter means the first batch has not been shown yet.
		Wait.until(() -> counter(page).length() > 0);
		return page;
	}

	private static String counter(NewsTemplateActivity page) {
		return ((TextView) page.findViewById(R.id.news_template_current_count)).getText().toString();
	}

	/** Taps the six items of the page in view and returns the ids the reader was opened on. */
	private static Set<String> tapItems(NewsTemplateActivity page) {
		View shown = ((ViewFlipper) page.findViewById(R.id.news_view_pages)).getCurrentView();
		Set<String> ids = new HashSet<String>();
		for (int style = 1; style <= 4; style++) {
			for (int k = 1; k <= 6; k++) {
				// Item ids are looked up by name for each of the four styles. Names missing from
				// the layout give null and are skipped.
				View item = shown.findViewById(page.getResources().getIdentifier(
						"news_template_item" + style + "_ll" + k, "id", page.getPackageName()));
				if (item != null) {
					item.performClick();
					Intent read = nextStarted();
					// A null intent means the tap started nothing; the popup-open test relies on
					// this.
					if (read != null) {
						assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
						assertEquals(0, read.getIntExtra("model", -1));
						ids.add(read.getStringExtra("id"));
					}
				}
			}
		}
		return ids;
	}

	private static Set<String> serverIds(String url, String first, String second, int page, int child, int from)
			throws Exception {
		JSONArray data = NetJson.getMoreJson(url, first, second, String.valueOf(page), String.valueOf(child))
				.getJSONObject("root").getJSONArray("newsData");
		Set<String> ids = new HashSet<String>();
		// Takes the six ids shown on one page, so the batch must hold at least from + 6 entries.
		for (int i = from; i < from + 6; i++) {
			ids.add(data.getJSONObject(i).getString("id"));
		}
		return ids;
	}

	@Test
	public void iconsOpenPagesThatTurnFetchMoreAndOpenTheReader() throws Exception {
		NewsActivity news = NewsHomeTest.startNews(Robolectric.buildActivity(MainActivity.class));
		int[] tabs = { R.id.main_info, R.id.main_depth, R.id.main_spot, R.id.main_futures };
		int[] icons = { R.id.child_item1_img, R.id.child_item2_img, R.id.child_item3_img, R.id.child_item4_img };
		// The state codes are the tab number followed by the icon number. A tab with fewer codes
		// has icons that must start nothing.
		int[][] states = { { 11, 12, 13, 14 }, { 21, 22, 23 }, { 31, 32, 33, 34 }, { 41, 42 } };
		Intent[][] opened = new Intent[4][4];
		for (int t = 0; t < 4; t++) {
			news.findViewById(tabs[t]).performClick();
			for (int i = 0; i < 4; i++) {
				news.findViewById(icons[i]).performClick();
				opened[t][i] = nextStarted();
				if (i < states[t].length) {
					assertEquals(NewsTemplateActivity.class.getName(), opened[t][i].getComponent().getClassName());
					assertEquals(states[t][i], opened[t][i].getIntExtra("state", 0));
				} else {
					assertNull(opened[t][i]);
				}
			}
		}

		// info/domestic: a first batch of 30 is 5 pages of 6
		NewsTemplateActivity page = open(opened[0][1]);
		// A first batch of 30 items at six per page gives 5 pages.
		assertEquals("1/5", counter(page));
		assertEquals(serverIds(NetConstants.NEWSTEMPLATEONEURL, "info", "domestic", 1, 0, 0), tapItems(page));
		View next = page.findViewById(R.id.news_template_page_next_img);
		for (int i = 2; i <= 4; i++) {
			next.performClick();
			assertEquals(i + "/5", counter(page));
		}
		// a fling to the last page fetches the next batch (6 more: one page)
		MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
		// A leftward fling, from x 300 to x 100 with velocity -2000, on page 4 moves to the last
		// page. That fetches the next batch: 36 items make 6 pages, shown as "5/6" once loaded.
		page.onFling(from, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 200, 0), -2000, 0);
		Wait.until(() -> "5/6".equals(counter(page)));
		next.performClick();
		assertEquals("6/6", counter(page));
		// Page 6 holds the second batch's first six items.
		assertEquals(serverIds(NetConstants.NEWSTEMPLATEONEURL, "info", "domestic", 2, 0, 0), tapItems(page));
		// A rightward fling, from x 300 to x 500 with velocity 2000, goes back to page 5, and the
		// back arrow then goes to page 4.
		page.onFling(from, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 500, 200, 0), 2000, 0);
		page.findViewById(R.id.news_template_page_back_img).performClick();
		assertEquals("4/6", counter(page));

		// futures/international: the child list popup; its third entry reloads the list
		NewsTemplateActivity futures = open(opened[3][0]);
		((View) futures.findViewById(R.id.news_center_title).getParent()).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup rows = (ViewGroup) popup.getContentView().findViewById(R.id.pop_news_template_content_ll);
		((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
		assertFalse(popup.isShowing());
		Wait.until(() -> "1/1".equals(counter(futures)));
		// The reload uses child index 2 and fits on one page.
		assertEquals(serverIds(NetConstants.NEWSTEMPLATETWOURL, "futures", "international", 1, 2, 0), tapItems(futures));
	}

	@Test
	public void backWithPopupOpenLeavesNextPagesItemsTappable() throws Exception {
		Wait.forServer();
		// State 31 is the spot tab's first icon in the table above. Its expected batch is
		// spot/price with child 0.
		Intent spot = new Intent(RuntimeEnvironment.getApplication(), NewsTemplateActivity.class).putExtra("state", 31);
		NewsTemplateActivity first = open(spot);
		((View) first.findViewById(R.id.news_center_title).getParent()).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// while the popup is open, the arrows and the items do nothing
		first.findViewById(R.id.news_template_page_next_img).performClick();
		// With the popup showing, the next arrow leaves the counter at page 1, and item taps start
		// no reader.
		assertEquals("1/5", counter(first));
		assertTrue(tapItems(first).isEmpty());
		// Back must finish the activity and dismiss the popup together.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// A new page opened with the same intent must respond to item taps normally.
		NewsTemplateActivity second = open(spot);
		assertEquals(serverIds(NetConstants.NEWSTEMPLATETWOURL, "spot", "price", 1, 0, 0), tapItems(second));
	}

	/** A refresh while the next batch is still loading shows the fresh first batch alone. */
	@Test
	public void refreshDuringLoadMoreShowsFirstBatchOnce() throws Exception {
		Wait.forServer();
		// State 12 opens info/domestic, whose first batch fills 5 pages.
		NewsTemplateActivity page = open(
				new Intent(RuntimeEnvironment.getApplication(), NewsTemplateActivity.class).putExtra("state", 12));
		// Four taps reach page 5 of 5, the last page, which asks for the next batch.
		for (int i = 2; i <= 5; i++) {
			page.findViewById(R.id.news_template_page_next_img).performClick();
		}
		// the last page has asked for the next batch; the refresh comes before its answer
		page.findViewById(R.id.news_title_refresh_img).performClick();
		Wait.until(() -> counter(page).length() > 0);
		// The sleep and the idle let the pending batch answer arrive. "1/5" shows it was not
		// appended to the fresh first batch.
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		assertEquals("1/5", counter(page));
	}
}
