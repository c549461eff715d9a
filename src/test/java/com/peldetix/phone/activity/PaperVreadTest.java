/*
 * Tests FiguresVreadActivity, the page-by-page reader with hotspots. afterGrantedCheck, shared
 * with the catalog and article reader tests, loads a month's issue list and puts the chosen
 * issue's id, data URL and issue into PeldetixData before returning the reader's intent. page
 * waits until the shown page's picture has loaded, and drag sends a down and an up event to it.
 * The first test turns pages by arrows, drags and the seek bar, then opens an article and the
 * catalog. The second test reads an issue from a download folder, with and without hotspots, then
 * with the issue found nowhere.
 */
package com.peldetix.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.peldetix.phone.Wait;
import com.peldetix.phone.data.FiguresPaperData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.DelayImageView;
import com.peldetix.phone.widget.HotspotImageView;

import com.utils.FileUtils;
import com.utils.RestClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page reader: pages with pictures and hotspots, arrows, drags, seek bar, catalog. */
@RunWith(RobolectricTestRunner.class)
public class PaperVreadTest {

	/**
	 * Chooses an issue of a month as FiguresMainView.jumpToRead does after a granted subscription
	 * check, and returns the intent that opens the given reader. The news tab, which opens first,
	 * has found the network.
	 */
	static Intent afterGrantedCheck(String month, int issue, Class<?> reader) throws Exception {
		Wait.forServer();
		PeldetixData.setNetState(true);
		// The month's URL is FIGURESBASEURL + month + FIGURESBASEURLSUFFIX, and issue indexes its
		// issueData array.
		FiguresPaperData data = new FiguresPaperData(NetJson.getJson(NetConstants.FIGURESBASEURL + month
				+ NetConstants.FIGURESBASEURLSUFFIX).getJSONObject("root").getJSONArray("issueData").getJSONObject(issue));
		PeldetixData.setId(data.id);
		PeldetixData.setData(data.dataUrl);
		PeldetixData.setIssue(data.issue);
		return new Intent(RuntimeEnvironment.getApplication(), reader);
	}

	static HotspotImageView page(FiguresVreadActivity vread) throws Exception {
		ViewFlipper flipper = (ViewFlipper) vread.findViewById(R.id.read_viewflipper);
		HotspotImageView page = (HotspotImageView) flipper.getCurrentView();
		// The shown page must be the flipper's last child.
		assertSame(flipper.getChildAt(flipper.getChildCount() - 1), page);
		// The page's first child is a DelayImageView, and its picture is set later, so the wait
		// holds until it has a drawable.
		Wait.until(() -> ((DelayImageView) page.getChildAt(0)).getImageView().getDrawable() != null);
		return page;
	}

	static void drag(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, with the up 100 ms later at toX, both at y 200. Equal
		// fromX and toX make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static String plate(FiguresVreadActivity vread) {
		return ((TextView) vread.findViewById(R.id.figures_plate_name)).getText().toString();
	}

	@Test
	public void pagesTurnByArrowsDragsAndBarAndHotspotsOpenArticles() throws Exception {
		FiguresVreadActivity vread = Robolectric
				.buildActivity(FiguresVreadActivity.class, afterGrantedCheck("201212", 2, FiguresVreadActivity.class))
				.setup().get();
		Wait.until(() -> plate(vread).equals("第1版 要闻"));
		HotspotImageView first = page(vread);
		// After a tap at x 150, the first page holds its picture plus three hotspot views.
		drag(first, 150, 150);
		assertEquals(1 + 3, first.getChildCount());
		// Child 2 is the second hotspot. Clicking it starts FiguresReadActivity at page 0, article
		// 1, "a1_2.html".
		View hotspot = first.getChildAt(2);
		assertEquals(View.VISIBLE, hotspot.getVisibility());
		hotspot.performClick();
		Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FiguresReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("0 1 a1_2.html", PeldetixData.getPaper().platePosition + " " + PeldetixData.getPaper().articlePosition
				+ " " + PeldetixData.getPaper().getCurrentArticle().article);

		ImageView back = (ImageView) vread.findViewById(R.id.figures_hotspot_back);
		ImageView next = (ImageView) vread.findViewById(R.id.figures_hotspot_next);
		SeekBar bar = (SeekBar) vread.findViewById(R.id.figures_plate_bottom_progress);
		// The bar's progress is zero-based, so page 2 shows progress 1, and back becomes
		// clickable.
		next.performClick();
		assertEquals("第2版 市场 1", plate(vread) + " " + bar.getProgress());
		assertTrue(back.isClickable());
		// Dragging from x 250 to 50 turns forward to page 3, and 50 to 250 turns back to page 2.
		drag(page(vread), 250, 50);
		assertEquals("第3版 数据 2", plate(vread) + " " + bar.getProgress());
		drag(page(vread), 50, 250);
		assertEquals("第2版 市场 1", plate(vread) + " " + bar.getProgress());

		// The bar's listener is called by hand around setProgress, as a user drag of the bar would
		// call it. Releasing at 3 shows page 4.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(3);
		listener.onStopTrackingTouch(bar);
		assertEquals("第4版 观察", plate(vread));
		page(vread);
		// released at the page shown: that page stays in view
		listener.onStartTrackingTouch(bar);
		listener.onStopTrackingTouch(bar);
		page(vread);
		// Page 4 is the last, so the next arrow is not clickable and shows its disable drawable.
		assertFalse(next.isClickable());
		assertEquals(R.drawable.figures_plate_next_disable, shadowOf(next.getDrawable()).getCreatedFromResId());

		// The catalog button starts FiguresCreadActivity and finishes the page reader.
		vread.findViewById(R.id.figures_catalog_btn).performClick();
		Intent catalog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FiguresCreadActivity.class.getName(), catalog.getComponent().getClassName());
		assertTrue(vread.isFinishing());
	}

	/** A downloaded issue is read from its folder, pages and pictures too; an issue found nowhere shows the error picture. */
	@Test
	public void downloadedIssueIsReadFromItsFolderAndAMissingOneShowsTheError() throws Exception {
		afterGrantedCheck("201212", 0, FiguresVreadActivity.class);
		// The issue's folder on the server, under paper/ and its id.
		String dir = NetConstants.BASE + "paper/" + PeldetixData.getId() + "/";
		JSONObject issue = new JSONObject(get(PeldetixData.getData()));
		String id = "paper-local-" + System.nanoTime();
		// A copy of the issue JSON with a unique root id goes into DOWNLOAD_ROOT_CATALOG + id.
		// Next to it go page 1's JSON and page 1's picture, the only files this folder gets.
		issue.getJSONObject("root").put("id", id);
		File local = new File(BaseActivity.DOWNLOAD_ROOT_CATALOG + id);
		write(new File(local, "json/" + id + ".json"), issue.toString().getBytes(StandardCharsets.UTF_8));
		write(new File(local, "json/page/v1.json"), get(dir + "json/page/v1.json").getBytes(StandardCharsets.UTF_8));
		try (InputStream in = new URL(dir + "image/page/page_01.jpg").openStream()) {
			write(new File(local, "image/page/page_01.jpg"), in.readAllBytes());
		}
		PeldetixData.setId(id);
		// The data URL now names a file the server lacks, so page 1 can come only from the folder;
		// isExistByDown confirms it.
		PeldetixData.setData(NetConstants.BASE + "paper/none.json");
		FiguresVreadActivity vread = Robolectric.buildActivity(FiguresVreadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FiguresVreadActivity.class)).setup().get();
		Wait.until(() -> plate(vread).equals("第1版 要闻"));
		assertTrue(PeldetixData.isExistByDown());
		HotspotImageView first = page(vread);
		drag(first, 150, 150);
		assertEquals(1 + 3, first.getChildCount());

		// a page whose JSON has no hotspots shows its picture alone
		JSONObject bare = new JSONObject(get(dir + "json/page/v1.json"));
		// With hotspotData removed, a fresh reader's page keeps only its picture after a tap.
		bare.getJSONObject("root").remove("hotspotData");
		write(new File(local, "json/page/v1.json"), bare.toString().getBytes(StandardCharsets.UTF_8));
		FiguresVreadActivity plain = Robolectric.buildActivity(FiguresVreadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FiguresVreadActivity.class)).setup().get();
		Wait.until(() -> plate(plain).equals("第1版 要闻"));
		drag(page(plain), 150, 150);
		assertEquals(1, page(plain).getChildCount());

		// With the folder deleted and the server file absent, the flipper holds one ImageView with
		// the error drawable, isExistByDown is false and the seek bar is disabled.
		FileUtils.deleteFile(local);
		FiguresVreadActivity missing = Robolectric.buildActivity(FiguresVreadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FiguresVreadActivity.class)).setup().get();
		ViewFlipper flipper = (ViewFlipper) missing.findViewById(R.id.read_viewflipper);
		Wait.until(() -> flipper.getChildCount() == 1);
		assertEquals(R.drawable.error, shadowOf(((ImageView) flipper.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertFalse(PeldetixData.isExistByDown());
		assertFalse(missing.findViewById(R.id.figures_plate_bottom_progress).isEnabled());
	}

	private static String get(String url) throws Exception {
		// Sends a GET through RestClient and returns the response body as a String.
		RestClient client = new RestClient(url);
		client.Execute(RestClient.RequestMethod.GET);
		return client.getResponse();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		// mkdirs creates the missing folders, and Files.write replaces any file already there.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}
}
