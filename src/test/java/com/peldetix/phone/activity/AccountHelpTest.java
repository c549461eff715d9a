/*
 * Drives HelpActivity and AboutActivity under Robolectric. Screens are checked through the
 * resource ids their backgrounds were created from, not through pixels. HelpActivity receives a
 * "state" extra, and the tests expect 5, 3, 2, 1 and 1 pages for states 1 to 5, with the current
 * page's dot bracketed. The last test needs the local server on port 18765. It checks that a
 * version check finishing after About is destroyed leaves no dialog.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** HelpActivity (the pages of a tab, with numbered dots) and AboutActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountHelpTest {

	/** Starts HelpActivity as a tab's help button does. */
	private static HelpActivity help(int state) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("state", state);
		intent.putExtras(bundle);
		// setup() runs create, start and resume, so the pager and the dot row already exist when
		// the activity is returned.
		return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
	}

	private static String dots(HelpActivity a) {
		ViewGroup flow = (ViewGroup) a.findViewById(R.id.help_circle_flow_indicator_ll);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < flow.getChildCount(); i++) {
			TextView dot = (TextView) flow.getChildAt(i);
			// A dot counts as focused when its background was inflated from
			// page_indicator_focused. On page 3 of 5, for example, the string reads "()()[3]()()".
			boolean focused = shadowOf(dot.getBackground()).getCreatedFromResId() == R.drawable.page_indicator_focused;
			s.append(focused ? "[" + dot.getText() + "]" : "(" + dot.getText() + ")");
		}
		return s.toString();
	}

	private static int picture(ViewPager pager) {
		// Reads the pager's first child view, which is the first page right after setup, and
		// returns the drawable id its image was built from.
		return shadowOf(pager.getChildAt(0).findViewById(R.id.help_item_img).getBackground()).getCreatedFromResId();
	}

	@Test
	public void helpShowsTheTabsPagesWithDotsAndCloses() {
		HelpActivity a = help(1);
		ViewPager pager = (ViewPager) a.findViewById(R.id.help_view_pages);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(R.drawable.help_news1, picture(pager));
		assertEquals("[1]()()()()", dots(a));
		pager.setCurrentItem(2);
		assertEquals("()()[3]()()", dots(a));
		// Each page carries its own close button. Tapping the one on the first page must finish
		// the activity.
		pager.getChildAt(0).findViewById(R.id.help_item_close).performClick();
		assertTrue(a.isFinishing());

		a = help(2);
		// The back key must finish the activity too. A different state is used to show this does
		// not depend on the page set.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	/** Each tab's state has its own pages; a single page shows no dots. */
	@Test
	public void eachStateHasItsPages() {
		int[] counts = { 5, 3, 2, 1, 1 };
		int[] first = { R.drawable.help_news1, R.drawable.help_newspaper1, R.drawable.help_atlas1, R.drawable.help_vote,
				R.drawable.help_collect };
		String[] dots = { "[1]()()()()", "[1]()()", "[1]()", "", "" };
		for (int s = 1; s <= 5; s++) {
			HelpActivity a = help(s);
			ViewPager pager = (ViewPager) a.findViewById(R.id.help_view_pages);
			assertEquals(counts[s - 1], pager.getAdapter().getCount());
			assertEquals(first[s - 1], picture(pager));
			assertEquals(dots[s - 1], dots(a));
		}
	}

	@Test
	public void aboutShowsAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(R.drawable.main_title_bg,
				shadowOf(a.findViewById(R.id.about_title_rl).getBackground()).getCreatedFromResId());
		a.findViewById(R.id.about_back_img).performClick();
		assertTrue(a.isFinishing());

		a = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	/** Closing About while the menu's version check still runs shows no dialog on the closed screen. */
	@Test
	public void aboutClosedDuringVersionCheckShowsNoDialog() throws Exception {
		Wait.forServer();
		ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
		AboutActivity a = controller.get();
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionName = "0.9";
		PeldetixData.setNetState(true);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_check));
		// Destroys the screen right after the check starts, before its result can come back.
		controller.pause().stop().destroy();
		CountDownLatch checked = new CountDownLatch(1);
		// Waits until work queued earlier on AsyncTask's serial executor has run. Idling the main
		// looper then delivers any result that work posted, before the test looks for a dialog.
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		checked.await();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
