/*
 * Shows search results for the text passed in the launching intent's "search" extra. onCreate
 * loads drawables, binds views and, when a network is available, starts GetJsonTask, which fetches
 * results through NetJson.SearchPeldetix on a background thread. onPostExecute hides the progress
 * view, stores the article directory in PeldetixData, and either fills the list through
 * NewsAdapter or shows the no-result image. A tapped result's position is kept in index, so
 * onResume can return the list to it. The back button and the back key both finish with the same
 * slide transition.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.NewsData;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.NewsAdapter;
import com.utils.MemoryUtils;
import com.utils.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
	private Drawable mainTitleBg; // 标题栏背景
	private Drawable leftDrawable; // 左上角返回图片
	private Drawable leftBg; // 左上角返回背景
	private Drawable noSearch;//暂无搜索到内容图片
	private ListView searchLv;// 搜索结果列表
	private GetJsonTask mGetJsonTask; // JSONObject数据异步加载,刷新			
	private NewsAdapter mNewsAdapter; // 搜索结果数据适配器
	private ArrayList<NewsData> newsDataList; // 搜索结果数据
	private ImageView noSearchImg;//没有搜索到内容提示图片
	private String searchText;//搜索字符串
	private LinearLayout progressLL; //异步加载进度条
	/**
	 * Stays 0 until a result is tapped, so the first onResume selects the top row.
	 */
	private int index = 0;// 点击的搜索结果位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.setContentView(R.layout.search);
			mainTitleBg = this.getResources().getDrawable(  R.drawable.main_title_bg);
			leftDrawable =this.getResources().getDrawable(  R.drawable.login_back);
			leftBg = this.getResources().getDrawable( R.drawable.login_back_bg);
			noSearch = this.getResources().getDrawable( R.drawable.no_search);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// Must follow setContentView and the drawable loads above, since it binds views and
		// applies those drawables.
		initSearchView();
		// The intent must carry extras. The search text itself is what gets sent to
		// NetJson.SearchPeldetix.
		searchText = this.getIntent().getExtras().getString("search");
		// PeldetixData gets the network state either way; without a network no task starts and the
		// list stays empty.
		if (NetworkUtils.isNetworkAvailable(this)) {
			PeldetixData.setNetState(true);
			getJson(searchText);
		}else{
			PeldetixData.setNetState(false);
		}
		PeldetixData.setnewsTemplateName(getString(R.string.search));
	}

	@Override
	protected void onResume() {
		// Focus and selection are reapplied on every resume, the first one after onCreate
		// included, so returning from the reader puts the last tapped row back in view.
		searchLv.setFocusable(true);
		searchLv.setFocusableInTouchMode(true);
		searchLv.requestFocus();
		searchLv.requestFocusFromTouch();
		searchLv.setSelection(index);
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 初始化搜索结果页
	 */
	private void initSearchView() {
		RelativeLayout titleRl = (RelativeLayout) this.findViewById(R.id.search_title_rl);
		titleRl.setBackgroundDrawable(mainTitleBg);
		ImageView backImg = (ImageView) this.findViewById(R.id.search_back_img);
		backImg.setBackgroundDrawable(leftBg);
		backImg.setImageDrawable(leftDrawable);
		searchLv = (ListView) this.findViewById(R.id.search_lv);
		noSearchImg = (ImageView) this.findViewById(R.id.search_no_img);
		progressLL = (LinearLayout)this.findViewById(R.id.search_progress);
	}

	/**
	 * 返回上级菜单按钮事件响应
	 * 
	 * @param target
	 *            控件
	 */
	public void searchBcakClickListener(View target) {
		finish();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}

	/**
	 * 通过异步加载JSONObject数据
	 */
	private void getJson(String url) {
		if (mGetJsonTask != null) {
			mGetJsonTask = null;
		}
		// A new task is built for each call because one AsyncTask instance can be executed only
		// once.
		mGetJsonTask = new GetJsonTask();
		mGetJsonTask.execute(url);
	}

	/**
	 * JSONObject数据异步加载,刷新
	 */
	protected class GetJsonTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			// Any exception from the request leaves json null, which onPostExecute treats as no
			// result.
			JSONObject json = null;
			try {
				json = NetJson.SearchPeldetix(params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Hidden first, so it goes away on success, on an empty result and on a parse error
			// alike.
			progressLL.setVisibility(View.GONE);
			if (result != null) {
				try {
					// A missing "root" throws JSONException; the catch below only prints it, so
					// neither the list nor the no-result image appears.
					JSONObject root = result.getJSONObject("root");
					String articleDir = root.optString("articleDir");
					PeldetixData.setArticleDir(articleDir);
					// optJSONArray gives null when "newsData" is absent, which counts as length 0.
					// For example, a root of {"articleDir":"x"} shows the no-result image.
					JSONArray newsData = root.optJSONArray("newsData");
					newsDataList = new ArrayList<NewsData>();
					int infoDataLength = newsData == null ? 0 : newsData.length();
					if (infoDataLength > 0) {
						for (int i = 0; i < infoDataLength; i++) {
							NewsData mNewsData = new NewsData(newsData
									.getJSONObject(i));
							newsDataList.add(mNewsData);
						}
						mNewsAdapter = new NewsAdapter(SearchActivity.this,newsDataList);
						searchLv.setAdapter(mNewsAdapter);
						noSearchImg.setVisibility(View.GONE);
						searchLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								// The whole result list goes to PeldetixData so the reader can
								// move between results. model 0 is the online reader, as from the
								// news list.
								index = position;
								PeldetixData.setNewsReadList(newsDataList);
								Intent intent = new Intent();
								Bundle sendData = new Bundle();
								sendData.putString("id",newsDataList.get(position).id);
								sendData.putInt("model", 0);
								intent.putExtras(sendData);
								intent.setClass(getApplicationContext(),NewsReadActivity.class);
								SearchActivity.this.startActivity(intent);
								SearchActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
							}
						});
					} else {
						noSearchImg.setVisibility(View.VISIBLE);
						noSearchImg.setImageDrawable(noSearch);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// 获取数据失败时显示无搜索结果图片
				noSearchImg.setVisibility(View.VISIBLE);
				noSearchImg.setImageDrawable(noSearch);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same finish and transition as searchBcakClickListener; false is returned for every key,
		// back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// An OutOfMemoryError in onCreate leaves the drawable it hit and every later one null.
		MemoryUtils.unbindDrawables(mainTitleBg, leftDrawable, leftBg, noSearch);
		System.gc();
		super.onDestroy();
	}
}
