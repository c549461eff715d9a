/*
 * Keeps app-wide state in static fields, each reached through a plain static getter and setter
 * with no checks or copying, so any screen can read what another stored. The values last only as
 * long as the process and have no synchronization. Before any setter runs, the defaults are no
 * network, user id "-1", login true, width and height 0, and null for the objects and strings.
 */
package com.peldetix.phone.data;

import java.util.ArrayList;

import org.json.JSONObject;

public class PeldetixData {
	private static boolean isNet = false;
	private static String penName = null;
	private static String id = null;
	/** 用户id */
	private static String uid = "-1";
	private static String data = null;
	private static String name = null;
	private static String articleDir;
	/** 判断登录是否成功 */
	private static boolean login = true;
	/** 简报期数 */
	private static String issue = null;
	/** 简报模板名 */
	private static String newsTemplateName = null;
	/** 简报数据 */
	private static JSONObject dataJson = null;
	private static JSONObject newsDataJson = null;
	/** 图表数据 */
	private static FiguresPaper paper = null;
	/** 图集数据 */
	private static AtlasData atlasData = null;
	/** 文件是否已读取 */
	private static boolean isDown = false;
	/** 手机的分辨率宽度 */
	private static int width = 0;
	/** 手机的分辨率高度 */
	private static int height = 0;
	// news类数据
	private static ArrayList<NewsData> mNewsDataList;
	private static int newsTemplateItem;
	/**
	 * Read by VoteDetailActivity, which takes the vote at currentVoteIndex; after a successful
	 * vote it is replaced by the server's reply carrying the same index.
	 */
	private static RootVoteData rootVoteData;

	public static boolean isLogin() {
		return login;
	}

	public static void setLogin(boolean login) {
		PeldetixData.login = login;
	}
	public static RootVoteData getRootVoteData() {
		return rootVoteData;
	}

	public static void setRootVoteData(RootVoteData rootVoteData) {
		PeldetixData.rootVoteData = rootVoteData;
	}

	public static AtlasData getAtlasData() {
		return atlasData;
	}

	public static void setAtlasData(AtlasData atlasData) {
		PeldetixData.atlasData = atlasData;
	}

	public static FiguresPaper getPaper() {
		return paper;
	}

	public static void setPaper(FiguresPaper paper) {
		PeldetixData.paper = paper;
	}

	public static JSONObject getDataJson() {
		return dataJson;
	}

	public static void setDataJson(JSONObject dataJson) {
		PeldetixData.dataJson = dataJson;
	}

	public static String getIssue() {
		return issue;
	}

	public static void setIssue(String issue) {
		PeldetixData.issue = issue;
	}

	public static String getnewsTemplateName() {
		return newsTemplateName;
	}

	public static void setnewsTemplateName(String newsTemplateName) {
		PeldetixData.newsTemplateName = newsTemplateName;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		PeldetixData.name = name;
	}

	public static String getData() {
		return data;
	}

	public static void setData(String data) {
		PeldetixData.data = data;
	}

	public static String getId() {
		return id;
	}

	public static void setId(String id) {
		PeldetixData.id = id;
	}

	/** 用户登录后得到的用户信息中的id信息 */
	public static String getUserId() {
		// Gives "-1" until setUserId is called.
		return uid;
	}

	public static void setUserId(String uid) {
		PeldetixData.uid = uid;
	}

	public static String getPenName() {
		return penName;
	}

	public static void setPenName(String penName) {
		PeldetixData.penName = penName;
	}

	/** 文件是否已读取 */
	public static boolean isExistByDown() {
		// Returns isDown, the same field that setReadState writes.
		return isDown;
	}

	public static void setReadState(boolean isDown) {
		PeldetixData.isDown = isDown;
	}

	public static void setNetState(boolean netstate) {
		// Only records the flag; nothing here checks the network.
		isNet = netstate;
	}

	public static boolean getNetState() {
		return isNet;
	}

	/** 文章路径 */
	public static void setArticleDir(String mDirphone) {
		articleDir = mDirphone;
	}

	public static String getArticleDir() {
		return articleDir;
	}

	/** 手机的分辨率 */
	public static void setWidth(int width) {
		PeldetixData.width = width;
	}

	public static int getWidth() {
		return width;
	}

	public static void setHeight(int height) {
		PeldetixData.height = height;
	}

	public static int getHeight() {
		return height;
	}

	// news
	public static void setNewsReadList(ArrayList<NewsData> mList) {
		// Keeps the caller's list itself, so later changes to that list show through
		// getNewsReadList.
		mNewsDataList = mList;
	}

	public static ArrayList<NewsData> getNewsReadList() {
		return mNewsDataList;
	}

	public static int getNewsTemplateItem() {
		return newsTemplateItem;
	}

	public static void setNewsTemplateItem(int item) {
		newsTemplateItem = item;
	}
}
