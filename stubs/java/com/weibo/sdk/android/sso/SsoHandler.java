package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo SDK's SsoHandler: no network and no sign-in app, authorize answers
 * later on the main looper with a made-up token valid for one day.
 */
public class SsoHandler {
	private Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.weibo = weibo;
	}

	public void authorize(final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				values.putString("access_token", weibo.appKey + "." + System.currentTimeMillis());
				values.putString("expires_in", "86400");
				listener.onComplete(values);
			}
		});
	}

	/** authorize starts no activity, so no result comes back here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
