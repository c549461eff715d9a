/*
 * A WebView that shows articles of the paper held in PeldetixData. Each load updates the parent's
 * title and hides the view. It builds the URL from a base directory plus the article path, and
 * MyWebChromeClient shows the view again when progress reaches 100. A remote URL is first checked
 * on App.poolExecutor. The result comes back to the main thread through the handler, and any
 * status other than 200 swaps in a bundled error image. The navigation methods load the paper's
 * next or previous article or plate and report whether more exist in that direction. The parent is
 * optional; without it, title updates are skipped.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.activity.FiguresReadActivity;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.task.App;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;

/**
 * Shows one article of the paper held in PeldetixData. The navigation methods move that paper's
 * position and reload.
 */
public class FiguresWebView extends WebView implements
		GestureDetector.OnGestureListener {

	private FiguresReadActivity parent;

	/**
	 * Bound to the main looper, so the pool thread can hand WebView calls back to the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void setParent(FiguresReadActivity p) {
		parent = p;
	}

	public void initTitle() {
		if (parent != null)
			parent.updateTitle(getPaper().getCurrentArticle().title);
	}

	private void updateTitle(FiguresPaper.ArticleData data) {
		if (parent != null)
			parent.updateTitle(data.title);
	}

	public FiguresWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FiguresWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWebView();
	}

	/**
	 * This constructor sets both clients and loads the current article, but it applies none of the
	 * settings from initWebView.
	 */
	public FiguresWebView(Context context) {
		super(context);

		setWebViewClient(new FiguresClient());
		setWebChromeClient(new MyWebChromeClient());

		loadWebUrl(getPaper().getCurrentArticle());
	}

	private void loadWebUrl(FiguresPaper.ArticleData data) {
		updateTitle(data);

		// The view stays GONE until MyWebChromeClient sees progress reach 100.
		setVisibility(View.GONE);

		final String url = getBaseUrl() + data.article;

		// remote articles are checked for reachability; an error image is shown otherwise. The
		// WebView itself is driven on the UI thread.
		App.poolExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// Priority 2 is below Thread.NORM_PRIORITY (5), so the reachability check yields
				// to other work.
				Thread.currentThread().setPriority(2);
				if (url != null) {
					if (url.startsWith("file")) {
						postLoadUrl(url);
					} else {
						// getRespStatus returns -1 on any failure. A 404, a timeout or an unknown
						// host all lead to error.png.
						if (getRespStatus(url) == HttpURLConnection.HTTP_OK) {
							postLoadUrl(url);
						} else {
							postLoadUrl("file:///android_asset/error.png");
						}
					}
				}
			}
		});

		// The URL is also loaded right away on the calling thread. The load posted by the
		// background check follows once that check finishes.
		loadUrl(url);
	}

	private void postLoadUrl(final String url) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				loadUrl(url);
			}
		});
	}

	private void initWebView() {
		setWebViewClient(new FiguresClient());
		setWebChromeClient(new MyWebChromeClient());

		WebSettings webSettings = getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Starts the page at 100 percent scale.
		setInitialScale(100);
		setDrawingCacheEnabled(true);

		requestFocus();
		setHorizontalScrollBarEnabled(false);// 滚动条占位问题

		loadWebUrl(getPaper().getCurrentArticle());
	}

	/**
	 * Maps screen density to a default zoom: 120 dpi gives CLOSE, 160 gives MEDIUM and 240 gives
	 * FAR. Any other density, for example 320, keeps MEDIUM.
	 */
	public void densityVerity() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenDensity = metrics.densityDpi;
		WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
		switch (screenDensity) {
		case DisplayMetrics.DENSITY_LOW:// 120
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:// 240
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		}
		WebSettings webSettings = getSettings();
		webSettings.setDefaultZoom(zoomDensity);
	}

	private FiguresPaper getPaper() {
		return PeldetixData.getPaper();
	}

	private String getBaseUrl() {
		return PeldetixData.isExistByDown() ? "file://" + BaseActivity.DOWNLOAD_ROOT_CATALOG + getPaper().id + "/html/s/" : PeldetixData.getPaper().articleDir;
	}

	/**
	 * Loads the article that getNextArticel returns, then returns hasNextArticle, which a caller
	 * can use to enable or disable further forward moves.
	 */
	public boolean nextArticle() {
		loadWebUrl(getPaper().getNextArticel());
		return getPaper().hasNextArticle();
	}

	public boolean backArticle() {
		loadWebUrl(getPaper().getBackArticle());
		return getPaper().hasBackArticle();
	}

	public boolean nextPlate() {
		// Opens the first article of the plate. A plate with no articles throws
		// IndexOutOfBoundsException here.
		loadWebUrl(getPaper().getNextPlate().articleDatas.get(0));
		return getPaper().hasNextPlate();
	}

	public boolean backPlate() {
		loadWebUrl(getPaper().getBackPlate().articleDatas.get(0));
		return getPaper().hasBackPlate();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private final class MyWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int progress) {
			// The view was hidden when the load began and becomes visible only once the page has
			// fully loaded.
			if (progress == 100) {
				setVisibility(View.VISIBLE);
			}

			super.onProgressChanged(view, progress);
		}
	}

	private final class FiguresClient extends WebViewClient {
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			System.err.println(description);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Returns the HTTP status code of a request to path. Connect and read each have a 5000 ms
	 * timeout. Any exception, or an OutOfMemoryError, is printed and gives -1. The connection is
	 * closed in every case.
	 */
	private int getRespStatus(String path) {
		int code = -1;
		HttpURLConnection httpCon = null;
		try {
			URL url = new URL(path);
			httpCon = (HttpURLConnection) url
					.openConnection();
			httpCon.setConnectTimeout(5000);
			httpCon.setReadTimeout(5000);
			code = httpCon.getResponseCode();
			return code;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (httpCon != null) {
				httpCon.disconnect();
			}
		}
		return code;
	}
}
