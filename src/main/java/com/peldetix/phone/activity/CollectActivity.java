/*
 * Shows the user's collected items, read from the local database, as a list, or an image when
 * there are none. showData reloads the list on every resume, so changes made elsewhere show up
 * when the user returns. The position of the last tapped row is kept in index and restored on
 * resume, pulled back to the last row if the list has shrunk. Tapping a row opens NewsReadActivity
 * for that item's id. The title bar is built in initView from drawables loaded in onCreate.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.CollectItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.model.CollectAdapter;
import com.utils.AnimCommon;

import java.util.ArrayList;

public class CollectActivity extends PathViewActivity {
	private DatabaseService mDatabaseService;
	private ListView collectLv;
	private ArrayList<CollectItem> CollectList;
	private CollectAdapter mCollectAdapter;
	/**
	 * Loaded once in onCreate and detached from their views in onDestroy.
	 */
	private Drawable mainTitleBg,noCollect;
	private ImageView noCollectImg;
	/**
	 * Position of the last tapped row. It is restored by onResume, so the list reopens near where
	 * the user left it.
	 */
	private int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An OutOfMemoryError while inflating or loading drawables is caught, so the activity
		// carries on and the drawables stay null.
		try {
			setContentView(R.layout.collect);
			mainTitleBg = getResources().getDrawable(R.drawable.main_title_bg);
			noCollect = getResources().getDrawable(R.drawable.no_collect);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// Created before onResume runs, because showData reads from it there.
		mDatabaseService = new DatabaseService(this);
		initTitle();
		initView();
	}
	
	@Override
	public void onResume() {
		// showData replaces CollectList before the clamp below reads its size.
		showData();
		collectLv.requestFocusFromTouch();
		// Example: the user tapped row 4, and two items were removed while away, leaving 3 rows;
		// index becomes 2, the last row.
		if(index>CollectList.size()-1){
			index=CollectList.size()-1;
		}
		collectLv.setSelection(index);
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	private void initView() {
		RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.main_title_rl);
		titleRl.setBackgroundDrawable(mainTitleBg);
		LinearLayout centerLl = (LinearLayout) findViewById(R.id.main_title_center_ll);
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18f);
		title.setText(R.string.collect);
		centerLl.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		collectLv = (ListView) findViewById(R.id.collect_lv);
		noCollectImg =(ImageView)findViewById(R.id.collect_no_img);
	}

	/**
	 * Each call rebuilds the adapter from a fresh database read and ends in one of three states: a
	 * filled list, an empty-image, or the image when the query returns null.
	 */
	private void showData(){
		CollectList = mDatabaseService.getAllCollectedData();
		if (CollectList != null) {
			int num = CollectList.size();
			if(num>0){
				mCollectAdapter = new CollectAdapter(this, CollectList);
				collectLv.setAdapter(mCollectAdapter);
				collectLv.setVisibility(View.VISIBLE);
				noCollectImg.setVisibility(View.GONE);
				// The click listener is attached only when there is at least one row.
				collectLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view,
							int arg2, long arg3) {
						// Remembered so onResume can scroll back to this row.
						index =arg2;
						
						Intent intent = new Intent();
						Bundle sendData = new Bundle();
						// The item is looked up in CollectList when the row is clicked, which is
						// the list from the most recent showData call; model 1 is passed to the
						// reader with the id.
						sendData.putString("id", CollectList.get(arg2).id);
						sendData.putInt("model", 1);
						intent.putExtras(sendData);
						intent.setClass(getApplicationContext(),
								NewsReadActivity.class);
						startActivity(intent);
						AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
						
					}
				});
			}else{
				collectLv.setVisibility(View.GONE);
				noCollectImg.setVisibility(View.VISIBLE);
				noCollectImg.setImageDrawable(noCollect);
			}
		}else{
			// In the null case the list's visibility is left as it was; only the image is shown.
			noCollectImg.setVisibility(View.VISIBLE);
			noCollectImg.setImageDrawable(noCollect);
		}
	}

	@Override
	protected void jumpToHelpActivity() {
		// Overrides the parent's help hook and tells HelpActivity it came from this screen with
		// state 5.
		sysncTool();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", 5);
		intent.putExtras(bundle);
		intent.setClass(getApplicationContext(), HelpActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the callbacks detaches the drawables from the views they were set on before the
		// activity goes away.
		mainTitleBg.setCallback(null);
		if(noCollect!=null){
			noCollect.setCallback(null);
		}
		System.gc();
		super.onDestroy();
	}
	
}
