package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's Weibo entry point: no network, it only holds the app key and
 * redirect address of the single instance.
 */
public class Weibo {
	private static Weibo instance;
	public String appKey;
	public String redirectUrl;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		instance.appKey = appKey;
		instance.redirectUrl = redirectUrl;
		return instance;
	}
}
