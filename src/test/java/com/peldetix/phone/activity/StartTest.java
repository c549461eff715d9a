/*
 * Checks start-up from the launcher intent: LoadingActivity shows its splash background, finishes
 * after starting the next activity, and MainActivity built from that intent fills the news list in
 * its "Module1" tab. The test waits for the server first, prints the splash and article rows, and
 * expects four articles plus two extra rows.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.NewsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Start: the launcher intent opens the splash, which after 3 s opens MainActivity; the news tab then
 * shows the info list from the replacement server. Run alone, it prints what the first screens show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class StartTest {

	@Test
	public void launcherOpensMainWithInfoList() throws Exception {
		// The server must be up before the news list requests it.
		Wait.forServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.peldetix.phone.activity", LoadingActivity.class.getName());
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
		assertNotNull(loading.findViewById(R.id.loading_img).getBackground());
		System.out.println("启动画面: " + loading.findViewById(R.id.loading_img).getBackground());

		// Robolectric records the started intent without launching it; it is read once the splash
		// has finished.
		Wait.until(() -> loading.isFinishing());
		Intent started = shadowOf(loading).getNextStartedActivity();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		NewsActivity news = (NewsActivity) main.getLocalActivityManager().getActivity("Module1");
		ListView list = (ListView) news.findViewById(R.id.main_lv);
		// More than 2 rows means articles arrived, since the adapter holds two rows besides them.
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		System.out.println("资讯:");
		// Rows 0 and count - 1 are skipped; only the middle rows are read as NewsData.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			NewsData item = (NewsData) list.getAdapter().getItem(i);
			System.out.println("  " + item.title + " (" + item.source + " " + item.date + ")");
		}
		// 4 articles plus the 2 extra rows.
		assertEquals(4 + 2, list.getAdapter().getCount());
	}
}
