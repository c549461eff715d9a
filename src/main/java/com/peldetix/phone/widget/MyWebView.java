/*
 * Shows either a saved local HTML page or a remote page in a WebView. setData configures the view
 * and calls loadWebUrl. With an id, loadWebUrl loads the collected file from disk. Otherwise a
 * pool thread checks the remote page's HTTP status, and postLoadUrl hands the chosen URL back to
 * the main thread. The two client classes keep the view hidden while a page loads and show it
 * again when it finishes or fails.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.task.App;
import com.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWebView extends WebView {
	private String newsDir ; 
	/**
	 * Static, so all instances share this field, and each setData overwrites it with that view's
	 * settings.
	 */
	private static WebSettings webSettings;
	private String id ;
	private Context mContext ;
	private final Handler handler = new Handler(Looper.getMainLooper());
	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before anything loads, since the clients and settings are installed here just
	 * before loadWebUrl.
	 */
	public void setData(Context context, String idString ,String path, String urlString){
		mContext = context ; 
		id = idString ; 
		newsDir = path ;
		setWebViewClient(new MyCilent());
		setWebChromeClient(new MyWebChromeClient());
		webSettings = getSettings();
		webSettings.setSupportZoom(true); 
		webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginsEnabled(true);
		setInitialScale(100);  //初次展开比例
		setDrawingCacheEnabled(true) ; 
		requestFocus();
		setHorizontalScrollBarEnabled(false);  // 水平
		loadWebUrl(urlString) ;   
	}
	
	
	private void loadWebUrl(String url){
		// A non-empty id means a saved page under COLLECTDIR; if its file is missing the bundled
		// error image is shown.
		if(!Utils.isEmpty(id)){
		    String filePath = BaseActivity.COLLECTDIR+id+"/html/"+id+"_s.html";
	        File file = new File(filePath) ;
	        if(file.exists()){
	        	loadUrl("file:///"+filePath) ;
	        }else{
	        	loadUrl("file:///android_asset/error.png") ;
	        }
		}else{
			// Without a pageDir from the caller, the prefix comes from the cached data JSON's
			// root.pageDir and stays empty if that is absent.
			if(Utils.isEmpty(newsDir)){
				JSONObject result = PeldetixData.getDataJson() ; 
				if(result!=null){
					try {
						JSONObject root = result.getJSONObject("root");
					    newsDir = root.optString("pageDir") ; 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			App.poolExecutor.execute(new Runnable() {
				public void run() {
					// Priority 2 sits below the normal priority of 5, so the check yields to the
					// UI work.
					Thread.currentThread().setPriority(2);
					// A null url loads nothing at all, not even the error image.
					if (url != null) {
						int status = getRespStatus(newsDir+url);
						// Only status 200 loads the page, so -1 from a failed check shows the
						// error image. The WebView then makes its own request for the page.
						if (status == HttpURLConnection.HTTP_OK) {
							postLoadUrl(newsDir+url);
						} else {
							postLoadUrl("file:///android_asset/error.png") ;
						}
					}
				}
			});
		}
	}
	
	/** The WebView is driven on the UI thread; the check above runs on a pool thread. */
	private void postLoadUrl(final String url){
		handler.post(new Runnable() {
			public void run() {
				loadUrl(url);
			}
		});
	}
	
	/**
	 * Has an effect only when called. Low, medium and high densities map to CLOSE, MEDIUM and FAR,
	 * and any other density keeps MEDIUM.
	 */
	public void densityVerity(){
	      int density = getResources().getDisplayMetrics().densityDpi ;
	      WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM ; 
	      switch(density){
	           case DisplayMetrics.DENSITY_LOW:
	        	   zoomDensity = WebSettings.ZoomDensity.CLOSE ;
	        	   break;
	           case DisplayMetrics.DENSITY_MEDIUM:
	        	   zoomDensity = WebSettings.ZoomDensity.MEDIUM ;
	        	   break;
	           case DisplayMetrics.DENSITY_HIGH:
	        	   zoomDensity = WebSettings.ZoomDensity.FAR ;
	      }
          getSettings().setDefaultZoom(zoomDensity) ;
	}
	
	/**
	 * Returns -1 when no response code is obtained. Connect and read each time out after 5 s,
	 * every exception and OutOfMemoryError is swallowed, and the connection is always
	 * disconnected.
	 */
	private int getRespStatus(String url) {
		int state = -1;
		URL mUrl;
		HttpURLConnection connection = null;
		try {
			mUrl = new URL(url);
			connection = (HttpURLConnection) mUrl.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			state = connection.getResponseCode();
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
			if (connection != null) {
				connection.disconnect();
			}
		}
		return state;
	}

	private final class MyCilent extends WebViewClient {

		/**
		 * Every link is loaded in this same view instead of being passed to another app.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			view.loadUrl(url);
			return true;
		}

		public final void onPageStarted(final WebView view,
				final String url, final Bitmap favicon) {
			// The view is hidden while a page loads, except for URLs ending in mp4 or 3gp. It
			// reappears on finish, on error, or at 100 percent progress.
			if (url.endsWith("mp4") || url.endsWith("3gp")) {

			} else {
				setVisibility(View.GONE);
			}
			super.onPageStarted(view, url, favicon);
		}

		public final void onPageFinished(final WebView view,final String url) {
			setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
		}
		
		/**
		 * Super is not called, so only the visibility is restored here.
		 */
		public final void onReceivedError(final WebView view, int errorCode,
				final String description, final String failingUrl) {
			setVisibility(View.VISIBLE);
		}

	}

	private final class MyWebChromeClient extends WebChromeClient {
		public final void onProgressChanged(final WebView view, int progress) {
			if (progress == 100) {
				setVisibility(View.VISIBLE);
			}
			super.onProgressChanged(view, progress);
		}
	}

}
