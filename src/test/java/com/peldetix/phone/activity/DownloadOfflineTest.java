package com.peldetix.phone.activity;

import static com.peldetix.phone.activity.DownloadTaskTest.clickGranted;
import static com.peldetix.phone.activity.DownloadTaskTest.issues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.widget.FiguresMainView;
import com.peldetix.phone.widget.HotspotImageView;
import com.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Read offline: a finished row's read button opens the unpacked issue, pages and articles from its files. */
@RunWith(RobolectricTestRunner.class)
public class DownloadOfflineTest {

	/**
	 * Every test starts from DownloadTaskTest.reset(), the same starting point the other download
	 * tests use.
	 */
	@Before
	public void freshStatics() throws Exception {
		DownloadTaskTest.reset();
	}

	@Test
	public void finishedRowReadsTheUnpackedIssueWithoutNetwork() throws Exception {
		FiguresReportActivity shelf = DownloadTaskTest.openShelf();
		FiguresMainView item = issues(shelf.findViewById(R.id.figures_main_scoll)).get(0);
		String issue = ((TextView) item.findViewById(R.id.paper_item_issue)).getText().toString();
		clickGranted(item.findViewById(R.id.paper_item_down));
		// The completion toast is the issue name followed by the suffix in the assertion; seeing
		// it means the download has finished and been announced.
		Wait.until(() -> (issue + "期下载完成").equals(ShadowToast.getTextOfLatestToast()));
		// Only one issue was started, so the first task is that issue.
		DownTaskItem task = new DatabaseService(shelf).getAllDownloadData().get(0);
		// a mark in the unpacked issue, so what the reader shows can only come from the files
		File json = new File(task.getCatalog(), "json/" + task.getId() + ".json");
		String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		Files.write(json.toPath(), text.replace("第1版 要闻", "本地第1版").getBytes(StandardCharsets.UTF_8));

		shelf.findViewById(R.id.main_title_right_figures).performClick();
		View row = ((ViewGroup) shelf.findViewById(R.id.figures_download_list)).getChildAt(0);
		// With a null active network the app sees no connection from here on.
		shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row.findViewById(R.id.figures_download_finished_read).performClick();
		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals(FiguresVreadActivity.class.getName(), read.getComponent().getClassName());

		FiguresVreadActivity reader = Robolectric.buildActivity(FiguresVreadActivity.class, read).setup().get();
		TextView plate = (TextView) reader.findViewById(R.id.figures_plate_name);
		// Only the edited JSON holds this plate name, so waiting for it proves the reader used the
		// local file.
		Wait.until(() -> "本地第1版".equals(plate.getText().toString()));
		HotspotImageView page = (HotspotImageView) ((ViewGroup) reader.findViewById(R.id.read_viewflipper)).getChildAt(0);
		// Shows the page's hotspots; the assert needs at least two children so the click has a
		// target.
		page.showAllHotspot();
		assertTrue(page.getChildCount() > 1);
		page.getChildAt(1).performClick();

		Intent article = shadowOf(reader).getNextStartedActivity();
		FiguresReadActivity articles = Robolectric.buildActivity(FiguresReadActivity.class, article).setup().get();
		String url = shadowOf((android.webkit.WebView) articles.findViewById(R.id.figures_read_web_view)).getLastLoadedUrl();
		// The article page is loaded from the issue folder's html/s directory, not from the
		// network.
		assertTrue(url, url.startsWith("file://" + task.getCatalog() + "/html/s/a1_"));

		// only half an archive in place of the unpacked files: no reader, a toast instead
		FileUtils.deleteFile(new File(task.getCatalog(), "json"));
		// Fetched by the test through java.net, which the shadowed connectivity setting does not
		// affect.
		byte[] zip = new java.net.URL(task.getUrl()).openStream().readAllBytes();
		Files.write(new File(task.getCatalog(), task.getFileName()).toPath(), java.util.Arrays.copyOf(zip, zip.length / 2));
		row.findViewById(R.id.figures_download_finished_read).performClick();
		// No activity starts when the folder holds only a broken archive.
		assertNull(shadowOf(shelf).getNextStartedActivity());
		assertEquals(shelf.getString(R.string.data_load_fail), ShadowToast.getTextOfLatestToast());
		// Removes the issue folder so later tests start without it.
		FileUtils.deleteFile(new File(task.getCatalog()));
	}
}
