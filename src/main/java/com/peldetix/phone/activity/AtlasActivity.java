/*
 * Shows a grid of picture sets that is cached in the database and refreshed from a server.
 * onCreate builds the title and refresh button, then onlyShowFromDB shows the cached JSON or, if
 * there is none, calls initData. initData starts a GetJsonTask that fetches the server's update
 * time (type "1"). excuteTaskResult compares that time with the stored one and either shows the
 * cache or starts a second task for the full data (type "2"), which is saved with its time and
 * shown. showData publishes the parsed AtlasData through PeldetixData for the detail pages.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.AtlasData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.model.AtlasAdapter;
import com.utils.AnimCommon;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AtlasActivity extends PathViewActivity
{
	private GridView gridView;
	private AtlasData atlasData;
	private AtlasAdapter adapter;
	private LinearLayout atlasLoading;
	private DatabaseService mDatabaseService;
	private String updateTime;
	private ImageView leftImg;
	
	//记录是否刷新数据
	private boolean refreshFlag = false;
	/**
	 * One database key holds both the stored update time and the cached JSON.
	 */
	private String ATLASUPDATETIME = "atlasUpdateTime";
	//用于获得更新时间
	private String GETUPDATETIME = "1";
	//用于获得图片数据
	private final String GETATLASDATA = "2";
	
	//是否第一次请求数据
	private boolean firstRequest = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.atlas);
		initTitle();
		((RelativeLayout) this.findViewById(R.id.main_title_rl))
				.setBackgroundResource(R.drawable.atlas_title_bg);

		// 获取标题中心的view，添加标题
		LinearLayout centerLl = (LinearLayout) this
				.findViewById(R.id.main_title_center_ll);
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setText(R.string.atlas);
		centerLl.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Drawable refresh = this.getResources().getDrawable(R.drawable.figures_title_refresh);
		leftImg = (ImageView) this.findViewById(R.id.main_title_left_img);
		leftImg.setImageDrawable(refresh);
		// refreshFlag makes an unchanged server time show a "newest" toast instead of redisplaying
		// the cache. sysncTool runs whether or not the network check passed.
		leftImg.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
				{
					refreshFlag = true;
					initData();
				} else {
					Toast.makeText(getApplicationContext(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}
				sysncTool();
			}
		});

		mDatabaseService = new DatabaseService(this);
		gridView = (GridView) this.findViewById(R.id.atlas_gridview);
		atlasLoading = (LinearLayout) this.findViewById(R.id.atlas_loading);
		onlyShowFromDB();
	}

	private void initData()
	{
		leftImg.setVisibility(View.VISIBLE);
		// The loading panel appears only for the first request. Later refreshes run without it.
		if (atlasLoading != null && firstRequest)
		{
			atlasLoading.setVisibility(View.VISIBLE);
			firstRequest = false;
		}
		GetJsonTask task = new GetJsonTask();
		// The second argument becomes the task's typeValue, and onPostExecute parses it to choose
		// a case, here case 1.
		task.execute(NetConstants.PICTUREUPDATEURL,GETUPDATETIME);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * 检查网络
	 * 
	 * @return
	 */
	private boolean checkNet()
	{
		return NetworkUtils.isNetworkAvailable(this);
	}
	
	/**
	 * 执行AsyncTask后 返回结果时所调用的方法
	 * 
	 * @param typeValue
	 * @param json
	 */
	private void excuteTaskResult(int typeValue,JSONObject json){
		switch (typeValue)
		{
		//获取更新时间的任务
		case 1:
			JSONObject TimeJson = json.optJSONObject("root");
			// Kept in a field so that case 2 can store it alongside the downloaded data.
			updateTime = TimeJson.optString("updateTime");
			String currentTime = mDatabaseService.getTimeByID(ATLASUPDATETIME);
			if (!Utils.isEmpty(currentTime))
			{
				// Example: the server reports time T and the database holds T, so nothing is
				// downloaded. The database holds S or nothing, so the full data is fetched.
				if (updateTime.equals(currentTime))
				{
					if (refreshFlag)
					{
						Toast.makeText(this, R.string.figures_newest_content, Toast.LENGTH_LONG)
								.show();
						atlasLoading.setVisibility(View.INVISIBLE);
						return;
					} else {
						//虽然从服务器获取不到数据 但也把数据库的数据显示出来
						json = getDataByDb();
						showData(json);
					}
				} else {
					getData();
				}
			//如果数据库里没有更新时间 则第一次缓存存储到数据库当中
			} else {
				getData();
			}
			break;
		//获取图片新闻数据的任务	
		case 2:
			// Saves the new time (offline, the cached copy's own) together with the full JSON, so
			// the next check compares against this download.
			mDatabaseService.updateTimeTask(ATLASUPDATETIME, updateTime,
					String.valueOf(json));
			showData(json);
			break;
		}
	}
	

	/**
	 * 将json转化为需要的对象
	 * 
	 * @param json
	 * @return
	 */
	private AtlasData createDataFromJson(JSONObject json)
	{
		return new AtlasData(json);
	}

	/**
	 * 隐藏加载图片，显示图集列表
	 * 
	 * @param json
	 */
	private void showData(JSONObject json)
	{
		// The grid is built from the inner "root" object, not from the whole response.
		json = json.optJSONObject("root");
		atlasData = createDataFromJson(json);
		PeldetixData.setAtlasData(atlasData);
		// The adapter is a shared instance, so its context and data are reset on every display.
		adapter = AtlasAdapter.getInstance();
		adapter.setContext(this);
		adapter.setAtlasData(atlasData);
		gridView.setAdapter(adapter);
		atlasLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * 从服务器获取数据
	 */
	private void getData()
	{
		GetJsonTask task = new GetJsonTask();
		task.execute(NetConstants.PICTUREURL,GETATLASDATA);
	}

	/**
	 * 从数据库获取数据
	 * 
	 * @return
	 */
	private JSONObject getDataByDb()
	{
		String jString = mDatabaseService.getDataByID(ATLASUPDATETIME);
		// A null or empty stored string yields null, which sends onlyShowFromDB to the network.
		if (jString != null && !jString.equals(""))
		{
			return JSONHelper.stringToJson(jString);
		} else {
			return null;
		}
	}

	/**
	 * 从数据库中获取数据并向用户展示
	 */
	private void onlyShowFromDB()
	{
		JSONObject json = getDataByDb();
		if (json != null && !json.equals(""))
		{
			// 向用户显示封面和最新内容
			showData(json);
		} else {
			// 数据库中读不到
			initData();
		}
	}

	@Override
	protected void jumpToHelpActivity()
	{
		// sysncTool runs before the help screen opens, and state 3 goes in the extras.
		sysncTool();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("state", 3);
		intent.putExtras(bundle);
		intent.setClass(getApplicationContext(), HelpActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}
	
	protected class GetJsonTask extends AsyncTask<String, String, JSONObject>
	{
		// 用于区别此次任务是什么任务
		private String typeValue = "";
		@Override
		protected JSONObject doInBackground(String... params)
		{
			JSONObject json = null;
			if (checkNet())
			{
				try
				{
					json = NetJson.getJson(params[0]);
					typeValue = params[1];
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no network the task reports itself as a data task and carries the cached
				// JSON with its own stored time, so case 2 displays it. A null result here means
				// nothing is cached.
				typeValue = GETATLASDATA;
				updateTime = mDatabaseService.getTimeByID(ATLASUPDATETIME);
				json = getDataByDb();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			if (json != null) 
			{
				// typeValue is "1" or "2" here, matching the cases in excuteTaskResult.
				excuteTaskResult(Integer.valueOf(typeValue), json);
			} else {
				Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}

	}
}
