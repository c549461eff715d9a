package com.qq.oauth2;

import java.net.URLDecoder;

/**
 * Stand-in for the QQ Weibo SDK's OAuthV2Client: no network, it reads a sign-in reply such as
 * "access_token=...&expires_in=...&openid=...".
 */
public class OAuthV2Client {

	/** Returns false when the reply holds no access_token. */
	public static boolean parseAccessTokenAndOpenId(String reply, OAuthV2 oAuth) {
		for (String pair : reply.split("&")) {
			int i = pair.indexOf('=');
			if (i < 0) {
				continue;
			}
			String key = pair.substring(0, i);
			String value = URLDecoder.decode(pair.substring(i + 1));
			if (key.equals("access_token")) {
				oAuth.accessToken = value;
			} else if (key.equals("expires_in")) {
				oAuth.expiresIn = Long.parseLong(value);
			} else if (key.equals("openid")) {
				oAuth.openid = value;
			}
		}
		return oAuth.accessToken != null && oAuth.accessToken.length() > 0;
	}
}
