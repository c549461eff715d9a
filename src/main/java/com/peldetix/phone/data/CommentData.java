/*
 * Reads a comment's user, text and time from JSON; optString turns any absent key into an empty
 * string.
 */
package com.peldetix.phone.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentData {
	public String user;
	public String comment;
	public String time;

	public CommentData(JSONObject json) throws JSONException {
		user = json.optString("user");
		comment = json.optString("comment");
		time = json.optString("time");
	}
}
