package com.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Returns null for null, "null" or text that is not a JSON object.
	 */
	public static JSONObject stringToJson(String str) {
		if (str == null || str.equals("null")) {
			return null;
		}
		try {
			return new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static JSONObject str2json(String str) {
		return stringToJson(str);
	}
}
