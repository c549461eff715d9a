/*
 * Shows the news list for the special id passed in the intent, fetching its JSON on a background
 * task and paging it locally. onCreate reads the "specialid" extra and, when the network is up,
 * starts GetDataTask. The task's onPostExecute hands the "root" object to showData. showData
 * parses every entry into newsDataList and binds the first page to the adapter through
 * newsAdapterList. onLoadMore then copies further entries across ten at a time, onRefresh
 * refetches everything, and an item click publishes the full list through PeldetixData before
 * opening NewsReadActivity.
 */
package com.peldetix.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.NewsAdapter;
import com.peldetix.phone.widget.MyListView;
import com.utils.AnimCommon;
import com.utils.NetworkUtils;
import com.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialNewsActivity extends BaseActivity implements
		MyListView.MyListViewListener {

	/**
	 * The "specialid" intent extra; when it is empty, onCreate starts no fetch.
	 */
	private String id;
	private MyListView specialLv;
	private Handler mHandler;
	/**
	 * Rows currently bound to the adapter, always a leading slice of newsDataList.
	 */
	private ArrayList<NewsData> newsAdapterList;
	/**
	 * Every entry parsed from the last response, including the pages not yet shown.
	 */
	private ArrayList<NewsData> newsDataList;
	private NewsAdapter mSpecialAdapter;
	private GetDataTask mGetDataTask;
	private String refreshTime;
	private SharedPreferences sharedPreferences;
	/**
	 * List position of the last clicked row, restored as the selection in onResume.
	 */
	private int index = 0;
	/**
	 * True while newsDataList still holds entries not yet copied to the adapter; it gates
	 * onLoadMore and pull-to-load.
	 */
	private boolean isFoot = false;
	private int PAGECOUNT = 10;
	private Drawable mainTitleBg;
	private Drawable listBg;
	private Drawable backDrawable;
	private Drawable backBg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only OutOfMemoryError is caught here, so the drawables loaded after a failed one stay
		// null and initView applies null backgrounds.
		try {
			setContentView(R.layout.special_news);
			mainTitleBg = getResources().getDrawable(R.drawable.main_title_bg);
			listBg = getResources().getDrawable(R.drawable.list);
			backDrawable = getResources().getDrawable(R.drawable.login_back);
			backBg = getResources().getDrawable(R.drawable.login_back_bg);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// Read by onRefresh for the last refresh time; nothing in this class writes that key.
		sharedPreferences = getSharedPreferences("userApp", Context.MODE_PRIVATE);
		initView();
		id = this.getIntent().getExtras().getString("specialid");
		// 加载网络数据
		if (!Utils.isEmpty(id)) {
			if(NetworkUtils.isNetworkAvailable(this)){
				// Records the network state in the shared PeldetixData; without a network no
				// request is made and the list stays empty.
				PeldetixData.setNetState(true);
				getData();
			}else{
				PeldetixData.setNetState(false);
			}
		}
	}
	
	/**
	 * Starts a fetch only when none is running, so repeated pull-to-refresh gestures do not stack
	 * requests.
	 */
	private void getData() {
		if (mGetDataTask == null
		|| mGetDataTask.getStatus() != AsyncTask.Status.RUNNING) {
			// an AsyncTask can only be executed once, so a finished one is replaced
			if (mGetDataTask == null
			|| mGetDataTask.getStatus() == AsyncTask.Status.FINISHED) {
				mGetDataTask = new GetDataTask();
			}
			// The id arrives in doInBackground as params[0].
			mGetDataTask.execute(new String[] { id });
		}
	}

	/**
	 * 返回触发事件
	 * 
	 * @param v
	 */
	public void backSpecialNewsClickListener(View v) {
		finish();
		this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * @Title: initView
	 * @Description: 初始化控件
	 */
	private void initView() {
		// Runs after the drawables are loaded in onCreate, so the backgrounds set here come from
		// those fields.
		RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.special_news_top_rl);
		titleRl.setBackgroundDrawable(mainTitleBg);
		ImageView backImg = (ImageView) findViewById(R.id.special_news_left_img);
		backImg.setBackgroundDrawable(backBg);
		backImg.setImageDrawable(backDrawable);
		specialLv = (MyListView) findViewById(R.id.special_news_lv);
		specialLv.setBackgroundDrawable(listBg);
		specialLv.setPullRefreshEnable(true);
		specialLv.setXListViewListener(this);
		// Created on the main thread, so the runnables posted from onLoadMore and showData run on
		// the UI thread.
		mHandler = new Handler();
	}

	@Override
	public void onRefresh() {
		
		refreshTime = sharedPreferences.getString("special_refresh_time", null);
		specialLv.setRefreshTime(getString(R.string.last_refresh_time) + 
				refreshTime);
		// The fetched response goes through showData, which rebuilds both lists and a new adapter,
		// so a refresh resets paging to the first page.
		getData();

	}

	@Override
	public void onLoadMore() {
		if (this.isFoot) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Treats the list count minus two as the number of entries already shown. With
					// 25 entries and 10 shown, 25 - 10 = 15 exceeds 10, so entries 10 to 19 are
					// added. On the next call 5 remain, so entries 20 to 24 are added and
					// load-more turns off.
					int size = specialLv.getCount() - 2;		
					int sum = newsDataList.size();
					if (sum - size > PAGECOUNT) {
						for (int i = size; i < PAGECOUNT + size; i++) {
							newsAdapterList.add(newsDataList.get(i));
						}
						specialLv.stopLoadMore();
					} else if (sum - size <= PAGECOUNT) {
						for (int i = size; i < sum; i++) {
							newsAdapterList.add(newsDataList.get(i));
						}
						specialLv.stopLoadMore();
						specialLv.setPullLoadEnable(false);
						isFoot = false;
					}
					mSpecialAdapter.notifyDataSetChanged();
				}
			}, 1000);
		}
		
	}
	@Override
	public void onResume () {
		
		specialLv.setFocusable(true);
		specialLv.setFocusableInTouchMode(true);
		specialLv.requestFocus();
		specialLv.requestFocusFromTouch();
		// Load-more is switched off around setSelection while more pages remain, then switched
		// back on.
		if (this.isFoot) {
			specialLv.setPullLoadEnable(false);
			specialLv.setSelection(index);
			specialLv.setPullLoadEnable(true);
		} else {
			specialLv.setSelection(index);
		}
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override 
	public void onPause()
	{ super.onPause(); 
	StatService.onPause(this); 
	} 

	/**
	 * @Title: showData
	 * @Description: 展示数据
	 * @param result
	 */
	private void showData(JSONObject result) {
		// Refresh stops after 500 ms whatever the parse outcome, including an empty or missing
		// array.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				specialLv.stopRefresh();

			}
		}, 500);
		String articleDir = result.optString("articleDir");
		// The article directory is kept globally, where other screens can read it.
		PeldetixData.setArticleDir(articleDir);
		JSONArray newsData = result.optJSONArray("newsData");
		if (newsData != null) {
			newsDataList = new ArrayList<NewsData>();
			int newsDataLength = newsData.length();
			if (newsDataLength > 0) {
				for (int i = 0; i < newsDataLength; i++) {
					try {
						NewsData mNewsData = new NewsData(
						newsData.getJSONObject(i));
						newsDataList.add(mNewsData);
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed entry ends parsing; entries parsed before it are kept and
						// shown.
						break;
					}
				}
				// For example, 25 parsed entries show the first 10 and enable load-more. 10 or fewer
				// show all entries with load-more off.
				if (newsDataList.size() > PAGECOUNT) {
					// Copied rather than kept as a subList view, so onLoadMore's appends do not
					// write through into newsDataList.
					newsAdapterList = new ArrayList<NewsData>(newsDataList.subList(0, PAGECOUNT));
					isFoot = true;
				} else {
					// Both fields share one list here; onLoadMore never appends to it, because
					// isFoot is false.
					newsAdapterList = newsDataList;
					isFoot = false;
				}
				specialLv.setPullLoadEnable(isFoot);
				mSpecialAdapter = new NewsAdapter(SpecialNewsActivity.this, newsAdapterList);
				specialLv.setAdapter(mSpecialAdapter);
				specialLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int arg2, long arg3) {
						index = arg2;
						// Publishes the full list, not just the shown page.
						PeldetixData.setNewsReadList(newsDataList);
						Intent intent = new Intent();
						Bundle sendData = new Bundle();
						// Position minus one selects the entry, so clicked position 1 opens
						// newsDataList entry 0.
						sendData.putString("id", newsDataList.get(arg2 - 1).id);
						sendData.putInt("model", 0);
						intent.putExtras(sendData);
						intent.setClass(getApplicationContext(), NewsReadActivity.class);
						startActivity(intent);
						AnimCommon.set(R.anim.push_right_in, R.anim.push_left_out);
					}
				});
			} else {
				Toast.makeText(getApplicationContext(),
				R.string.news_template_data, Toast.LENGTH_SHORT)
				.show();
			}
		} else {
			Toast.makeText(getApplicationContext(),
			R.string.news_template_data, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			finish();
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
		
		// False is returned for every key, including back after the activity has finished.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Clearing callbacks drops the drawables' references back to this activity's views.
		mainTitleBg.setCallback(null);  
		backDrawable.setCallback(null);	
		backBg.setCallback(null);	
		listBg.setCallback(null);	
		if (mGetDataTask != null
		&& mGetDataTask.getStatus() == AsyncTask.Status.RUNNING) {
			// cancel(true) may interrupt the running request; onPostExecute then does not run.
			mGetDataTask.cancel(true);
			mGetDataTask = null;
		} else if (mGetDataTask != null) {
			mGetDataTask = null;
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Fetches the JSON for one special id off the main thread and hands its "root" object to
	 * showData.
	 */
	protected class GetDataTask extends
	AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				// Any failure is logged and leaves json null, which onPostExecute reports with the
				// load-failure toast.
				json = NetJson.getSpecialJson(params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// A response without "root" throws here; it is only logged, so no toast
					// appears and the list keeps its previous contents.
					JSONObject root = result.getJSONObject("root");
					showData(root);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.data_load_fail,
				Toast.LENGTH_SHORT).show();
			}
		}
	}

}
