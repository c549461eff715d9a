/*
 * Lists votes in a ListView, loading the vote JSON on a background task from a database cache or
 * the network. onCreate builds the title bar, binds an empty VoteAdapter and starts GetJsonTask.
 * The task reads the cached copy first and goes to the network only when the cache is empty,
 * unless refreshFlag, set by the refresh button, forces a network fetch. Results are stored in
 * PeldetixData and given to the adapter. Later onStart calls rebind from that shared copy, and
 * tapping a row records its index there before opening VoteDetailActivity.
 */
package com.peldetix.phone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.data.RootVoteData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.utils.AnimCommon;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends PathViewActivity {

	private VoteAdapter adapter;
	private ListView view;
	private ImageView leftImg;
	private DatabaseService mDatabaseService;
	/**
	 * When true, the next GetJsonTask skips the cache and fetches from the network.
	 */
	private boolean refreshFlag = false;
	/**
	 * onCreate already starts a load, so the first onStart skips reloading. Later onStart calls
	 * rebuild the list from the shared vote data in PeldetixData.
	 */
	private boolean callCreate = false;
	/**
	 * Database key under which the raw vote JSON is cached.
	 */
	private static final String VOTEUPDATETIME = "updateTime";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.vote);
		initTitle();
		((RelativeLayout) findViewById(R.id.main_title_rl))
				.setBackgroundResource(R.drawable.vote_title_bg);
		// The refresh icon becomes the left title image, which acts as the refresh button.
		Drawable refresh = getResources().getDrawable(
				R.drawable.figures_title_refresh);

		mDatabaseService = new DatabaseService(VoteActivity.this
				.getApplicationContext());
		LinearLayout centerLl = (LinearLayout) findViewById(R.id.main_title_center_ll);
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setText(R.string.vote);
		centerLl.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		leftImg = (ImageView) findViewById(R.id.main_title_left_img);
		leftImg.setImageDrawable(refresh);
		view = (ListView) findViewById(R.id.vote_listview_Layout);
		// Without a network only a toast is shown and no task starts, so the cached list stays on
		// screen.
		leftImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(NetworkUtils.isNetworkAvailable(VoteActivity.this.getApplicationContext())){
					// reset by the task once the refreshed data has arrived
					refreshFlag = true;
					initData();
				}else{
					Toast.makeText(VoteActivity.this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				VoteActivity.this.sysncTool();
			}
		});
		initListView();
		initData();
		callCreate = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private void initListView() {

		adapter = new VoteAdapter();
		view.setAdapter(adapter);

	}

	/**
	 * A new task is created on each call, since an AsyncTask instance can execute only once.
	 */
	private void initData() {
		GetJsonTask task = new GetJsonTask();
		task.execute();
	}

	/**
	 * Prefers the cache. If both the cache and the network yield null, optJSONObject is called on
	 * null and throws; GetJsonTask catches this and shows the network-error toast.
	 */
	private RootVoteData getRootVoteData() {

		JSONObject jsonData = getVoteDataFromDb();
		if (jsonData == null) {
			jsonData = getVoteDataFromNet();
		}
		JSONObject root = jsonData.optJSONObject("root");
		return new RootVoteData(root);

	}

	/**
	 * Always goes to the network and ignores any cached copy.
	 */
	private RootVoteData getRootVoteDataFromNet() {

		JSONObject jsonData = getVoteDataFromNet();
		JSONObject root = jsonData.optJSONObject("root");
		return new RootVoteData(root);
	}

	private JSONObject getVoteDataFromDb() {

		String result = mDatabaseService.getDataByID(VOTEUPDATETIME);
		// An empty or whitespace-only cached value counts as no cache.
		if (result != null && !result.trim().equals("")) {
			return JSONHelper.stringToJson(result);
		}
		return null;

	}

	private JSONObject getVoteDataFromNet() {

		JSONObject json = null;
		try {
			json = NetJson.getJson(NetConstants.VOTEURL);
			// Each successful network fetch overwrites the cached copy, so the next cache read
			// returns this response. A failed one (null) keeps the cached copy.
			if (json != null) {
				mDatabaseService.updateTimeTask(VOTEUPDATETIME, "",
						String.valueOf(json));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(callCreate){
			callCreate = false;
		}else{
			// Rebinds from the shared copy in PeldetixData without a new fetch, so the list
			// reflects that object's current state after returning from another screen.
			adapter.setData(PeldetixData.getRootVoteData());
			adapter.notifyDataSetChanged();
		}
	}

	class VoteAdapter extends BaseAdapter {
		private RootVoteData data;
		private RootVoteData.VoteData voteDatas;

		public void setData(RootVoteData data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			// The count comes from voteNumber, not from the list size, so voteDatas must hold at
			// least that many entries or getView's get call throws.
			return data == null ? 0 : data.voteNumber;
		}

		@Override
		public Object getItem(int position) {
			data.voteDatas.get(position);

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int p = position;

			RelativeLayout item = (RelativeLayout) LayoutInflater.from(
					VoteActivity.this.getApplicationContext()).inflate(
					R.layout.vote_item, parent, false);
			RelativeLayout ll = (RelativeLayout) item
					.findViewById(R.id.vote_item_ll);
			TextView title = (TextView) item.findViewById(R.id.vote_main_title);
			ImageView view = (ImageView) item
					.findViewById(R.id.vote_main_title_detail);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					VoteActivity.this.sysncTool();
					
					String id = voteDatas.id;
					// Records the tapped position in the shared vote data before
					// VoteDetailActivity starts.
					PeldetixData.getRootVoteData().currentVoteIndex = p;
					Intent intent = new Intent(VoteActivity.this,
							VoteDetailActivity.class);
					startActivity(intent);

				}
			};
			ll.setOnClickListener(listener);

			TextView amount = (TextView) item
					.findViewById(R.id.vote_total_count);

			// The voteDatas field is overwritten by each bound row.
			voteDatas = data.voteDatas.get(p);
			title.setText(voteDatas.title);
			amount.setText(voteDatas.amount);

			// Counts longer than three characters are replaced by a background image with no text:
			// "999" is shown as text, "1234" only as the image.
			if (voteDatas.amount.length() > 3) {
				amount.setBackgroundResource(R.drawable.vote_total_count_bg_new);
				amount.setText("");
			}

			return item;
		}

	}

	/**
	 * Loads RootVoteData off the main thread, choosing cache or network from refreshFlag, and
	 * publishes it on success.
	 */
	protected class GetJsonTask extends AsyncTask<String, String, RootVoteData> {

		@Override
		protected RootVoteData doInBackground(String... params) {
			RootVoteData data = null;
			try {
				// The flag is read on the background thread; it is set on the UI thread before the
				// task starts.
				if (refreshFlag) {
					data = getRootVoteDataFromNet();
				} else {
					data = getRootVoteData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(RootVoteData result) {
			// Result is null when any exception occurred while loading.
			if (result != null) {
				PeldetixData.setRootVoteData(result);
				adapter.setData(result);
				adapter.notifyDataSetChanged();
				// Reset only on success, so after a failed refresh the next load, including
				// onCreate's retry path, still goes to the network.
				refreshFlag = false;
			} else {
				// 显示toast
				Toast.makeText(VoteActivity.this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void jumpToHelpActivity() {
		// Passes a state extra of 4 to HelpActivity and plays a vertical transition.
		sysncTool();
		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("state", 4);
        intent.putExtras(bundle);
        intent.setClass(getApplicationContext(), HelpActivity.class);
        startActivity(intent);
        AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}

}
