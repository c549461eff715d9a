/*
 * Tests NewsReadActivity opened from the info list on the main screen's first tab. openFromList
 * waits for that list, taps a position and builds the reader from the intent the tap started.
 * assertPage checks one article against the list kept in PeldetixData: "n / 4", its title and the
 * URL the web view loaded. The tests cover paging to both ends, the text size dialog with the MENU
 * key, and closing a reader started with no shared list.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.MyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reader: NewsReadActivity opened from the info list, paging, text size and the MENU key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ReadArticleTest {

	/** Starts the main screen and taps row n (1 = first item) of the info list; returns the reader it opens. */
	static NewsReadActivity openFromList(int row) throws Exception {
		Wait.forServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The info list lives in the tab activity stored under the key "Module1".
		NewsActivity news = (NewsActivity) main.getLocalActivityManager().getActivity("Module1");
		ListView list = (ListView) news.findViewById(R.id.main_lv);
		// More than two entries means the list has loaded its items.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// No view is passed, only the position, and by this helper's rule row 1 is the first item.
		list.performItemClick(null, row, 0);
		// The tap starts the reader through the main activity, so its own started-activity queue
		// holds the intent.
		Intent read = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(NewsReadActivity.class, read).setup().get();
	}

	static String text(NewsReadActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int shown(NewsReadActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void assertPage(NewsReadActivity a, int n) throws Exception {
		// n counts from 1, so item n is index n - 1 of the shared list. The fixed "/ 4" means the
		// list must hold four articles.
		NewsData item = PeldetixData.getNewsReadList().get(n - 1);
		assertEquals(n + " / 4", text(a, R.id.news_read_center_title));
		assertEquals(item.title, text(a, R.id.news_read_progress_text));
		MyWebView web = (MyWebView) a.findViewById(R.id.read_webview);
		// The expected URL is the article directory plus the item's article file, and it is loaded
		// after the page changes, so the check waits for it.
		String url = PeldetixData.getArticleDir() + item.article;
		Wait.until(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void readerPagesAlongTheList() throws Exception {
		NewsReadActivity read = openFromList(2);
		assertPage(read, 2);
		// From article 2, back goes to 1, where back is greyed and next works. A second back stays
		// on 1.
		read.findViewById(R.id.news_read_back).performClick();
		assertPage(read, 1);
		assertEquals(R.drawable.figures_plate_back_disable, shown(read, R.id.news_read_back));
		assertEquals(R.drawable.figures_plate_next, shown(read, R.id.news_read_next));
		read.findViewById(R.id.news_read_back).performClick();
		assertPage(read, 1);
		for (int n = 2; n <= 4; n++) {
			read.findViewById(R.id.news_read_next).performClick();
			assertPage(read, n);
		}
		// Next at article 4 stays on 4, with next greyed and back working.
		read.findViewById(R.id.news_read_next).performClick();
		assertPage(read, 4);
		assertEquals(R.drawable.figures_plate_back, shown(read, R.id.news_read_back));
		assertEquals(R.drawable.figures_plate_next_disable, shown(read, R.id.news_read_next));
	}

	@Test
	public void textSizeDialogAndMenuKey() throws Exception {
		NewsReadActivity read = openFromList(1);
		MyWebView web = (MyWebView) read.findViewById(R.id.read_webview);
		read.findViewById(R.id.news_read_size).performClick();
		// Item 0 sets LARGER and item 2 sets SMALLER.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(WebSettings.TextSize.LARGER, web.getSettings().getTextSize());
		read.findViewById(R.id.news_read_size).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(WebSettings.TextSize.SMALLER, web.getSettings().getTextSize());
		// paging either way sets the text back to middle, the size the dialog then shows checked
		read.findViewById(R.id.news_read_next).performClick();
		assertEquals(WebSettings.TextSize.NORMAL, web.getSettings().getTextSize());
		read.findViewById(R.id.news_read_size).performClick();
		// LARGER again, then a back move also returns the size to NORMAL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		read.findViewById(R.id.news_read_back).performClick();
		assertEquals(WebSettings.TextSize.NORMAL, web.getSettings().getTextSize());

		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// Each MENU press flips both the top bar and the bottom bar: the first hides them and the
		// second shows them again.
		read.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertEquals(View.GONE, read.findViewById(R.id.read_top_rl).getVisibility());
		assertEquals(View.GONE, read.findViewById(R.id.read_bottom_ll).getVisibility());
		read.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
		assertEquals(View.VISIBLE, read.findViewById(R.id.read_top_rl).getVisibility());
		assertEquals(View.VISIBLE, read.findViewById(R.id.read_bottom_ll).getVisibility());
	}

	/** With no shared list (nothing shown), back still closes the reader. */
	@Test
	public void backWithoutSharedListCloses() {
		// With the shared list cleared, the reader runs on the intent's "id" and "model" extras
		// alone. After the back key and the title's left image, it must be finishing.
		PeldetixData.setNewsReadList(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsReadActivity.class)
				.putExtra("id", "1").putExtra("model", 0);
		NewsReadActivity read = Robolectric.buildActivity(NewsReadActivity.class, intent).setup().get();
		read.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		read.findViewById(R.id.news_read_left_img).performClick();
		assertTrue(read.isFinishing());
	}
}
