/*
 * Opens the reader's rate popup through the tool menu, sets a rating and waits for the result
 * toast. The first test checks that a rated bar answers a touch with the rateed toast and keeps
 * its value. The second rates two articles in a row and reads the private RateTask through
 * reflection to check it holds the second article's value.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RatingBar;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Rate: the reader's rate popup posts the rating to RATEURL. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ReadRateTest {

	/**
	 * The popup is taken from the application shadow's latest popup window; the rating bar lives
	 * in its content view.
	 */
	private static RatingBar openRatePopup(NewsReadActivity read) {
		read.findViewById(R.id.news_tool_btn).performClick();
		read.findViewById(R.id.news_rate_img).performClick();
		return (RatingBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.news_read_ratbar);
	}

	private static void rateAndExpect(NewsReadActivity read, RatingBar bar, float rating, int toast) throws Exception {
		// Without the reset, an equal toast from an earlier rating would end the wait at once.
		ShadowToast.reset();
		// setRating fires the bar's change listener, which starts the post.
		bar.setRating(rating);
		Wait.until(() -> read.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void ratingIsPostedThenTheBarIsReadOnly() throws Exception {
		NewsReadActivity read = ReadArticleTest.openFromList(1);
		RatingBar bar = openRatePopup(read);
		rateAndExpect(read, bar, 3, R.string.rate_sucess);
		long now = SystemClock.uptimeMillis();
		// A down touch at (1, 1) on the already rated bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(read.getString(R.string.rateed), ShadowToast.getTextOfLatestToast());
		assertEquals(3f, bar.getRating(), 0f);
	}

	/** Each rating gets its own task: the next article sends its own value (stars + 1), not the first one's. */
	@Test
	public void nextArticleSendsItsOwnRating() throws Exception {
		NewsReadActivity read = ReadArticleTest.openFromList(1);
		rateAndExpect(read, openRatePopup(read), 2, R.string.rate_sucess);
		read.findViewById(R.id.news_read_next).performClick();
		rateAndExpect(read, openRatePopup(read), 5, R.string.rate_sucess);
		// Reflection reads the private mRateTask and its rate: the second article's 5 stars must
		// give 5 + 1 = 6, while 3 would mean the first task's 2 + 1 was kept.
		Field task = NewsReadActivity.class.getDeclaredField("mRateTask");
		task.setAccessible(true);
		Field rate = NewsReadActivity.RateTask.class.getDeclaredField("rate");
		rate.setAccessible(true);
		assertEquals(6, rate.getInt(task.get(read)));
	}
}
