/*
 * AddParam builds up the parameter string, and Execute then sends it and stores the reply text for
 * getResponse. An instance can be executed again, because each call starts by resetting the
 * response.
 */
package com.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP request: GET sends the parameters as query string, POST as a form body. The reply
 * text is kept only for HTTP 200.
 */
public class RestClient {

	public enum RequestMethod {
		GET, POST
	}

	private String url;
	private StringBuilder params = new StringBuilder();
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		try {
			// Pairs are joined with '&', and each name and value is URL-encoded as UTF-8. For
			// example, name "a b" with value "x" becomes "a+b=x".
			if (params.length() > 0) {
				params.append('&');
			}
			params.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		// Cleared first, so that a non-200 reply or a thrown failure leaves getResponse null
		// rather than returning the previous reply.
		response = null;
		String address = url;
		if (method == RequestMethod.GET && params.length() > 0) {
			// Uses '&' when the URL already has a query. For example, "/list?page=2" plus "id=7"
			// becomes "/list?page=2&id=7".
			address += (url.indexOf('?') < 0 ? "?" : "&") + params;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (method == RequestMethod.POST) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(params.toString().getBytes("UTF-8"));
				} finally {
					Utils.close(out);
				}
			}
			// Any other status leaves the response null, and the body is not read.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				try {
					response = convertStreamToString(in);
				} finally {
					Utils.close(in);
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	/** 读取整个流为UTF-8文本 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies the stream in 4096-byte chunks until read returns -1. All bytes are then decoded
		// at once, so a multi-byte UTF-8 character split across two chunks is still decoded
		// correctly.
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
