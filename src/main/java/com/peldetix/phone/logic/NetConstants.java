/*
 * Holds only compile-time string constants, read statically and never instantiated. Each endpoint
 * is BASE followed by a path, so changing BASE moves every endpoint at once. Java inlines static
 * final String constants into the classes that use them, so those classes must be recompiled after
 * a change here.
 */
package com.peldetix.phone.logic;

/**
 * Addresses on the content server. The server address is held once, in BASE; every URL is built
 * from it.
 */
public class NetConstants {
	/**
	 * Must end with a slash, because every path is appended to it without a separator.
	 */
	public static final String BASE = "http://localhost:18765/";

	public static final String VERSION = BASE + "version";
	public static final String HOME = BASE + "news/home";
	public static final String HOMEUPDATE = BASE + "news/homeUpdate";
	public static final String NEWSTEMPLATEONEURL = BASE + "news/list";
	public static final String NEWSTEMPLATETWOURL = BASE + "news/market";
	public static final String SEARCHURL = BASE + "news/search";
	public static final String RATEURL = BASE + "news/rate";
	public static final String SPECIAL = BASE + "special/list";
	public static final String SPECIALUPDATE = BASE + "special/update";
	public static final String SPECIALNEWSURL = BASE + "special/news";
	public static final String PICTUREURL = BASE + "picture/list";
	public static final String PICTUREUPDATEURL = BASE + "picture/update";
	public static final String VOTEURL = BASE + "vote/list";
	public static final String VOTESUBMITURL = BASE + "vote/submit";
	public static final String COMMENTURL = BASE + "comment/list";
	public static final String COMMENTADDURL = BASE + "comment/add";
	public static final String MESSAGEURL = BASE + "message/add";
	public static final String LOGINURL = BASE + "user/login";
	public static final String REGISTURL = BASE + "user/register";
	public static final String AUTHURL = BASE + "user/auth";
	public static final String CALENDARURL = BASE + "paper/calendar";
	public static final String CALENDARUPDATEURL = BASE + "paper/calendarUpdate";
	/** 年月（如 201303）接在前缀与后缀之间 */
	public static final String FIGURESBASEURL = BASE + "paper/month/";
	/**
	 * For month 201303 the URL is FIGURESBASEURL + "201303" + FIGURESBASEURLSUFFIX, that is BASE +
	 * "paper/month/201303.json".
	 */
	public static final String FIGURESBASEURLSUFFIX = ".json";
	/**
	 * Built the same way as the month URL, under "paper/monthUpdate/".
	 */
	public static final String FIGURESUPDATEBASEURL = BASE + "paper/monthUpdate/";
	public static final String FIGURESUPDATEBASEURLSUFFIX = ".json";

	/** 应用的介绍页，也附在分享文字之后 */
	public static final String oauthCallback = BASE + "app";
	/**
	 * QQShareWebActivity sends QQappKey as client_id, and uses oauthCallback both as the base of
	 * the authorize URL and as redirect_uri.
	 */
	public static final String SinappKey = "2813650947";
	public static final String QQappKey = "801302716";
}
