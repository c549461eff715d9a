/*
 * Holds a special item's id, title and thumbnail, each read with optString, so a missing key
 * yields an empty string.
 */
package com.peldetix.phone.data;

import java.io.Serializable;

import org.json.JSONObject;

public final class SpecialData implements Serializable {

	private static final long serialVersionUID = 1L;
	public String title;
	public String id;
	public String thumbnail;

	public SpecialData(JSONObject jsonObject) {
		id = jsonObject.optString("id");
		title = jsonObject.optString("title");
		thumbnail= jsonObject.optString("thumbnail");
	}
}
