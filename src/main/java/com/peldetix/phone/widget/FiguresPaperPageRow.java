/*
 * Lays out the issues of one year as a single row. It inflates the row layout, sets the given
 * drawable as the row background, and adds one FiguresMainView tile for each paper, in list order.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.FiguresPaperData;

import java.util.ArrayList;

/**
 * 某年全部期报纸展现区
 * 
 */
public class FiguresPaperPageRow extends LinearLayout {

	private ArrayList<FiguresPaperData> mPaperData;
	private Context mContext;
	private LinearLayout paperRowll;
	private ImageView paperRowbg;
	/**
	 * Only the most recently built tile is kept here.
	 */
	private FiguresMainView mPaperDataItemView;
	/**
	 * The same LayoutParams instance is passed to every tile the row adds.
	 */
	private LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	public FiguresPaperPageRow(Context context, ArrayList<FiguresPaperData> paperData, Drawable paperNowBg) {
		super(context);
		View.inflate(context, R.layout.figures_main_papers_row, this);

		paperRowll = (LinearLayout) findViewById(R.id.paper_row_ll);
		paperRowbg = (ImageView) findViewById(R.id.paper_row_bg);
		paperRowbg.setImageDrawable(paperNowBg);

		mContext = context;
		mPaperData = paperData;

		addDownItem();
	}

	/**
	 * 添加下载项
	 */
	public void addDownItem() {
		// An empty list leaves the row with no tiles. Each call adds a fresh tile for every entry,
		// so a second call appends a second set.
		for (int i = 0; i < mPaperData.size(); ++i) {
			mPaperDataItemView = new FiguresMainView(mContext, paperRowll, mPaperData.get(i));
			// Using getChildCount() as the index appends each tile after the ones already there.
			paperRowll.addView(mPaperDataItemView, paperRowll.getChildCount(), layoutParams);
		}
	}
}
