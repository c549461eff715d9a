package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken: no network, a token with the time it
 * expires, valid while it is not empty and not expired.
 */
public class Oauth2AccessToken {
	private String token;
	private long expiresTime;

	/** expiresIn is the lifetime in seconds, counted from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		this.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
