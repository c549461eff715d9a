package com.qq.oauth2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the QQ sign-in reply ("access_token=...&expires_in=...&openid=...") and the time it was
 * kept in the "qq_oauth2" preferences.
 */
public class QQAccessTokenKeeper {
	private static final String PREFERENCES_NAME = "qq_oauth2";

	public static void keepAccessToken(Context context, String reply) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString("reply", reply);
		editor.putLong("keepTime", System.currentTimeMillis());
		editor.commit();
	}

	/** The kept reply, or null when there is none. */
	public static String readAccessToken(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("reply", null);
	}

	/** True while a kept reply holds a token whose expires_in has not run out. */
	public static boolean isSessionValid(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		OAuthV2 oAuth = new OAuthV2();
		return OAuthV2Client.parseAccessTokenAndOpenId(pref.getString("reply", ""), oAuth)
				&& System.currentTimeMillis() < pref.getLong("keepTime", 0) + oAuth.expiresIn * 1000;
	}
}
