/*
 * Drives MainActivity under Robolectric and checks the title tool in each tab's module activity:
 * one tap shows all five fan buttons at once, a second tap hides them, and each button opens its
 * own screen. Tabs are switched by clicking the icons in TABS, and each module activity is then
 * fetched from the local activity manager. fan() reads the fan's state as a five-letter string.
 * Between taps, settle() lets the animations end, because a tap made while one is running does not
 * fold the fan. The log-out test seeds a user id in the userApp preferences before the activity
 * starts.
 */
package com.peldetix.phone.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.PeldetixData;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The title tool of every tab: fans out and folds five buttons, each opening its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AccountToolTest {

	/**
	 * Indexed by tab number: index t is the icon clicked for tab t, and that tab's module is
	 * registered as Module(t+1).
	 */
	private static final int[] TABS = { R.id.news_item_iv, R.id.figures_report_item_iv, R.id.atlas_item_iv,
			R.id.vote_item_iv, R.id.collect_item_iv };
	/**
	 * Order matters: the first four buttons line up with the screens array in the first test, and
	 * help_img, the fifth, is checked on its own in every tab.
	 */
	private static final int[] FAN = { R.id.user_img, R.id.message_img, R.id.set_img, R.id.about_img,
			R.id.help_img };

	/** Lets the rotation (300 ms) and the slides run to their end. */
	private static void settle() {
		// idleFor advances the looper clock, so delayed frames and callbacks that fall within the
		// 500 ms run now.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String fan(Activity module) {
		StringBuilder s = new StringBuilder();
		for (int id : FAN) {
			// One letter per FAN button, in order: V when visible and - otherwise, so "VVVVV" is a
			// fully open fan and "-----" a folded one.
			s.append(module.findViewById(id).getVisibility() == View.VISIBLE ? "V" : "-");
		}
		return s.toString();
	}

	private static Intent nextStarted() {
		// Returns and removes the oldest started intent not yet read, or null when no activity was
		// started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static MainActivity main() throws Exception {
		Wait.forServer();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static Activity tab(MainActivity main, int tab) {
		main.findViewById(TABS[tab]).performClick();
		// Tab 0 is looked up as Module1, and tab 2 as Module3.
		return main.getLocalActivityManager().getActivity("Module" + (tab + 1));
	}

	/** Opens the fan, taps one of its buttons and returns the screen that button started. */
	private static Intent tap(Activity module, int button) {
		module.findViewById(R.id.main_title_tool).performClick();
		settle();
		module.findViewById(button).performClick();
		Intent started = nextStarted();
		// The fan folds at the tap itself, before any settling; the started intent is read before
		// this check.
		assertEquals("-----", fan(module));
		settle();
		return started;
	}

	@Test
	public void toolFansOutAndFoldsInEveryTabAndOpensEachScreen() throws Exception {
		MainActivity main = main();
		// Drains any intent started while MainActivity was set up, so later nextStarted reads come
		// only from taps.
		nextStarted();
		for (int t = 0; t < TABS.length; t++) {
			Activity module = tab(main, t);
			View tool = module.findViewById(R.id.main_title_tool);
			assertEquals("-----", fan(module));
			tool.performClick();
			assertEquals("VVVVV", fan(module));
			settle();
			tool.performClick();
			assertEquals("-----", fan(module));
			settle();

			Intent help = tap(module, R.id.help_img);
			assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
			// The help screen receives the 1-based tab number as its state extra: tab 0 sends 1
			// and tab 4 sends 5.
			assertEquals(t + 1, help.getExtras().getInt("state"));
		}
		Activity module = tab(main, 0);
		Class<?>[] screens = { LoginActivity.class, MessageActivity.class, SetActivity.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), tap(module, FAN[i]).getComponent().getClassName());
		}
	}

	@Test
	public void loggedInUserIsAskedToLogOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Written before main() so the activity starts with a logged-in user.
		app.getSharedPreferences("userApp", Context.MODE_PRIVATE).edit().putString("uid", "1001").commit();
		MainActivity main = main();
		Activity news = tab(main, 0);
		ImageView user = (ImageView) news.findViewById(R.id.user_img);
		assertEquals(R.drawable.user_login_icon, shadowOf(user.getDrawable()).getCreatedFromResId());

		// For a logged-in user the button starts no screen and shows a dialog instead, so tap
		// returns null.
		assertEquals(null, tap(news, R.id.user_img));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.logout_message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted, before the log-out results are checked.
		shadowOf(getMainLooper()).idle();
		assertEquals("-1", app.getSharedPreferences("userApp", Context.MODE_PRIVATE).getString("uid", null));
		assertEquals("-1", PeldetixData.getUserId());
		assertEquals(app.getString(R.string.logout_sucess), ShadowToast.getTextOfLatestToast());

		// The icon follows the login state on the next open, and the button now leads to the login.
		news.findViewById(R.id.main_title_tool).performClick();
		assertEquals(R.drawable.user_icon, shadowOf(user.getDrawable()).getCreatedFromResId());
		settle();
		news.findViewById(R.id.user_img).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** The fan folds on a touch no child takes and when the tab stops; a fold before the rotation ends is not counted. */
	@Test
	public void fanFoldsOnStrayTouchAndOnStop() throws Exception {
		Wait.forServer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Activity news = tab(main, 0);
		View tool = news.findViewById(R.id.main_title_tool);
		tool.performClick();
		settle();
		long now = SystemClock.uptimeMillis();
		// A down event handed straight to the activity's onTouchEvent, standing for a touch that
		// no child view consumed.
		news.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertEquals("-----", fan(news));
		settle();

		tool.performClick();
		// This second tap comes before the rotation ends, so it does not fold the fan.
		tool.performClick();
		assertEquals("VVVVV", fan(news));
		settle();
		// Pausing and then stopping the activity folds the open fan without any tap.
		controller.pause().stop();
		assertEquals("-----", fan(news));
	}
}
