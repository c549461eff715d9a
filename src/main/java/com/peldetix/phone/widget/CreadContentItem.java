/*
 * A list-row view holding a title text and a divider image. Its title size comes from a background
 * drawable's intrinsic dimensions. Callers fill it either with a plain key through setIndex or
 * with a FiguresPaper.PageData through setPageData. setPageData shortens the page's version text
 * to fit the width and keeps the item for getPageData.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.FiguresPaper;
import com.utils.TextViewUtils;

public class CreadContentItem extends LinearLayout {
	
	private TextView title;
	private ImageView divider;
	private String index = null;
	private FiguresPaper.PageData item;
	/**
	 * Field initializers run after super() and before the constructor body, so resources are
	 * already available here.
	 */
	private Drawable bg = getResources().getDrawable(R.drawable.figures_cread_content_item_bg);
	/**
	 * Width is the background's intrinsic width and height is one pixel less; a 300x60 drawable
	 * gives 300x59. Both setters share this one params object.
	 */
	private LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bg.getIntrinsicWidth(), bg.getIntrinsicHeight() - 1 );
	
	public CreadContentItem(Context context) {
		this(context,null);
	}
	
	public CreadContentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.figures_cread_content_item,this,true);
		
		title = (TextView)findViewById(R.id.page_cread_item_title);
		divider = (ImageView)findViewById(R.id.page_cread_item_divider);
	}

	public TextView getTitle() {
		return title;
	}

	public String getIndex() {
		return index;
	}
	
	public void setIndex(String key) {
		this.index = key;
		
		// Sets the key as the title text unchanged; only setPageData shortens its text.
		title.setText(key);
		title.setLayoutParams(params);
	}
	
	public void setPageData(FiguresPaper.PageData item){
		this.item = item;
		String titleStr = item.version;
		// Shortened against the background width with the title's own paint, using "..." as the
		// marker.
		titleStr = TextViewUtils.trimString(titleStr, bg.getIntrinsicWidth(), title.getPaint(), "...", 5);
		title.setText(titleStr);
		title.setTextColor(Color.BLACK);
		title.setLayoutParams(params);
		
		// Sets the divider image on every call, so reused rows look the same.
		divider.setImageResource(R.drawable.figures_cread_content_item_gay_divider);
	}
	
	public FiguresPaper.PageData getPageData(){
		return item;
	}
}
