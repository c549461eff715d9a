package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

/**
 * Stand-in for the Sina Weibo SDK's StatusesAPI: no network, update answers on a background
 * thread, as the real call does, with the posted status as JSON.
 */
public class StatusesAPI {
	private Oauth2AccessToken accessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void update(final String content, String lat, String lon, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				listener.onComplete("{\"id\":" + now + ",\"created_at\":" + now / 1000 + ",\"text\":"
						+ JSONObject.quote(content) + "}");
			}
		}.start();
	}
}
