package com.qq.oauth2;

import java.io.Serializable;

/**
 * Stand-in for the QQ Weibo SDK's OAuthV2: no network, the app key and the signed-in user's token.
 */
public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;
	String clientId;
	String accessToken;
	long expiresIn;
	String openid;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
