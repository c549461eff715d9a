package com.peldetix.phone.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.logic.NetConstants;
import com.qq.oauth2.QQAccessTokenKeeper;

/**
 * QQ微博登录页. The sign-in page ends by going to oauthCallback with the token reply
 * ("access_token=...&expires_in=...&openid=...") in the fragment or the query; the reply is kept
 * with QQAccessTokenKeeper and the page closes with RESULT_OK.
 */
public class QQShareWebActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return checkCallback(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (checkCallback(url)) {
					view.stopLoading();
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(Uri.parse(NetConstants.oauthCallback).buildUpon().path("oauth2/authorize").clearQuery().fragment(null)
				.appendQueryParameter("client_id", NetConstants.QQappKey)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("redirect_uri", NetConstants.oauthCallback).build().toString());
	}

	/**
	 * Returns true when url is the redirect to oauthCallback, after keeping its token reply.
	 */
	private boolean checkCallback(String url) {
		if (!url.split("[?#]")[0].equals(NetConstants.oauthCallback.split("[?#]")[0])) {
			return false;
		}
		if (!isFinishing()) {
			Uri uri = Uri.parse(url);
			QQAccessTokenKeeper.keepAccessToken(this, uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery());
			setResult(RESULT_OK);
			close();
		}
		return true;
	}

	private void close() {
		finish();
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
		}
		return false;
	}

	@Override
	public void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
