package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener: no network, the callbacks of a sign-in.
 * onComplete gets "access_token" and "expires_in" (seconds) as strings.
 */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
