/*
 * Drives SetActivity under Robolectric and reads results from its labels and from the "userApp"
 * preferences. The first test seeds each picture cache folder with one file of known size and
 * clears the folders one by one. It then saves the three choices, and a second SetActivity must
 * show the saved values. The second test opens the paper tab's shelf and checks which reader each
 * read-door choice starts.
 */
package com.peldetix.phone.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.widget.FiguresMainView;
import com.peldetix.phone.widget.FiguresPaperPageRow;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: cache sizes and clearing, read door, continue-download and parallel downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AccountSetTest {

	private static SetActivity open() {
		return Robolectric.buildActivity(SetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SetActivity.class)).setup().get();
	}

	private static String text(SetActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userApp", Context.MODE_PRIVATE);
	}

	/**
	 * Items are picked by position, so 1 is the second entry. The dialog has to close by itself
	 * after the pick.
	 */
	private static void choose(SetActivity a, int button, int item) {
		a.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		assertFalse(dialog.isShowing());
	}

	/** Leaves the given file alone in the cache folder (earlier tests may have cached pictures there). */
	private static File cacheFile(String dir, int size) throws Exception {
		// Removing the old files makes the shown size equal this one file, so 2048 bytes shows as
		// 2.0K.
		new File(dir).mkdirs();
		for (File old : new File(dir).listFiles()) {
			old.delete();
		}
		File file = new File(dir, "c" + size + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file;
	}

	@Test
	public void settingsShowCachesAndSaveChoices() throws Exception {
		File news = cacheFile(BaseActivity.NEWSIMGDIR, 2048);
		File paper = cacheFile(BaseActivity.PAPERIMGDIR, 3072);
		File atlas = cacheFile(BaseActivity.ATLASIMGDIR, 1536);
		SetActivity a = open();
		int[] sizes = { R.id.news_cache_size, R.id.paper_cache_size, R.id.atlas_cache_size };
		int[] clears = { R.id.news_cache_delete_ll, R.id.paper_cache_delete_ll, R.id.atlas_cache_delete_ll };
		File[] files = { news, paper, atlas };
		// Sizes are shown in kilobytes with one decimal: 3072 / 1024 = 3.0K and 1536 / 1024 =
		// 1.5K.
		String[] shown = { "2.0K", "3.0K", "1.5K" };
		for (int i = 0; i < 3; i++) {
			assertEquals("当前缓存：" + shown[i], text(a, sizes[i]));
		}
		for (int i = 0; i < 3; i++) {
			a.findViewById(clears[i]).performClick();
			assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
			// idleFor advances the fake clock, so delayed work posted by the clear runs without
			// any real waiting.
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
			assertFalse(files[i].exists());
			assertEquals("当前缓存：0.0K", text(a, sizes[i]));
		}

		assertEquals("当前设置：版图", text(a, R.id.set_read_door_content));
		// Item 1 of the read-door list is stored as readDoor 1 and labelled 目录, replacing the 版图
		// label shown before.
		choose(a, R.id.read_door_btn, 1);
		assertEquals(1, prefs().getInt("readDoor", 0));
		assertEquals("当前设置：目录", text(a, R.id.set_read_door_content));

		CheckBox box = (CheckBox) a.findViewById(R.id.set_continue_down_check_box);
		assertTrue(box.isChecked());
		a.findViewById(R.id.set_continue_down_relative).performClick();
		assertFalse(box.isChecked());
		assertFalse(prefs().getBoolean("continueDown", true));

		// The label shows the stored downNum plus one. For example, item 1 is stored as 1 and
		// shown as 2.
		assertEquals("当前设置：5", text(a, R.id.set_down_num_text));
		choose(a, R.id.download_settings, 1);
		assertEquals(1, prefs().getInt("downNum", 4));
		assertEquals("当前设置：2", text(a, R.id.set_down_num_text));
		// ControlScheduler keeps a static instance. Resetting it by reflection makes getInstance
		// build a new one, which must pick up the new limit of 2 running downloads.
		Field instance = ControlScheduler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		assertEquals(2, ControlScheduler.getInstance(RuntimeEnvironment.getApplication()).getMaxRuningSize());

		// A fresh screen must read the saved values back, not just hold them in memory.
		SetActivity again = open();
		assertEquals("当前设置：目录", text(again, R.id.set_read_door_content));
		assertFalse(((CheckBox) again.findViewById(R.id.set_continue_down_check_box)).isChecked());
		assertEquals("当前设置：2", text(again, R.id.set_down_num_text));
	}

	/** The paper shelf opens the read door chosen in the settings, once the subscription is granted. */
	@Test
	public void shelfOpensTheChosenReader() throws Exception {
		Wait.forServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.figures_report_item_iv).performClick();
		FiguresReportActivity shelf = (FiguresReportActivity) main.getLocalActivityManager().getActivity("Module2");
		ViewGroup content = (ViewGroup) shelf.findViewById(R.id.figures_main_scoll);
		// Waits until the first row of issues has loaded from the server.
		Wait.until(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof FiguresPaperPageRow);
		// The first issue of the first row is the cover whose read action is tested.
		FiguresMainView issue = (FiguresMainView) ((ViewGroup) content.getChildAt(0).findViewById(R.id.paper_row_ll))
				.getChildAt(0);
		// What the cover tap does after a granted check (the replacement server never grants one).
		Method jumpToRead = FiguresMainView.class.getDeclaredMethod("jumpToRead");
		// jumpToRead is private, so it is called through reflection.
		jumpToRead.setAccessible(true);
		Class<?>[] readers = { FiguresVreadActivity.class, FiguresCreadActivity.class, FiguresVreadActivity.class };
		for (int i = 0; i < readers.length; i++) {
			// i % 2 picks items 0, 1 and 0. The expected readers are therefore Vread, Cread and
			// Vread again, which shows the choice can switch back.
			choose(open(), R.id.set_read_door, i % 2);
			jumpToRead.invoke(issue);
			// getNextStartedActivity also removes the intent it returns, so each pass reads only
			// the reader its own call started.
			assertEquals(readers[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
