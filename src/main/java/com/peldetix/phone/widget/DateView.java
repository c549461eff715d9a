/*
 * A header showing a year and a month; tapping it toggles a popup with a DateViewDetail calendar.
 * The constructor starts a GetJsonTask that loads calendar JSON in the background. When the
 * activity's refresh flag is false, it uses the DatabaseService cache if that has data. Otherwise
 * it compares the server's updateTime with the stored one and fetches from CALENDARURL only when
 * they differ. The result goes to the detail view. The popup opens only after setInitOver has been
 * called. Closing it tells the detail view selection is finished and makes FiguresReportActivity
 * reload its data.
 */
package com.peldetix.phone.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetix.phone.activity.FiguresReportActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.utils.DateViewPopuWinUtil;
import com.utils.JSONHelper;
import com.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DateView extends LinearLayout {

	/**
	 * This context is cast to FiguresReportActivity in several places, so it must be that
	 * activity.
	 */
	private Context context;
	private FiguresReportActivity activity;

	private DateViewDetail dateDetail;

	/**
	 * Appended to FIGURESMONTHPAGE to form the single key under which the calendar JSON and its
	 * update time are cached.
	 */
	private static String CALENDAR = "calendar";

	private View parentLocal;

	private PopupWindow window;

	private Drawable up;
	private Drawable down;
	private ImageView iView;

	private DatabaseService mDatabaseService;
	private Boolean lock;

	private TextView year, month;
	private ImageView monthsCheck;
	private String updateTime;

	/**
	 * showWindow refuses to open the popup until this is true.
	 */
	private boolean initOver = false;

	public DateView(FiguresReportActivity mActivity, Context mContext,
			View parentLocal) {
		super(mContext);
		this.context = mContext;
		this.activity = mActivity;
		this.parentLocal = parentLocal;

		LayoutInflater.from(mContext).inflate(R.layout.date_view, this, true);

		dateDetail = new DateViewDetail(mContext, this);

		up = getResources().getDrawable(R.drawable.up_arrow);
		down = getResources().getDrawable(R.drawable.down_arrow);
		iView = (ImageView) findViewById(R.id.figures_months_check);
		window = new PopupWindow(dateDetail, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Exposes this popup through a static field; each new DateView replaces the previous one
		// there.
		DateViewPopuWinUtil.window = window;
		monthsCheck = (ImageView) findViewById(R.id.figures_months_check);
		mDatabaseService = new DatabaseService(mContext);
		year = (TextView) findViewById(R.id.figures_years);
		month = (TextView) findViewById(R.id.figures_months);
		this.setOnClickListener(click);

		// Starts loading calendar data during construction.
		initData();
	}

	/**
	 * Besides opening the popup, this resets refresh to false and triggers the activity's first
	 * data load.
	 */
	public void setInitOver(boolean init) {
		initOver = init;
		// 第一次初始化数据
		FiguresReportActivity reportActivity = (FiguresReportActivity) context;
		reportActivity.refresh = false;
		reportActivity.firstInitData();

	}

	public void initData() {
		new GetJsonTask().execute();
	}

	private void initDateViewDetail(JSONObject obj) {
		if (obj != null)
			dateDetail.initAllDate(obj);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// sysncTool runs on every tap, before the popup is toggled.
			activity.sysncTool();

			if (window != null && window.isShowing()) {
				iView.setImageDrawable(down);
				hideWindow();

			} else {
				iView.setImageDrawable(up);
				showWindow();
			}
		}
	};

	/**
	 * 获取数据，数据库中没有时从网络获取
	 */
	private JSONObject getDataByDb() {
		// A null or empty cached string falls back to a network fetch, which also refills the
		// cache.
		String obj = mDatabaseService.getDataByID(FiguresReportActivity.FIGURESMONTHPAGE + CALENDAR);
		JSONObject getJSON = null;
		if (obj == null || obj.equals("")) {
			getJSON = getData();
		} else {
			getJSON = JSONHelper.stringToJson(obj);
		}
		return getJSON;
	}

	private JSONObject getData() {
		JSONObject getJSON = null;
		try {
			getJSON = NetJson.getJson(NetConstants.CALENDARURL);
			if (getJSON != null) {
				// Stores the JSON text together with updateTime, the value updateNow last read
				// from the server.
				mDatabaseService.updateTimeTask(FiguresReportActivity.FIGURESMONTHPAGE + CALENDAR,
						updateTime, String.valueOf(getJSON));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			getJSON = null;
		}
		return getJSON;
	}

	protected class GetJsonTask extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject getJSON = null;
			try {
				FiguresReportActivity reportActivity = (FiguresReportActivity) context;
				// With refresh false, any cached data is returned at once without checking the
				// server's update time.
				if (!reportActivity.refresh) {
					getJSON = getDataByDb();
					if (getJSON != null) {
						return getJSON;
					}
				}
				// The update stamp decides the source: a changed or missing stored time means a
				// fresh download, otherwise the cache is read.
				JSONObject jsonID = NetJson.getJson(NetConstants.CALENDARUPDATEURL);
				boolean update = updateNow(FiguresReportActivity.FIGURESMONTHPAGE + CALENDAR, jsonID);
				if (update) {
					getJSON = getData();
				} else {
					getJSON = getDataByDb();
				}
			} catch (JSONException e) {
				// On a JSONException, getJSON keeps whatever it held when the exception was
				// thrown.
				e.printStackTrace();
			}
			return getJSON;
		}

		@Override
		protected void onPostExecute(JSONObject obj) {
			// A null result leaves the detail view unchanged.
			if (obj != null)
				initDateViewDetail(obj);
		}
	}

	/**
	 * 判断是否当前使用的为最新数据
	 */
	private boolean updateNow(String table, JSONObject object) {
		// Returns true when no time is stored or the stored time differs from the server's, and
		// false when the stamp is null or the times are equal. For example, stored "A" and server
		// "A" give false; server "B" gives true. As a side effect it sets updateTime for getData.
		boolean result = false;
		if (object != null) {
			JSONObject rs = object.optJSONObject("root");
			updateTime = rs.optString("updateTime");
			String nowTime = mDatabaseService.getTimeByID(table);
			if (!Utils.isEmpty(nowTime)) {
				if (!updateTime.equals(nowTime)) {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 设置日历显示年月
	 */
	public void excuteDate(String year, String month) {
		this.year.setText(year);
		this.month.setText(month);
	}

	/**
	 * 获得选中的年
	 */
	public String getYear() {
		return year.getText().toString();
	}

	/**
	 * 获得选中的月
	 */
	public String getMonth() {
		return month.getText().toString();
	}

	private void showWindow() {
		if (window == null) {
			// Only used when no window exists; this one fills the parent.
			window = new PopupWindow(dateDetail, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
		if (initOver && window != null) {
			// Placed 100 pixels below the top-left of parentLocal's window.
			window.showAtLocation(parentLocal, Gravity.LEFT | Gravity.TOP, 0,
					100);
			// Static, so it is shared by every DateView instance.
			isShowing = true;
		} else {
			// 数据尚未初始化完成时提示
			Toast.makeText(context, R.string.no_init_dataview, Toast.LENGTH_SHORT).show();
			// Resets the arrow because the click listener has already switched it to "up".
			iView.setImageDrawable(down);
		}
	}

	public static boolean isShowing = false;

	public void hideWindow() {
		if (window != null) {
			window.dismiss();
			// Order: close the popup, finish the calendar selection, then reload the activity's
			// data from the cache path (refresh false).
			dateDetail.selectFinished();
			FiguresReportActivity reportActivity = (FiguresReportActivity) context;
			reportActivity.refresh = false;
			reportActivity.firstInitData();
			isShowing = false;
			iView.setImageDrawable(down);
		}

	}

}
