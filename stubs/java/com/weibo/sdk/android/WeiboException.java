package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's WeiboException: no network, an error reported by the service.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
