/*
 * Builds a plate record from a JSON object, reading version, page and thumbnail as strings (empty
 * when absent) and keeping the raw articleData array, which is null when absent.
 */
package com.peldetix.phone.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateItem {
	public String version;
	public String page;
	public String thumbnail;
	public JSONArray newsData;
	
	public PlateItem(JSONObject json) throws JSONException {
		this.version = json.optString("version");
		this.page = json.optString("page");
		this.thumbnail = json.optString("thumbnail");
		this.newsData = json.optJSONArray("articleData");
	}
	
	
	public class NewsData {
		
	}

}
