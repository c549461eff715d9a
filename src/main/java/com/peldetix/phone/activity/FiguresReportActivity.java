/*
 * Shows a month's report pages as rows of three under a title bar whose centre holds a date
 * picker, caching each month's JSON in a database keyed by FIGURESMONTHPAGE plus year and month.
 * Loading runs in two GetJsonTask steps: type 1 fetches the server's updateTime and compares it
 * with the stored one, and only when they differ type 2 fetches the pages, saves them with that
 * time and draws them. The refresh and isAuto flags carry state between these steps. The right
 * title button swaps between the pages and a download view once loading ends, and CheckLoginTask
 * verifies the stored user before replaying a stored click.
 */
package com.peldetix.phone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.data.FiguresPaperData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.widget.DateView;
import com.peldetix.phone.widget.FiguresPaperPageRow;
import com.utils.AnimCommon;
import com.utils.DateViewPopuWinUtil;
import com.utils.JSONHelper;
import com.utils.NetworkUtils;
import com.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表报输入主界面，
 */
public class FiguresReportActivity extends PathViewActivity {
	/**
	 * Values of windowState: PLATEBTN while the page rows are shown, DOWNBTN while the download
	 * view replaces them.
	 */
	private static final int DOWNBTN = 1;
	private static final int PLATEBTN = 2;
	/**
	 * Set false the first time the download view is opened; being static, it stays false for later
	 * instances in the same process.
	 */
	public static boolean firstLoadDownView = true;
	
	/**
	 * Task-type strings passed as the second GetJsonTask parameter and turned into ints by
	 * Integer.valueOf for excuteTaskResult; only 1 and 2 have cases there, so 3 and 4 fall to the
	 * default and do nothing.
	 */
	private static String SHOWDATA = "2";
	// 判断是否更新数据
	private static String COMPAREDATE = "1";
	private static String COMPARECALENDAR = "3";
	private static String INITCALENDAR = "4";
	private DateView dateView; // dateView日期控件
	private ImageView rightTitleImg;

	/**
	 * CheckLoginTask clicks this view again after a successful check, so it must be set before
	 * checkLogin is called.
	 */
	public View v;
	// 上报表单年月
	public static String FIGURESMONTHPAGE = "FiguresMonthPage";

	/**
	 * Written by compareUpdateTime from a type 1 result, or from the cached time when offline, and
	 * read when type 2 data is saved.
	 */
	private String updateTime;

	private ArrayList<FiguresPaperData> paperDataList;

	private LinearLayout content;

	/**
	 * True while an update check runs for data already on screen; then an unchanged server time
	 * loads nothing more, and a failed display does not start a new fetch.
	 */
	public boolean refresh = false;

	private DatabaseService mDatabaseService;

	private SharedPreferences sharedPreferences;

	// 用户已登陆标志
	public static boolean hasAuth = false;

	private ProgressDialog progressDialog;

	private boolean firstRequest = true;

	private Drawable titleDownload;
	private Drawable titleBg;
	private Drawable titlePlate;
	private Drawable refreshBtn;
	private Drawable papersRowBg;
	private Drawable shellBg;

	/** 用于记录当前顶部状态 */
	private int windowState = PLATEBTN;

	private LinearLayout figuresMainLoading;
	private TextView tv;
	private LinearLayout dateWidget;
	/**
	 * Set by hideProgress and cleared by showProgress; the right title button switches views only
	 * while it is true.
	 */
	private boolean loadFinished = false;
	
	/**
	 * False only after a manual refresh, so the next type 1 check that finds the cache current
	 * shows the newest-content toast and then sets it back to true.
	 */
	private boolean isAuto = true;

	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.figures_main);
		initTitle();
		ImageView leftTitleImg = (ImageView) findViewById(R.id.main_title_left_img);
		rightTitleImg = (ImageView) findViewById(R.id.main_title_right_figures);
		RelativeLayout titleRl = (RelativeLayout) findViewById(R.id.main_title_rl);
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_title_center_ll);
		figuresMainLoading = (LinearLayout) findViewById(R.id.figures_main_loading);

		content = (LinearLayout) findViewById(R.id.figures_main_scoll);

		titleBg = getResources().getDrawable(R.drawable.paper_title_bg);
		titlePlate = getResources().getDrawable(R.drawable.figures_main);
		refreshBtn = getResources().getDrawable(
				R.drawable.figures_title_refresh);
		titleDownload = getResources().getDrawable(
				R.drawable.figures_title_download);
		papersRowBg = getResources().getDrawable(R.drawable.figures_plate_bg);
		shellBg = getResources().getDrawable(R.drawable.figures_main_papershell);
		mDatabaseService = new DatabaseService(getApplicationContext());
		// 表报的刷新图片
		leftTitleImg.setImageDrawable(refreshBtn);
		// 下载图片
		rightTitleImg.setImageDrawable(titleDownload);
		// 设置标题背景
		titleRl.setBackgroundDrawable(titleBg);

		// Mode 0 is Context.MODE_PRIVATE; the lazy getSharedPreferences() below uses the same name
		// and mode.
		sharedPreferences = getSharedPreferences("userApp", 0);

		rightTitleImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sysncTool();
				// The rows are cleared on every click, even when loadFinished is false and no view
				// is switched in.
				content.removeAllViews();
				DateViewPopuWinUtil.hideWindow();
				
				if (loadFinished) {
					if (windowState == PLATEBTN) {
						// The label is created once and reused each time the download view
						// replaces the date picker.
						if (tv == null) {
							tv = new TextView(FiguresReportActivity.this);
							tv.setTextColor(Color.parseColor("#FFFFFF"));
							tv.setTextSize(18);
							tv.setGravity(Gravity.CENTER);
							tv.setText(R.string.download_title);
						}
						dateWidget.removeAllViews();
						dateWidget.addView(tv);
						content.removeAllViews();
						content.addView(new DownView(FiguresReportActivity.this));

	    				dateWidget.setClickable(false);
	    				rightTitleImg.setImageDrawable(titlePlate);
	    				leftTitleImg.setVisibility(View.INVISIBLE);
	    				windowState = DOWNBTN;
	    				
	    				firstLoadDownView = false;
	    				
	    			} else if (windowState == DOWNBTN) {
	    				// Returning to the page view reloads the cached month and starts a new
	    				// update check, since the rows were removed above.
	    				firstInitData();
	    				rightTitleImg.setImageDrawable(titleDownload);
	    				dateWidget.removeAllViews();
	    				dateWidget.addView(dateView);
	    				dateWidget.setVisibility(View.VISIBLE);
	    				leftTitleImg.setVisibility(View.VISIBLE);
	    				dateWidget.setClickable(true);
	    				windowState = PLATEBTN;
	    			}
				}
				
			}
		});

		leftTitleImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A manual refresh sets refresh and clears isAuto, so an update check that finds
				// the cache current reports it with a toast; initDateView then reinitialises the
				// existing DateView.
				if (checkNet()) {
					refresh = true;
					isAuto = false;
					initDateView();
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				sysncTool();
				DateViewPopuWinUtil.hideWindow();
			}
		});
		initDateView();
		// Shows the loading panel, which stays up until addPaperData calls hideProgress.
		showProgress();
	}

	/**
	 * Builds the month part of the cache key and URLs by concatenating the picker's year and month
	 * with no separator.
	 */
	private String getMonth() {
		return dateView.getYear() + "" + dateView.getMonth();
	}

	/**
	 * 初始化数据
	 */
	public void firstInitData() {
		// Shows any cached copy first, then sets refresh before the type 1 check, so a matching
		// server time leaves that copy in place instead of reading it again; with no cache nothing
		// is drawn until a task result arrives.
		JSONObject data = getDataByDb();
		if (data != null) {
			showData(data);
		}
		refresh = true;
		initData();
	}

	private boolean checkNet() {
		return NetworkUtils.isNetworkAvailable(this);
	}

	/**
	 * 加载进度条并开始
	 */
	public void showProgress() {
		// The loading panel is shown only on the first call; later calls just clear loadFinished.
		if (figuresMainLoading != null && firstRequest) {
			figuresMainLoading.setVisibility(View.VISIBLE);
			firstRequest = false;
		}
		loadFinished = false;
	}

	/**
	 * 停止加载进度条
	 */
	public void hideProgress() {
		if (figuresMainLoading != null) {
			figuresMainLoading.setVisibility(View.INVISIBLE);
		}
		loadFinished = true;
	}

	/**
	 * 初始化或更新数据
	 */
	public void initData() {
		// Starts the type 1 step for the current month; excuteTaskResult compares the reply's
		// root.updateTime with the stored time.
		GetJsonTask updateTask = new GetJsonTask();
		updateTask.execute(new String[] { NetConstants.FIGURESUPDATEBASEURL
				+ getMonth() + NetConstants.FIGURESUPDATEBASEURLSUFFIX,
				FiguresReportActivity.COMPAREDATE });
	}

	private void initDateView() {
		if (dateWidget == null) {
			dateWidget = (LinearLayout) findViewById(R.id.main_title_center_ll);
		}

		if (dateView == null) {
			dateView = new DateView(FiguresReportActivity.this, this,
					findViewById(R.id.main_title_rl));
			dateWidget.addView(dateView);
		} else {
			dateView.initData();
		}
	}

	/**
	 * 判断updateTime是否相同
	 */
	private boolean compareUpdateTime(JSONObject result, String ID) {
		// Returns true only when the database holds a non-empty time for the key and it equals the
		// server's time, so a month never cached always counts as changed; the server time is kept
		// for a following type 2 save.
		updateTime = result.optJSONObject("root").optString("updateTime");
		String currentTime = mDatabaseService.getTimeByID(ID);
		return !Utils.isEmpty(currentTime) && updateTime.equals(currentTime);
	}

	/**
	 * 执行后台任务的结果
	 * 
	 * @param typeValue
	 *            任务类型
	 * @param result
	 *            Json结果
	 */
	private void excuteTaskResult(int typeValue, JSONObject result) {
		// Case 1 has three outcomes. Same time with refresh set: the cache is already shown, so
		// only the flags reset, with a toast if the refresh was manual. Same time without refresh:
		// the cached copy is drawn. Different or no stored time: getData fetches the full data as
		// type 2.
		switch (typeValue) {
		case 1: // 判断是否更新数据
			boolean isNew = compareUpdateTime(result,
					FiguresReportActivity.FIGURESMONTHPAGE + getMonth());
			if (isNew && refresh) {
				if (!isAuto) {
					Toast.makeText(this, R.string.figures_newest_content, Toast.LENGTH_LONG).show();
					isAuto = true;
				}
				refresh = false;
			} else if (isNew && !refresh) {
				JSONObject data = getDataByDb();
				showData(data);
				break;
			} else {
				getData();
				break;
			}
			break;
		case 2: // 保存并显示数据
			// This stores the updateTime kept by the last type 1 check (offline, the cached copy's
			// own time), so a type 1 result must arrive before type 2 for the stored time to match
			// this data.
			mDatabaseService.updateTimeTask(FiguresReportActivity.FIGURESMONTHPAGE + getMonth(),
					updateTime, String.valueOf(result));
			showData(result);
			break;
		default:
			break;
		}
	}

	private JSONObject getDataByDb() {
		// A missing or empty entry both give null, so callers treat them alike.
		String data = mDatabaseService.getDataByID(FiguresReportActivity.FIGURESMONTHPAGE + getMonth());
		if (data == null || data.equals("")) {
			return null;
		}
		return JSONHelper.stringToJson(data);
	}

	private void getData() {
		// Offline this only shows a toast, leaving the current rows as they are.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			GetJsonTask dataTask = new GetJsonTask();
			dataTask.execute(new String[] {
					NetConstants.FIGURESBASEURL + getMonth()
							+ NetConstants.FIGURESBASEURLSUFFIX,
					FiguresReportActivity.SHOWDATA });
		} else {
			Toast.makeText(getApplicationContext(), R.string.network_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void showData(JSONObject root) {
		try {
			// A null root or any parse failure shows the no-data toast and, as in addPaperData,
			// falls back to a full fetch unless the data came from one.
			if (root == null) {
				throw new RuntimeException("获取数据失败");
			}
			JSONArray issueData = root.optJSONObject("root").optJSONArray(
					"issueData");
			addPaperData(issueData);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.figures_no_data,
					Toast.LENGTH_SHORT).show();
			if (!refresh) {
				getData();
			}
		}
	}

	private void addPaperData(JSONArray paperData) {

		// Clearing rows and hiding progress come before parsing, so even an empty or failing
		// result ends the loading state and lets the title buttons work.
		content.removeAllViews();

		hideProgress();

		try {

			int paperDataSize;

			if (paperData == null) {
				paperDataSize = 0;
			} else {
				paperDataSize = paperData.length();
			}
			// An empty or missing issueData is treated as no data. Shown from the cache (refresh not
			// yet set) it triggers a full fetch; once refresh is set, the data came from that check,
			// so asking again would only bring the same answer.
			if (paperDataSize == 0) {
				Toast.makeText(getApplicationContext(),
						R.string.figures_no_data, Toast.LENGTH_SHORT).show();
				if (!refresh) {
					getData();
				}
			} else {
				/** 每行3份，计算行数 */
				int row = (paperDataSize - 1) / 3 + 1;
				// Items are laid out highest index first, three per row. With 7 items: row = 6/3+1
				// = 3; row 0 takes indices 6,5,4, row 1 takes 3,2,1, and row 2 gets end = 7-6 = 1
				// and takes index 0.
				for (int i = 0; i < row; i++) {
					int end;
					if ((i + 1) * 3 < paperDataSize) {
						end = 3;
					} else {
						end = paperDataSize - i * 3;
					}
					// A new list per row is handed to FiguresPaperPageRow together with the shell
					// background.
					paperDataList = new ArrayList<FiguresPaperData>();
					for (int j = paperDataSize - 1 - i * 3; j > paperDataSize
							- 1 - i * 3 - end; j--) {
						if (j < paperDataSize) {
							FiguresPaperData mPaperData = new FiguresPaperData(
									paperData.getJSONObject(j));
							paperDataList.add(mPaperData);
						}
					}

					FiguresPaperPageRow rowView = new FiguresPaperPageRow(this,
							paperDataList, shellBg);
					content.addView(rowView, layoutParams);
				}
			}
		} catch (JSONException e) {
			// A malformed entry stops layout at that row; rows already added stay on screen.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		// The date popup is closed before pausing, as it is on every title click.
		DateViewPopuWinUtil.hideWindow();
		StatService.onPause(this);
		super.onPause();
	}

	/**
	 * One request per instance: params[0] is the URL and params[1] the task type. The type is
	 * recorded only when the download succeeds.
	 */
	protected class GetJsonTask extends AsyncTask<String, String, JSONObject> {
		// 定义任务类型
		private String typeValue = "";

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			if (checkNet()) {
				try {
					json = NetJson.getJson(params[0]);
					typeValue = params[1];
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no network, cached data is passed as type 2, so it is shown and saved again
				// under the current key, with its own stored time.
				typeValue = SHOWDATA;
				updateTime = mDatabaseService.getTimeByID(FiguresReportActivity.FIGURESMONTHPAGE + getMonth());
				json = getDataByDb();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Only a non-null result reaches excuteTaskResult, so an empty typeValue from a failed
			// download is never parsed.
			if (result != null) {
				excuteTaskResult(Integer.valueOf(typeValue), result);
			} else {
				Toast.makeText(getApplicationContext(), R.string.network_error,
						Toast.LENGTH_SHORT).show();
				content.removeAllViews();
			}
		}
	}
	
	

	/**
	 * CheckLoginTask shows a progress dialog until its result is handled.
	 */
	public void checkLogin() {
		sysncTool();
		CheckLoginTask t = new CheckLoginTask();
		t.execute();
	}

	private void startLoginActivity(boolean login) {
		// Records the choice from showDialog, true for the login button and false for the register
		// button, before opening LoginActivity.
		PeldetixData.setLogin(login);
		Intent intent = new Intent(FiguresReportActivity.this,
				LoginActivity.class);
		startActivity(intent);
	}

	public void showLoadingProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setMessage(getString(R.string.auth));
		progressDialog.show();
	}
	
	public void showTimeOutDialog() {
		// Shown when the server's endDate has passed; its single button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.systemTitle);
		builder.setMessage(R.string.dialog_content1);
		builder.setNeutralButton(R.string.enter,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * 登录弹出框
	 */
	public void showDialog() {
		// Either button opens LoginActivity, passing the flag that matches the button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.systemTitle);
		builder.setMessage(R.string.dialog_content1);
		builder.setPositiveButton(R.string.login,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoginActivity(true);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.regist,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startLoginActivity(false);
						dialog.dismiss();
					}
				});

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	public void dismissProgressDialog() {
		// Needs showLoadingProgressDialog to have run first; CheckLoginTask calls them in that
		// order.
		progressDialog.dismiss();
	}

	public SharedPreferences getSharedPreferences() {
		// Fills the field if it is still null, using the same name and mode as onCreate.
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("userApp", 0);
		}
		return sharedPreferences;
	}

	public class CheckLoginTask extends AsyncTask<String, String, JSONObject> {
		private boolean showDialog = false;
		private boolean showTimeOutDialog = false;

		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject object = null;
			JSONObject json = null;
			try {
				// A missing or "0" uid in the preferences, or a null or "-1" user id in
				// PeldetixData, shows the login dialog without contacting the server.
				if (sharedPreferences.getString("uid", "0").equals("0")) {
					showDialog = true;
					return object;
				}
				if (PeldetixData.getUserId() == null
						|| PeldetixData.getUserId().equals("-1")) {
					showDialog = true;
					return object;
				}
				String userId = PeldetixData.getUserId();
				if (userId == null) {
					return object;
				}
				json = NetJson.authPeldetix(userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Authorisation needs root.result to be the string "true" and today, formatted
			// yyyyMMdd, to be no later than endDate. The fixed-width format makes string order
			// match date order; a missing endDate is the empty string, which compares smaller, so
			// it counts as expired.
			boolean authorized = false;
			if (json != null) {
				JSONObject root = json.optJSONObject("root");
				if (root != null && root.optString("result").equals("true")) {
					String endDate = root.optString("endDate");
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"yyyyMMdd");
					String date = sDateFormat.format(new Date());
					if (date.compareTo(endDate) > 0) {
						showTimeOutDialog = true;
					} else {
						authorized = true;
					}
				}
			}
			// The login dialog comes first, then expiry, then success, which sets hasAuth and
			// replays the click on v. A null reply without a login problem is a network error; any
			// other reply also shows the login dialog.
			if (showDialog) {
				showDialog();
				showDialog = false;
			} else {
				if (showTimeOutDialog) {
					showTimeOutDialog();
					showTimeOutDialog = false;
				} else if (authorized) {
					hasAuth = true;
					v.performClick();
				} else if (json == null) {
					Toast.makeText(getApplicationContext(),
							R.string.network_error, Toast.LENGTH_SHORT).show();
				} else {
					showDialog();
				}
			}
			// The progress dialog is closed after whichever dialog or action above has started.
			dismissProgressDialog();
		}

	}
	
	@Override
	protected void jumpToHelpActivity() {
		sysncTool();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The help screen receives state 2 in its extras.
		bundle.putInt("state", 2);
		intent.putExtras(bundle);
		intent.setClass(getApplicationContext(), HelpActivity.class);
		startActivity(intent);
		AnimCommon.set(R.anim.push_top_in, R.anim.push_bottom_out);
	}
}
