/*
 * Copies a news entry's eight fields from a JSON object by key name; each is kept as a string, the
 * date included, and an absent key becomes an empty string.
 */
package com.peldetix.phone.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsData {
	public String id;// 标识符
	public String title;// 标题
	public String source;// 来源
	public String quotation;// 摘要
	public String date;// 日期
	public String thumbnail;// 缩略图
	public String zip;// zip包
	public String article;// 文章代码

	public NewsData(JSONObject json) throws JSONException {
		id = json.optString("id");
		title = json.optString("title");
		source = json.optString("source");
		quotation = json.optString("quotation");
		date = json.optString("date");
		thumbnail = json.optString("thumbnail");
		zip = json.optString("zip");
		article = json.optString("article");
	}
}
