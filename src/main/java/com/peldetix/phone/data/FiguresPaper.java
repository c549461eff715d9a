/*
 * Parses an issue of a figures paper from JSON into pages, each with its articles, and keeps a
 * two-level cursor: platePosition picks the page and articlePosition the article on it. While each
 * PageData is built, it also appends its articles to the paper's flat articleDatas, so that list
 * holds every article in page order. Next and back moves stop at the ends and return the current
 * item again, and moving to another page starts at its first article. The count and directory
 * fields are kept as raw strings and are not checked against the list sizes.
 */
package com.peldetix.phone.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiguresPaper implements Serializable {

	private static final long serialVersionUID = 5846891479388818661L;
	public String id;
	public String issue;
	public String pageNumber;
	public String pageDir;
	public String thumbnailDir;
	public String articleNumber;
	public String articleDir;
	public List<PageData> pageDatas;
	public List<ArticleData> articleDatas;
	public int platePosition;
	public int articlePosition;

	public FiguresPaper(JSONObject root) {
		try {
			// Both lists must exist before any page is parsed, because each PageData appends to
			// articleDatas during its own construction.
			pageDatas = new ArrayList<PageData>();
			articleDatas = new ArrayList<ArticleData>();
			id = root.optString("id");
			issue = root.optString("issue");
			pageNumber = root.optString("pageNumber");
			pageDir = root.optString("pageDir");
			thumbnailDir = root.optString("thumbnailDir");
			articleNumber = root.optString("articleNumber");
			articleDir = root.optString("articleDir");

			// A missing pageData array throws on length; the catch then keeps whatever pages were
			// read, which here is none.
			JSONArray pageArray = root.optJSONArray("pageData");
			for (int i = 0; i < pageArray.length(); i++) {
				JSONObject jsonObject = pageArray.getJSONObject(i);
				PageData pageData = new PageData(jsonObject);
				pageDatas.add(pageData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PageData getNextPlate() {
		if (platePosition < pageDatas.size() - 1) {
			platePosition++;
			articlePosition = 0;
		}
		return pageDatas.get(platePosition);
	}

	public ArticleData getNextArticel() {
		List<ArticleData> articleDatas = pageDatas.get(platePosition).articleDatas;
		// Past the last article of a page the cursor moves to the next page's first article; on
		// the last page's last article it stays where it is.
		if (articlePosition < articleDatas.size() - 1) {
			articlePosition++;
		} else if (hasNextPlate()) {
			articlePosition = 0;
			platePosition++;
		}
		return pageDatas.get(platePosition).articleDatas.get(articlePosition);
	}

	public PageData getBackPlate() {
		if (platePosition > 0) {
			platePosition--;
			articlePosition = 0;
		}
		return pageDatas.get(platePosition);
	}

	public ArticleData getBackArticle() {
		// Going back from a page's first article moves to the previous page's first article; for
		// example, (2,0) becomes (1,0).
		if (articlePosition > 0) {
			articlePosition--;
		} else if (hasBackPlate()) {
			articlePosition = 0;
			platePosition--;
		}
		return pageDatas.get(platePosition).articleDatas.get(articlePosition);
	}

	public boolean hasNextPlate() {
		return platePosition < pageDatas.size() - 1;
	}

	public boolean hasBackPlate() {
		return platePosition != 0;
	}

	public boolean hasBackArticle() {
		// Unlike hasBackPlate, this also counts earlier articles on the current page.
		return platePosition != 0 || articlePosition != 0;
	}

	public boolean hasNextArticle() {
		// True if another page follows or if the current page has a later article.
		return hasNextPlate() || articlePosition < pageDatas.get(platePosition).articleDatas.size() - 1;
	}

	public ArticleData getCurrentArticle() {
		return pageDatas.get(platePosition).articleDatas.get(articlePosition);
	}

	public PageData getCurrentPlate() {
		return pageDatas.get(platePosition);
	}

	public class PageData implements Serializable {
		private static final long serialVersionUID = 7821141428315655835L;
		public String version;
		public String page; // 第几版
		public String thumbnail; // 缩略图
		public String articleNumber; // 文章数量
		public List<ArticleData> articleDatas;

		public PageData(JSONObject root) {
			try {
				articleDatas = new ArrayList<ArticleData>();
				version = root.optString("version");
				page = root.optString("page");
				thumbnail = root.optString("thumbnail");
				articleNumber = root.optString("articleNumber");
				JSONArray articleArray = root.optJSONArray("articleData");
				for (int i = 0; i < articleArray.length(); i++) {
					JSONObject jsonObject = articleArray.getJSONObject(i);
					ArticleData articleData = new ArticleData(version, jsonObject);
					articleDatas.add(articleData);
					// FiguresPaper.this is the enclosing paper, so its flat list grows as each
					// page is read.
					FiguresPaper.this.articleDatas.add(articleData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public class ArticleData implements Serializable {
		private static final long serialVersionUID = 3868496370102911215L;
		public String version;
		public String title;// 文章标题
		public String article;// 文章代码

		public ArticleData(String version, JSONObject root) {
			// version is the owning page's version string, passed in by PageData.
			this.version = version;
			try {
				title = root.optString("title");
				article = root.optString("article");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
