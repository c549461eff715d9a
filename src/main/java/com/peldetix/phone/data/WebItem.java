/*
 * Pairs a version string given by the caller with the title and article read from JSON, which are
 * empty strings when those keys are absent.
 */
package com.peldetix.phone.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WebItem {
	public String version;
	public String article;
	public String title;
	
	public WebItem(String versionStr,JSONObject json) throws JSONException {
		this.version = versionStr;
		this.title = json.optString("title");
		this.article= json.optString("article");
	}

}
