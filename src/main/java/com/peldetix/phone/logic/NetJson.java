/*
 * Each public method names an endpoint, an HTTP method and its name/value pairs, and passes them
 * to request. request adds the parameters, executes the call, and parses the body into a
 * JSONObject. A failed network call is logged and becomes null. A body that is not valid JSON
 * instead throws JSONException to the caller, so callers must handle both outcomes.
 */
package com.peldetix.phone.logic;

import com.utils.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking calls to the content server; run them off the UI thread. Each returns the whole reply
 * ({"root":{...}}), or null when the request fails.
 */
public class NetJson {

	/**
	 * Takes a complete URL and adds no parameters.
	 */
	public static JSONObject getJson(String url) throws JSONException {
		return request(url, RestClient.RequestMethod.GET);
	}

	public static JSONObject getMoreJson(String url, String firstKind, String secondKind,
			String page, String childItem) throws JSONException {
		return request(url, RestClient.RequestMethod.GET, "firstKind", firstKind, "secondKind",
				secondKind, "page", page, "childItem", childItem);
	}

	public static JSONObject SearchPeldetix(String keyword) throws JSONException {
		return request(NetConstants.SEARCHURL, RestClient.RequestMethod.GET, "keyword", keyword);
	}

	public static JSONObject getSpecialJson(String specialId) throws JSONException {
		return request(NetConstants.SPECIALNEWSURL, RestClient.RequestMethod.GET, "specialId", specialId);
	}

	public static JSONObject getCommentJson(String newsId) throws JSONException {
		return request(NetConstants.COMMENTURL, RestClient.RequestMethod.GET, "newsId", newsId);
	}

	public static JSONObject CommentNews(String userId, String newsId, String comment)
			throws JSONException {
		return request(NetConstants.COMMENTADDURL, RestClient.RequestMethod.POST, "userId", userId,
				"newsId", newsId, "comment", comment);
	}

	public static JSONObject SubmitMessagePeldetix(String userId, String message) throws JSONException {
		return request(NetConstants.MESSAGEURL, RestClient.RequestMethod.POST, "userId", userId,
				"message", message);
	}

	public static JSONObject LoginPeldetix(String name, String password) throws JSONException {
		return request(NetConstants.LOGINURL, RestClient.RequestMethod.POST, "name", name,
				"password", password);
	}

	public static JSONObject RegistPeldetix(String name, String penName, String password,
			String confirmPassword, String email) throws JSONException {
		return request(NetConstants.REGISTURL, RestClient.RequestMethod.POST, "name", name,
				"penName", penName, "password", password, "confirmPassword", confirmPassword,
				"email", email);
	}

	public static JSONObject authPeldetix(String userId) throws JSONException {
		return request(NetConstants.AUTHURL, RestClient.RequestMethod.GET, "userId", userId);
	}

	/** optionIds: 逗号分隔的选项id，如 "1,3" */
	public static JSONObject votePeldetix(String voteId, String optionIds) throws JSONException {
		return request(NetConstants.VOTESUBMITURL, RestClient.RequestMethod.POST, "voteId", voteId,
				"optionIds", optionIds);
	}

	/**
	 * params alternate name and value. Parameters are URL-encoded as UTF-8 by RestClient.
	 */
	private static JSONObject request(String url, RestClient.RequestMethod method, String... params)
			throws JSONException {
		// A new client is created per call, so this class shares no state between calls made on
		// different threads.
		RestClient client = new RestClient(url);
		// Pairs are read two at a time: ("keyword", "x") gives one AddParam. An odd count makes
		// params[i + 1] run past the end and throw ArrayIndexOutOfBoundsException before anything
		// is sent.
		for (int i = 0; i < params.length; i += 2) {
			client.AddParam(params[i], params[i + 1]);
		}
		try {
			// Any exception from the call, including network errors, ends here with null, and the
			// response is never read.
			client.Execute(method);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String response = client.getResponse();
		// An empty body is not valid JSON, so new JSONObject("") throws JSONException rather than
		// returning null.
		return response == null ? null : new JSONObject(response);
	}
}
