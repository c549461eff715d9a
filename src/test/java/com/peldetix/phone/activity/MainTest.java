/*
 * Robolectric tests that drive MainActivity directly rather than through taps on a real screen.
 * The first test calls each tab's click handler and checks that the tab's module activity, found
 * in the LocalActivityManager as "ModuleN", is the only view in the container and that only that
 * tab's icon has the selected background. The second waits for the server, then runs the menu's
 * version check twice: once with the package's own version, expecting a toast, and once with a
 * lowered versionName, expecting a prompt dialog. The third confirms the dialog, then checks that
 * MyService is stopped and that destroying it finishes MainActivity and its first module.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.service.MyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity: the five tabs, and the menu's version check and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class MainTest {

	/**
	 * Returns the drawable resource id that Robolectric recorded when the background was created.
	 * Comparing resource ids avoids comparing drawable instances, which differ on every inflation.
	 */
	private static int backgroundRes(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void tabsPutTheirModuleIntoTheContainer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		FrameLayout container = (FrameLayout) main.findViewById(R.id.containerBody);
		int[] icons = { R.id.news_item_iv, R.id.figures_report_item_iv, R.id.atlas_item_iv, R.id.vote_item_iv,
				R.id.collect_item_iv };
		Class<?>[] modules = { NewsActivity.class, FiguresReportActivity.class, AtlasActivity.class,
				VoteActivity.class, CollectActivity.class };
		// Walking from the last tab to the first makes every click switch to a different module.
		// The final click returns to Module1, which setup already created, so reuse of an existing
		// module is covered as well.
		for (int tab = 4; tab >= 0; tab--) {
			View icon = main.findViewById(icons[tab]);
			switch (tab) {
			case 0: main.ClickListener1(icon); break;
			case 1: main.ClickListener2(icon); break;
			case 2: main.ClickListener3(icon); break;
			case 3: main.ClickListener4(icon); break;
			default: main.ClickListener5(icon); break;
			}
			// Module names are "Module" plus the one-based tab number, so tab index 0 looks up
			// "Module1".
			android.app.Activity module = main.getLocalActivityManager().getActivity("Module" + (tab + 1));
			assertEquals(modules[tab], module.getClass());
			// Exactly one child means the previous module's view was replaced, not stacked under
			// the new one.
			assertEquals(1, container.getChildCount());
			assertSame(module.getWindow().getDecorView(), container.getChildAt(0));
			for (int other = 0; other < 5; other++) {
				assertEquals(other == tab ? R.drawable.table_host_item_selected_bg
						: R.drawable.table_host_item_unselected_bg, backgroundRes(main.findViewById(icons[other])));
			}
		}
	}

	@Test
	public void versionCheckComparesWithTheServersVersion() throws Exception {
		Wait.forServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Marks the network as available through PeldetixData before the check is requested.
		com.peldetix.phone.data.PeldetixData.setNetState(true);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_check));
		// The check answers asynchronously, so the test polls until a toast exists. The package's
		// own version must produce the new_version text.
		Wait.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.new_version), ShadowToast.getTextOfLatestToast());

		// Lowering the installed versionName makes the same check take its other branch and show
		// the dialog titled version_prompt.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "0.9";
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_check));
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.version_prompt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void quitStopsTheServiceWhichFinishesEveryActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// Setup must already have started MyService. This start intent is consumed from the
		// shadow's queue here.
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_quit));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the positive button's handler, and anything it posts, finishes
		// before the stopped service is inspected.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertNotNull(stopped);
		assertEquals(MyService.class.getName(), stopped.getComponent().getClassName());

		// Robolectric does not run a stopped service by itself. Building MyService from the stop
		// intent and destroying it runs its teardown, which the test expects to finish
		// MainActivity and Module1.
		Robolectric.buildService(MyService.class, stopped).create().destroy();
		assertTrue(main.isFinishing());
		assertTrue(main.getLocalActivityManager().getActivity("Module1").isFinishing());
	}
}
