/*
 * Drives NewsReadActivity's collect icon under Robolectric and checks each outcome in three
 * places: the toast and icon, the collect_task rows read through DatabaseService, and the article
 * files under BaseActivity.COLLECTDIR. The helpers build those file paths and read database state
 * afresh on each call. Downloading and unpacking finish after the click returns, so tests poll
 * with Wait.until. External storage must be set to mounted before a click.
 * DownloadListTest.SlowZips changes how the archive is served and is closed by try-with-resources.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import com.peldetix.phone.ShadowSdkSandboxActivityAuthority;
import com.peldetix.phone.Wait;
import com.peldetix.phone.data.CollectItem;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.App;
import com.peldetix.phone.task.TaskUtils;
import com.peldetix.phone.widget.MyWebView;
import com.utils.FileUtils;

import java.io.File;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Collect: the reader's collect icon, the Collect tab and the offline copy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class ReadCollectTest {

	/**
	 * Where an unpacked collect leaves its article page: id "12" gives COLLECTDIR +
	 * "12/html/12_s.html". The tests treat this file's existence as "downloaded and unpacked".
	 */
	private static File page(String id) {
		return new File(BaseActivity.COLLECTDIR + id + "/html/" + id + "_s.html");
	}

	/**
	 * A new DatabaseService per call, so each poll or assert sees the current rows; true when
	 * collect_task holds this id.
	 */
	private static boolean collected(NewsReadActivity a, String id) {
		return new DatabaseService(a).isExitByID(id, "collect_task");
	}

	/**
	 * Status of the first row from getAllCollectedData; each caller has collected a single
	 * article, so that row is its own. The tests expect 1 once unpacked and 0 after a broken
	 * archive.
	 */
	private static int status(NewsReadActivity a) {
		return new DatabaseService(a).getAllCollectedData().get(0).status;
	}

	/**
	 * The archive's name while downloading, as TaskUtils derives it from the zip URL, inside the
	 * article's collect folder; the resume test pre-fills this file.
	 */
	private static File zip(NewsData item) {
		return new File(BaseActivity.COLLECTDIR + item.id, TaskUtils.getDownloadingFileName(item.zip));
	}

	@Test
	public void collectShowsInTabOpensOfflineAndUncollects() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NewsReadActivity read = ReadArticleTest.openFromList(1);
		NewsData item = PeldetixData.getNewsReadList().get(0);
		// Toast, icon and database row are checked right after the click; only the page file is
		// waited for.
		read.findViewById(R.id.news_read_collect).performClick();
		assertEquals(read.getString(R.string.collect_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.collected, ReadArticleTest.shown(read, R.id.news_read_collect));
		assertTrue(collected(read, item.id));
		Wait.until(() -> page(item.id).exists());

		// A new MainActivity; clicking collect_item_iv shows the "Module5" tab, whose list should
		// hold just the article collected above.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.collect_item_iv).performClick();
		CollectActivity tab = (CollectActivity) main.getLocalActivityManager().getActivity("Module5");
		ListView list = (ListView) tab.findViewById(R.id.collect_lv);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(item.title, ((CollectItem) list.getAdapter().getItem(0)).title);
		list.performItemClick(null, 0, 0);
		// Robolectric records the started intent instead of launching it, so the reader is built
		// from that intent.
		NewsReadActivity offline = Robolectric.buildActivity(NewsReadActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// "1 / 1" is position over count: the offline reader pages through the collected articles
		// only.
		assertEquals("1 / 1", ReadArticleTest.text(offline, R.id.news_read_center_title));
		MyWebView web = (MyWebView) offline.findViewById(R.id.read_webview);
		assertEquals("file:///" + page(item.id), shadowOf(web).getLastLoadedUrl());

		// A second click in the offline reader uncollects: toast, row removed and the whole
		// article folder deleted.
		offline.findViewById(R.id.news_read_collect).performClick();
		assertEquals(read.getString(R.string.collect_out_message), ShadowToast.getTextOfLatestToast());
		assertFalse(collected(offline, item.id));
		assertFalse(new File(BaseActivity.COLLECTDIR + item.id).exists());
	}

	@Test
	public void collectFromAServerThatSendsTheWholeFileUnsizedStartsOver() throws Exception {
		try (DownloadListTest.SlowZips slow = new DownloadListTest.SlowZips()) {
			// With this flag the server answers the resumed request with the whole archive and no
			// length, so the half on disk must be dropped, not appended to.
			slow.wholeWithoutLength = true;
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			NewsReadActivity read = ReadArticleTest.openFromList(3);
			NewsData item = PeldetixData.getNewsReadList().get(2);
			// half of the archive is on disk from an earlier try
			byte[] whole = new URL(item.zip).openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes();
			zip(item).getParentFile().mkdirs();
			// Arrays.copyOf keeps length / 2 bytes, e.g. 1001 bytes leave 500.
			Files.write(zip(item).toPath(), Arrays.copyOf(whole, whole.length / 2));
			read.findViewById(R.id.news_read_collect).performClick();
			// Both must hold: status 1 marks the collect finished and the page shows the archive
			// was unpacked.
			Wait.until(() -> status(read) == 1 && page(item.id).exists());
			FileUtils.deleteFile(new File(BaseActivity.COLLECTDIR + item.id));
		}
	}

	@Test
	public void aBrokenArchiveLeavesTheCollectUnfinished() throws Exception {
		try (DownloadListTest.SlowZips slow = new DownloadListTest.SlowZips()) {
			// halveNext cuts the next archive response short, so the download cannot be unpacked.
			slow.halveNext = true;
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			NewsReadActivity read = ReadArticleTest.openFromList(4);
			NewsData item = PeldetixData.getNewsReadList().get(3);
			read.findViewById(R.id.news_read_collect).performClick();
			// Waits until something was written and no pool thread is still running, so the status
			// read next is final, not mid-task.
			Wait.until(() -> zip(item).length() > 0 && ((ThreadPoolExecutor) App.poolExecutor).getActiveCount() == 0);
			assertEquals(0, status(read));
			FileUtils.deleteFile(new File(BaseActivity.COLLECTDIR + item.id));
		}
	}

	@Test
	public void noCardRefusedAndCollectAgainAfterUncollect() throws Exception {
		NewsReadActivity read = ReadArticleTest.openFromList(2);
		String id = PeldetixData.getNewsReadList().get(1).id;
		// Removed storage: the click toasts no_sd and adds no row.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		read.findViewById(R.id.news_read_collect).performClick();
		assertEquals(read.getString(R.string.no_sd), ShadowToast.getTextOfLatestToast());
		assertFalse(collected(read, id));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		read.findViewById(R.id.news_read_collect).performClick();
		Wait.until(() -> page(id).exists());
		read.findViewById(R.id.news_read_collect).performClick();
		// Checked without waiting, so the uncollect removes the files before the click returns.
		assertFalse(page(id).exists());
		// Collecting again after an uncollect must work the same as the first time.
		read.findViewById(R.id.news_read_collect).performClick();
		Wait.until(() -> page(id).exists());
		assertTrue(collected(read, id));
	}
}
