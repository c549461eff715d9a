package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's WeiboDialogError: no network, an error of the sign-in page.
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
