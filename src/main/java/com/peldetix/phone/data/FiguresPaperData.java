/*
 * Holds one issue's id, issue, cover, zip and data entries read from JSON, with plain getters and
 * setters that do no checking; optString turns any absent key into an empty string.
 */
package com.peldetix.phone.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FiguresPaperData{
	public String id ;
	public String issue ;
	public String cover ;
	public String zip ;
	public String dataUrl ;
	
	public FiguresPaperData(JSONObject jsonObject) throws JSONException {
		this.id = jsonObject.optString("id");
		this.issue = jsonObject.optString("issue");
		this.cover = jsonObject.optString("cover");
		this.zip = jsonObject.optString("zip");
		// The data URL is read from the key "data", not "dataUrl".
		this.dataUrl = jsonObject.optString("data");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getDataUrl() {
		return dataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.dataUrl = dataUrl;
	}
	
	
}
