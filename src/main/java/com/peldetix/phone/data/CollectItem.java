/*
 * Holds one saved item's id, zip, title, summary and read status, set once through the constructor
 * and serializable as a whole.
 */
package com.peldetix.phone.data;

import java.io.Serializable;

public class CollectItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;// 标识符
	public String zip;
	public String title;// 标题
	public String quotation;// 摘要
	public int status;// 阅读状态
	public CollectItem(String id, String zip, String title, String quotation, int status){
		this.id = id;
		this.zip = zip;
		this.title = title;
		this.quotation = quotation;
		this.status = status;
	}
}
