/*
 * A LinearLayout that lists the download tasks stored in the database, one FiguresDownView row for
 * each. showDownView reloads the tasks, calls ControlScheduler.removeAll and rebuilds every row.
 * Each row's refresh callback calls showDownView again, so a change to any row redraws the whole
 * list. destroy releases the rows' view references.
 */
package com.peldetix.phone.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.widget.FiguresDownView;
import com.utils.MemoryUtils;

import java.util.ArrayList;
import java.util.List;

public class DownView extends LinearLayout {
	private LinearLayout downLL;
	private DatabaseService mDatabaseService;
	private Context mContext;
	private Drawable downRowBg;
	/**
	 * One LayoutParams object is shared by all rows: full width, wrapped height.
	 */
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	private List<DownTaskItem> downList;
	private ArrayList<DownTaskItem> downTaskList;

	public DownView(Context context) {
		super(context);
		mContext = context;
		try {
			LayoutInflater.from(context).inflate(
					R.layout.figures_download, this, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		mDatabaseService = new DatabaseService(context);
		downLL = (LinearLayout) findViewById(R.id.figures_download_list);
		showDownView();
	}

	public void showDownView() {
		downList = mDatabaseService.getAllDownloadData();
		ControlScheduler.removeAll();
		// The old rows are dropped before new ones are added, so repeated refreshes do not pile up
		// duplicates.
		downLL.removeAllViewsInLayout();
		int dowSize = downList.size();
		// With no tasks a toast is shown and the loop below adds nothing.
		if (dowSize == 0) {
			Toast.makeText(mContext, R.string.no_download, Toast.LENGTH_SHORT)
					.show();
			downLL.removeAllViews();
		}
		for (int i = 0; i < dowSize; i++) {
			DownTaskItem mDownTaskItem = downList.get(i);
			FiguresDownView item = new FiguresDownView(mContext, mDownTaskItem);
			item.setOnRefreshListener(new FiguresDownView.OnRefreshListener() {

				// Refreshing from a row rebuilds the whole list, which replaces the row that fired
				// the callback.
				public void onRefresh(final FiguresDownView mDownItemView) {
					showDownView();
				}
			});
			downLL.addView(item, layoutParams);
		}
	}

	public void destroy() {
		MemoryUtils.unbindViewGroupReferences(downLL);
		downLL.removeAllViewsInLayout();
		System.gc();
	}
}
