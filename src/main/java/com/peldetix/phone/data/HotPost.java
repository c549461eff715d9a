/*
 * Reads a hot spot's x and y coordinates and its article; a missing or non-numeric coordinate
 * makes parseDouble throw NumberFormatException.
 */
package com.peldetix.phone.data;

import org.json.JSONException;
import org.json.JSONObject;

public class HotPost {
	public double x;
	public double y;
	public String article;

	public HotPost(JSONObject json) throws JSONException {
		x = Double.parseDouble(json.optString("x"));
		y = Double.parseDouble(json.optString("y"));
		article = json.optString("article");
	}
}
