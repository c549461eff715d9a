package com.qq.oauth2;

/**
 * Stand-in for the QQ Weibo SDK's TAPI (posting): no network, add answers at once as the service
 * does on success.
 */
public class TAPI {
	private String version;

	public TAPI(String version) {
		this.version = version;
	}

	public String add(OAuthV2 oAuth, String format, String content, String clientIp) {
		long now = System.currentTimeMillis();
		return "{\"errcode\":0,\"msg\":\"ok\",\"ret\":0,\"data\":{\"id\":\"" + now + "\",\"time\":" + now / 1000 + "}}";
	}

	/** Nothing to close: add opens no connection. */
	public void shutdownConnection() {
	}
}
