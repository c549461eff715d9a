/*
 * Walks FiguresReadActivity through issue index 3 of December 2012, dated 2012-12-28. screen
 * condenses what the reader shows into one string: page name, "n / total", the loaded article
 * file, then "+" or "-" for back page, back article, next article and next page. The test checks
 * that string after each move, then checks that paging resets a chosen text size to NORMAL. The
 * reader field is set in the test before screen, text or click are used.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.widget.FiguresWebView;
import com.utils.FiguresPaperReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The article reader: page name, "n / total", title, article and page moves, text size. */
@RunWith(RobolectricTestRunner.class)
public class PaperReadTest {

	private FiguresReadActivity reader;

	/** Page name, "n / total", title and the loaded article's file, then the four buttons' states. */
	private String screen() throws Exception {
		FiguresWebView web = (FiguresWebView) reader.findViewById(R.id.figures_read_web_view);
		FiguresPaper.ArticleData article = PeldetixData.getPaper().getCurrentArticle();
		// the reader loads the article at once, then again from a worker once the server answers
		Wait.until(() -> (PeldetixData.getPaper().articleDir + article.article).equals(shadowOf(web).getLastLoadedUrl()));
		// The URL can already match after the first load, so the pause lets the worker's later
		// load arrive and the repeated assert checks the final URL.
		Thread.sleep(300);
		assertEquals(PeldetixData.getPaper().articleDir + article.article, shadowOf(web).getLastLoadedUrl());
		StringBuilder s = new StringBuilder(text(R.id.figures_read_title_platename) + " "
				+ text(R.id.figures_read_title_corrent_count) + "/" + text(R.id.figures_read_title_total_count) + " "
				+ article.article);
		assertEquals(article.title, text(R.id.figures_read_progress_text));
		int[] buttons = { R.id.figures_read_back_plate, R.id.figures_read_back_article, R.id.figures_read_next_article,
				R.id.figures_read_next_plate };
		int[] grey = { R.drawable.figures_read_plate_back_disable, R.drawable.figures_plate_back_disable,
				R.drawable.figures_plate_next_disable, R.drawable.figures_read_plate_next_disable };
		for (int i = 0; i < 4; i++) {
			ImageView button = (ImageView) reader.findViewById(buttons[i]);
			// A button counts as greyed when its drawable came from its disable resource, and
			// greyed must go with not clickable. For "- - + +", both back buttons are grey and
			// both next buttons work.
			boolean greyed = shadowOf(button.getDrawable()).getCreatedFromResId() == grey[i];
			assertEquals(greyed, !button.isClickable());
			s.append(greyed ? " -" : " +");
		}
		return s.toString();
	}

	private String text(int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		reader.findViewById(id).performClick();
	}

	@Test
	public void articlesAndPagesMoveThroughTheIssueAndTextSizeChanges() throws Exception {
		Intent intent = PaperVreadTest.afterGrantedCheck("201212", 3, FiguresReadActivity.class);
		// The receiver hands the loaded paper to PeldetixData.setPaper, and the wait holds until
		// the stored paper is the 2012-12-28 issue, so the reader starts on it.
		new FiguresPaperReceiver(paper -> PeldetixData.setPaper(paper)).loadData();
		Wait.until(() -> PeldetixData.getPaper() != null && "2012-12-28".equals(PeldetixData.getPaper().issue));
		reader = Robolectric.buildActivity(FiguresReadActivity.class, intent).setup().get();
		// Article 1 of page 1: nothing before it, so back page and back article are grey.
		assertEquals("第1版 要闻 1 / 3 a1_1.html - - + +", screen());
		click(R.id.figures_read_next_article);
		// Article 2: back article now works, but back page stays grey on page 1.
		assertEquals("第1版 要闻 2 / 3 a1_2.html - + + +", screen());
		click(R.id.figures_read_next_plate);
		// On a middle page all four buttons work, even at article 1.
		assertEquals("第2版 市场 1 / 3 a2_1.html + + + +", screen());
		click(R.id.figures_read_next_plate);
		assertEquals("第3版 数据 1 / 2 a3_1.html + + + +", screen());
		click(R.id.figures_read_next_plate);
		// Page 4 is the last one, so next page is grey.
		assertEquals("第4版 观察 1 / 2 a4_1.html + + + -", screen());
		click(R.id.figures_read_next_article);
		// The last article of the last page greys next article too.
		assertEquals("第4版 观察 2 / 2 a4_2.html + + - -", screen());
		// Back page from page 4, article 2 lands on article 1 of page 3.
		click(R.id.figures_read_back_plate);
		assertEquals("第3版 数据 1 / 2 a3_1.html + + + +", screen());

		click(R.id.figures_read_word_size);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The size dialog opens with position 1 checked, and position 0 sets LARGER.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(0);
		FiguresWebView web = (FiguresWebView) reader.findViewById(R.id.figures_read_web_view);
		assertEquals(WebSettings.TextSize.LARGER, web.getSettings().getTextSize());
		// Moving to another article sets the size back to NORMAL.
		click(R.id.figures_read_next_article);
		assertEquals(WebSettings.TextSize.NORMAL, web.getSettings().getTextSize());

		click(R.id.figures_read_word_size);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Moving by page resets LARGER to NORMAL as well.
		click(R.id.figures_read_back_plate);
		assertEquals(WebSettings.TextSize.NORMAL, web.getSettings().getTextSize());
	}
}
