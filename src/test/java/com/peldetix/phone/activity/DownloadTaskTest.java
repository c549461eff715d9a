package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.widget.FiguresMainView;
import com.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Download: an issue's download button (behind the subscription check) fetches, unpacks and announces the issue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

	/** The scheduler, its lists and the shelf's flags are JVM-wide statics: each test starts them afresh. */
	@Before
	public void freshStatics() throws Exception {
		reset();
	}

	static void reset() throws Exception {
		ControlScheduler.removeAll();
		Field instance = ControlScheduler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		FiguresReportActivity.hasAuth = false;
		FiguresReportActivity.firstLoadDownView = true;
	}

	/** Opens the e-paper shelf as MainActivity's tab does and waits for its issues. */
	static FiguresReportActivity openShelf() throws Exception {
		Wait.forServer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FiguresReportActivity shelf = Robolectric.buildActivity(FiguresReportActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FiguresReportActivity.class)).setup().get();
		ViewGroup content = (ViewGroup) shelf.findViewById(R.id.figures_main_scoll);
		Wait.until(() -> !issues(content).isEmpty());
		return shelf;
	}

	static List<FiguresMainView> issues(View view) {
		List<FiguresMainView> found = new ArrayList<FiguresMainView>();
		if (view instanceof FiguresMainView) {
			found.add((FiguresMainView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(issues(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** What CheckLoginTask does after a granted check: hasAuth, then the tapped view again. */
	static void clickGranted(View v) {
		FiguresReportActivity.hasAuth = true;
		v.performClick();
	}

	@Test
	public void downloadButtonFetchesUnpacksAndAnnounces() throws Exception {
		FiguresReportActivity shelf = openShelf();
		FiguresMainView item = issues(shelf.findViewById(R.id.figures_main_scoll)).get(0);
		String issue = ((TextView) item.findViewById(R.id.paper_item_issue)).getText().toString();
		View down = item.findViewById(R.id.paper_item_down);
		assertEquals(View.VISIBLE, down.getVisibility());
		clickGranted(down);
		assertEquals(issue + "期已加入下载列表", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, down.getVisibility());
		DownTaskItem task = new DatabaseService(shelf).getAllDownloadData().get(0);
		assertEquals(issue, task.getNespaperName());
		assertEquals(BaseActivity.DOWNLOAD_ROOT_CATALOG + task.getId(), task.getCatalog());
		assertTrue(ControlScheduler.isDownloadingByID(task.getId()));

		// the receiver's toast comes once the zip is fetched, unpacked and deleted
		Wait.until(() -> (issue + "期下载完成").equals(ShadowToast.getTextOfLatestToast()));
		File dir = new File(task.getCatalog());
		assertTrue(new File(dir, "json/" + task.getId() + ".json").isFile());
		assertTrue(new File(dir, "image/page/page_01.jpg").isFile());
		assertTrue(new File(dir, "html/s").list().length > 0);
		assertFalse(new File(dir, task.getFileName()).exists());
		assertEquals(DownTaskItem.FINISHED, new DatabaseService(shelf).getAllDownloadData().get(0).getStatus());

		// the shelf built again keeps the download button hidden
		FiguresReportActivity again = openShelf();
		assertEquals(View.INVISIBLE, issues(again.findViewById(R.id.figures_main_scoll)).get(0)
				.findViewById(R.id.paper_item_down).getVisibility());
		FileUtils.deleteFile(dir);
	}

	/** A granted tap that finds no SD card keeps the download button, so the user can tap again. */
	@Test
	public void downloadWithoutCardKeepsTheButton() throws Exception {
		FiguresReportActivity shelf = openShelf();
		View down = issues(shelf.findViewById(R.id.figures_main_scoll)).get(0).findViewById(R.id.paper_item_down);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		clickGranted(down);
		assertEquals(shelf.getString(R.string.no_sd), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, down.getVisibility());
	}
}
