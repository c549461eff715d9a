/*
 * Shows a cancelable dialog listing one page's articles. The constructor inflates the layout,
 * sizes the list from its background and attaches the adapter from CreadListAdapter.getInstance().
 * show sets the shortened page title, passes the page's articles to that adapter and opens the
 * dialog, so one window can be reused for different pages. Tapping an article stores its position
 * in PeldetixData.getPaper() and starts FiguresReadActivity.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldetix.phone.activity.FiguresReadActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.model.CreadListAdapter;
import com.utils.TextViewUtils;

public class CreadWindow {
	private TextView title;
	private ListView content;
	private LinearLayout view;
	private Dialog dialog;
	
	private CreadListAdapter adapter;
	
	public CreadWindow(final Activity activity,FiguresPaper pageData){
		view = (LinearLayout)LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.figures_cread_window, null, false);
		
		title = (TextView)view.findViewById(R.id.page_cread_window_title);
		content = (ListView)view.findViewById(R.id.page_cread_window_content);
		Drawable bg = content.getBackground();
		// The list's size comes from its background's intrinsic size, so the layout must give the
		// ListView a background; getBackground() returns null otherwise.
		content.setLayoutParams(new LinearLayout.LayoutParams(bg.getIntrinsicWidth(), bg.getIntrinsicHeight()));
		// With zero fading edge and zero divider height, item spacing comes only from the item
		// views.
		content.setFadingEdgeLength(0);
		content.setDividerHeight(0);
		
		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is written to the shared paper data before the activity starts.
				PeldetixData.getPaper().articlePosition = position;
				Intent read = new Intent(activity.getApplicationContext(),
		            FiguresReadActivity.class);
				// With SINGLE_TOP, an instance of FiguresReadActivity already on top is reused
				// instead of stacked again.
				read.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		          activity.startActivity(read);
			}
		});
		
		adapter = CreadListAdapter.getInstance();
		adapter.setContext(activity.getApplicationContext());
		content.setAdapter(adapter);
		
		dialog = new Dialog(activity,R.style.dialog);
		dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		// Back or a touch outside the dialog closes it without any callback.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	public void show(FiguresPaper.PageData data){
		String titleStr = data.version;
		// The title must have a background; its intrinsic width is the room the text is shortened
		// to fit.
		int availableWidth = title.getBackground().getIntrinsicWidth();
		titleStr = TextViewUtils.trimString(titleStr, availableWidth, title.getPaint(), "...", 5);
		title.setText(titleStr);
		// Replaces the adapter's data on each show, so the list reflects the page passed last.
		adapter.setDatas(data.articleDatas);
		dialog.show();
	}
	
	public void dismiss(){
		if(dialog != null){
			dialog.dismiss();
		}
	}
	
	public boolean isShowing(){
		return dialog == null ? false : dialog.isShowing();
	}
}
