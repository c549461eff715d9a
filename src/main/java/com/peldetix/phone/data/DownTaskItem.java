/*
 * Plain mutable bean with no logic and no checks, so any int can be stored in state or status and
 * any pair of sizes can be set. Callers read and write every field through its getter and setter.
 */
package com.peldetix.phone.data;

/**
 * One issue download. state is PLAY, PAUSE or FINISH; status becomes FINISHED once the package is
 * downloaded and unpacked.
 */
public class DownTaskItem {
	public static final int PLAY = 1;
	public static final int PAUSE = 2;
	public static final int FINISH = 3;
	/**
	 * FINISHED is a status code, not a state code. It shares the value 1 with PLAY, so it must
	 * only be compared against getStatus(); the finished state is FINISH, which is 3.
	 */
	public static final int FINISHED = 1;

	private String id;
	private String nespaperName;
	private String name;
	private String url;
	private String coverUrl;
	private String catalog;
	private String fileName;
	private String issueDate;
	/**
	 * This class assigns neither createTime nor alterTime and has getters but no setters for them.
	 */
	private String createTime;
	private String alterTime;
	private int status;
	private int state;
	/**
	 * Both sizes start at 0. Nothing here keeps finishedSize at or below totalSize.
	 */
	private long totalSize;
	private long finishedSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNespaperName() {
		return nespaperName;
	}

	public void setNespaperName(String nespaperName) {
		this.nespaperName = nespaperName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getAlterTime() {
		return alterTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getFinishedSize() {
		return finishedSize;
	}

	public void setFinishedSize(long finishedSize) {
		this.finishedSize = finishedSize;
	}
}
