/*
 * Reads a year and the list of month strings found under monthData.
 */
package com.peldetix.phone.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YearMonth {
	public String year;
	public List<String> months;

	public YearMonth(JSONObject jsonObject) {
		year = jsonObject.optString("year");
		JSONArray monthDataAry = jsonObject.optJSONArray("monthData");
		months = new ArrayList<String>();
		// An entry that is not a JSON object throws JSONException, which is printed and skipped so
		// the later months are still read.
		for (int i = 0; i < monthDataAry.length(); i++) {
			try {
				JSONObject monthData = monthDataAry.getJSONObject(i);
				String month = monthData.optString("month");
				months.add(month);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
