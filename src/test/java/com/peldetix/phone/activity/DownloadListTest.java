package com.peldetix.phone.activity;

import static com.peldetix.phone.activity.DownloadTaskTest.clickGranted;
import static com.peldetix.phone.activity.DownloadTaskTest.issues;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.widget.FiguresDownView;
import com.peldetix.phone.widget.FiguresMainView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Download list: rows newest first, pause and resume with Range, the running limit, delete after asking. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

	/**
	 * Test-side relay for the issue zips only: passes the request (with its Range) to the server and
	 * hands the answer on in small timed pieces, so a download lasts long enough to be paused.
	 */
	static final class SlowZips extends ProxySelector implements AutoCloseable {
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		/** Answers as a server without Range support: the whole file, with no length (chunked). */
		volatile boolean wholeWithoutLength;
		/** Cuts the next answer to its first half, as a broken archive on the server. */
		volatile boolean halveNext;
		/** While set, answers wait before their headers. */
		volatile boolean holdHeaders;
		private final ProxySelector old = ProxySelector.getDefault();
		private final HttpServer relay;

		SlowZips() throws IOException {
			relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			relay.createContext("/", this::pass);
			relay.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			relay.start();
			ProxySelector.setDefault(this);
		}

		private void pass(HttpExchange ex) throws IOException {
			String range = ex.getRequestHeaders().getFirst("Range");
			requests.add(ex.getRequestURI().getPath() + " " + range);
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			if (range != null && !wholeWithoutLength) {
				c.setRequestProperty("Range", range);
			}
			byte[] body = c.getInputStream().readAllBytes();
			if (halveNext) {
				halveNext = false;
				body = java.util.Arrays.copyOf(body, body.length / 2);
			}
			while (holdHeaders) {
				java.util.concurrent.locks.LockSupport.parkNanos(10000000);
			}
			ex.sendResponseHeaders(c.getResponseCode(), wholeWithoutLength ? 0 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < body.length; i += 256) {
					out.write(body, i, Math.min(256, body.length - i));
					out.flush();
					Thread.sleep(40);
				}
			} catch (IOException | InterruptedException e) {
				// the app closed the connection (pause)
			}
		}

		@Override
		public List<Proxy> select(URI uri) {
			return uri.getPath().endsWith(".zip")
					? Collections.singletonList(new Proxy(Proxy.Type.HTTP, relay.getAddress()))
					: Collections.singletonList(Proxy.NO_PROXY);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		}

		@Override
		public void close() {
			ProxySelector.setDefault(old);
			relay.stop(0);
		}
	}

	@Before
	public void freshStatics() throws Exception {
		DownloadTaskTest.reset();
	}

	/** Taps the download buttons of the first n issues (granted), then the title's download-list button. */
	private static ViewGroup downloadAndOpenList(FiguresReportActivity shelf, int n) {
		List<FiguresMainView> items = issues(shelf.findViewById(R.id.figures_main_scoll));
		for (int i = 0; i < n; i++) {
			clickGranted(items.get(i).findViewById(R.id.paper_item_down));
		}
		shelf.findViewById(R.id.main_title_right_figures).performClick();
		return (ViewGroup) shelf.findViewById(R.id.figures_download_list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean finished(View row) {
		return row.findViewById(R.id.figures_download_finished_layout).getVisibility() == View.VISIBLE;
	}

	private static DownTaskItem task(FiguresReportActivity shelf, String issue) {
		for (DownTaskItem t : new DatabaseService(shelf).getAllDownloadData()) {
			if (t.getNespaperName().equals(issue)) {
				return t;
			}
		}
		return null;
	}

	private static File zip(DownTaskItem t) {
		return new File(t.getCatalog(), t.getFileName());
	}

	@Test
	public void listShowsNewestFirstAndPauseResumesWhereItStopped() throws Exception {
		try (SlowZips slow = new SlowZips()) {
			FiguresReportActivity shelf = DownloadTaskTest.openShelf();
			List<FiguresMainView> items = issues(shelf.findViewById(R.id.figures_main_scoll));
			String first = text(items.get(0), R.id.paper_item_issue);
			String second = text(items.get(1), R.id.paper_item_issue);
			// The list's reset drops the shelf's two downloads. Held before their answers, each
			// drops at once: closing a half-read answer reads its rest on the UI thread, while the
			// other download runs on and may near its end before the list starts.
			slow.holdHeaders = true;
			ViewGroup list = downloadAndOpenList(shelf, 2);
			slow.holdHeaders = false;

			assertEquals(2, list.getChildCount());
			View row = list.getChildAt(0);
			assertEquals(second, text(row, R.id.figures_download_papername));
			assertEquals(first, text(list.getChildAt(1), R.id.figures_download_papername));
			Wait.until(() -> text(row, R.id.figures_download_item_value).endsWith("%"));
			assertEquals("0.0M", text(row, R.id.figures_download_filesize));

			// pause: the partial zip stops growing and the row is saved as paused
			row.findViewById(R.id.figures_download_play).performClick();
			DownTaskItem t = task(shelf, second);
			Wait.until(() -> task(shelf, second).getState() == DownTaskItem.PAUSE);
			long stopped = zip(t).length();
			Thread.sleep(300);
			assertEquals(stopped, zip(t).length());
			assertTrue(stopped > 0);
			assertFalse(finished(row));

			// play: fetched on from the byte where it stopped, then unpacked
			row.findViewById(R.id.figures_download_play).performClick();
			Wait.until(() -> finished(row) && finished(list.getChildAt(1)));
			assertTrue(slow.requests.contains("/paper/" + t.getId() + ".zip bytes=" + stopped + "-"));
			assertTrue(new File(t.getCatalog(), "json/" + t.getId() + ".json").isFile());
			assertFalse(zip(t).exists());
			FileUtils.deleteFile(new File(t.getCatalog()));
			FileUtils.deleteFile(new File(task(shelf, first).getCatalog()));
		}
	}

	@Test
	public void onlyDownNumPlusOneRunAndAResumedTaskWaitsForASlot() throws Exception {
		try (SlowZips slow = new SlowZips()) {
			FiguresReportActivity shelf = DownloadTaskTest.openShelf();
			shelf.getSharedPreferences().edit().putInt("downNum", 0).commit();
			ViewGroup list = downloadAndOpenList(shelf, 2);
			View newest = list.getChildAt(0);
			View older = list.getChildAt(1);
			DownTaskItem a = task(shelf, text(newest, R.id.figures_download_papername));
			DownTaskItem b = task(shelf, text(older, R.id.figures_download_papername));
			Wait.until(() -> zip(a).length() > 0);
			long waiting = zip(b).length();
			Wait.until(() -> zip(a).length() > 2048);
			assertEquals(waiting, zip(b).length());
			assertTrue(ControlScheduler.isDownloadingByID(b.getId()));

			// pausing the running one lets the waiting one start; resumed, it waits for the slot
			newest.findViewById(R.id.figures_download_play).performClick();
			Wait.until(() -> zip(b).length() > waiting);
			newest.findViewById(R.id.figures_download_play).performClick();
			Wait.until(() -> finished(older));
			assertFalse(finished(newest));
			Wait.until(() -> finished(newest));
			FileUtils.deleteFile(new File(a.getCatalog()));
			FileUtils.deleteFile(new File(b.getCatalog()));
		}
	}

	@Test
	public void resumeFromAServerThatSendsTheWholeFileUnsizedStartsOver() throws Exception {
		try (SlowZips slow = new SlowZips()) {
			FiguresReportActivity shelf = DownloadTaskTest.openShelf();
			View row = downloadAndOpenList(shelf, 1).getChildAt(0);
			DownTaskItem t = task(shelf, text(row, R.id.figures_download_papername));
			Wait.until(() -> text(row, R.id.figures_download_item_value).endsWith("%"));
			row.findViewById(R.id.figures_download_play).performClick();
			Wait.until(() -> task(shelf, t.getNespaperName()).getState() == DownTaskItem.PAUSE);

			// the server now ignores the Range and sends no length: the partial zip is written anew
			slow.wholeWithoutLength = true;
			row.findViewById(R.id.figures_download_play).performClick();
			Wait.until(() -> finished(row));
			assertTrue(new File(t.getCatalog(), "json/" + t.getId() + ".json").isFile());
			FileUtils.deleteFile(new File(t.getCatalog()));
		}
	}

	@Test
	public void aBrokenZipIsNotAnnouncedAndFreesItsSlot() throws Exception {
		try (SlowZips slow = new SlowZips()) {
			slow.halveNext = true;
			FiguresReportActivity shelf = DownloadTaskTest.openShelf();
			shelf.getSharedPreferences().edit().putInt("downNum", 0).commit();
			List<FiguresMainView> items = issues(shelf.findViewById(R.id.figures_main_scoll));
			String broken = text(items.get(0), R.id.paper_item_issue);
			String next = text(items.get(1), R.id.paper_item_issue);
			clickGranted(items.get(0).findViewById(R.id.paper_item_down));
			clickGranted(items.get(1).findViewById(R.id.paper_item_down));

			// the first zip comes half, fails to unpack, and the waiting issue gets the slot
			Wait.until(() -> (next + "期下载完成").equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(DownTaskItem.FINISHED == task(shelf, broken).getStatus());
			FileUtils.deleteFile(new File(task(shelf, broken).getCatalog()));
			FileUtils.deleteFile(new File(task(shelf, next).getCatalog()));
		}
	}

	@Test
	public void deleteAsksFirstThenRemovesRowFolderAndTask() throws Exception {
		FiguresReportActivity shelf = DownloadTaskTest.openShelf();
		ViewGroup list = downloadAndOpenList(shelf, 1);
		FiguresDownView row = (FiguresDownView) list.getChildAt(0);
		Wait.until(() -> finished(row));
		DownTaskItem t = task(shelf, text(row, R.id.figures_download_papername));

		row.findViewById(R.id.figures_download_finished_delete).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除提示", shadowText(ask));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(new File(t.getCatalog()).isDirectory());
		assertEquals(1, new DatabaseService(shelf).getAllDownloadData().size());

		row.findViewById(R.id.figures_download_finished_delete).performClick();
		int priority = Thread.currentThread().getPriority();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals(priority, Thread.currentThread().getPriority());
		assertEquals(0, new DatabaseService(shelf).getAllDownloadData().size());
		assertFalse(new File(t.getCatalog()).exists());
		assertEquals(0, list.getChildCount());
		assertEquals("暂无下载任务", ShadowToast.getTextOfLatestToast());
		assertFalse(ControlScheduler.isDownloadingByID(t.getId()));

		// back on the shelf, the issue can be downloaded again
		shelf.findViewById(R.id.main_title_right_figures).performClick();
		Wait.until(() -> !issues(shelf.findViewById(R.id.figures_main_scoll)).isEmpty());
		assertEquals(View.VISIBLE, issues(shelf.findViewById(R.id.figures_main_scoll)).get(0)
				.findViewById(R.id.paper_item_down).getVisibility());
	}

	private static String shadowText(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}
}
