/*
 * Builds one issue's tile for a row, made of a cover image, a read button and a download button,
 * all bound to one FiguresPaperData. Taps on the cover or the read button open the reader; a tap
 * on the download button queues the issue's zip as a download. Every tap is ignored while
 * DateView.isShowing is set, and a tap without network only shows a toast. A tap first needs the
 * static FiguresReportActivity.hasAuth flag. Without it, the tapped view goes into the activity's
 * v field and checkLogin runs. With it, the action runs and the flag is cleared, so one
 * authorization serves one action.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetix.phone.activity.FiguresCreadActivity;
import com.peldetix.phone.activity.FiguresReportActivity;
import com.peldetix.phone.activity.FiguresVreadActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.data.FiguresPaperData;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.task.TaskController;
import com.peldetix.phone.task.TaskUtils;
import com.utils.NetworkUtils;
import com.utils.Utils;

/**
 * 报纸下载项布局
 * 
 */
public class FiguresMainView extends LinearLayout {

	private DelayImageView cover;
	private Context mContext;
	private FiguresPaperData data;
	private ImageView readBtn;
	private ImageView downBtn;
	/**
	 * Host activity, taken by casting the constructor's context. It receives the tapped view
	 * before a login check and supplies the preferences that choose the reader.
	 */
	private FiguresReportActivity p;
	private DatabaseService mDatabaseService;
	protected DownTaskItem task;
	protected TaskController controller;

	public FiguresMainView(Context context, LinearLayout paperRow, FiguresPaperData data) {
		super(context);

		// The context must be a FiguresReportActivity, or construction fails with a
		// ClassCastException.
		p = (FiguresReportActivity) context;
		this.data = data;
		mContext = context;
		mDatabaseService = new DatabaseService(mContext);
		LayoutInflater.from(context).inflate(R.layout.figures_main_papers_item, this, true);

		TextView issue = (TextView) findViewById(R.id.paper_item_issue);
		// The issue label starts hidden, and the cover image holds it as its notify view.
		issue.setVisibility(INVISIBLE);
		issue.setText(data.issue + "");

		cover = (DelayImageView) findViewById(R.id.paper_item_img);
		cover.setNotifyView(issue);
		cover.setSize(103, 145);
		cover.setBackgroundResource(R.drawable.figures_main_img_bg);
		cover.loadImage(mContext, null, data.cover, false, 2);

		readBtn = (ImageView) findViewById(R.id.paper_item_read);
		downBtn = (ImageView) findViewById(R.id.paper_item_down);

		cover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!DateView.isShowing) {

					if (NetworkUtils.isNetworkAvailable(mContext)) {
						// The flag is cleared only after jumpToRead has started the activity. The
						// next tap on any tile goes back through checkLogin.
						if (!FiguresReportActivity.hasAuth) {
							p.v = v;
							p.checkLogin();
						} else {
							jumpToRead();
							FiguresReportActivity.hasAuth = false;
						}
					} else {
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		readBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!DateView.isShowing) {

					if (NetworkUtils.isNetworkAvailable(mContext)) {
						if (!FiguresReportActivity.hasAuth) {
							p.v = v;
							p.checkLogin();
						} else {
							jumpToRead();
							FiguresReportActivity.hasAuth = false;
						}
					} else {
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		downBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!DateView.isShowing) {

					if (NetworkUtils.isNetworkAvailable(mContext)) {
						if (!FiguresReportActivity.hasAuth) {
							p.v = v;
							p.checkLogin();
						} else {
							// The flag is cleared and the button hidden before the checks. A
							// failed check still uses up the authorization, but the button shows
							// again, so another tap asks for a new one.
							FiguresReportActivity.hasAuth = false;
							downBtn.setVisibility(View.INVISIBLE);
							// The network is checked a second time here, so each failure reason
							// gets its own toast.
							boolean isExit = Utils.checkSDCard();
							long store = Utils.getAvailableStore();
							boolean isNetOk = NetworkUtils.isNetworkAvailable(mContext);
							// The threshold is 1024 * 1024 * 50 = 52,428,800, in whatever unit
							// getAvailableStore returns. The task is queued only if all three
							// checks pass.
							if (isExit && store >= 1024 * 1024 * 50 && isNetOk) {
								task = new DownTaskItem();
								task.setId(data.id);
								task.setNespaperName(data.issue);
								task.setName(data.zip);
								task.setUrl(data.zip);
								task.setCoverUrl(data.cover);
								// The zip URL serves as both the task's name and its URL. The
								// catalog comes from the issue and id, and the file name comes
								// from the URL.
								task.setState(DownTaskItem.PLAY);
								task.setCatalog(TaskUtils.getDownloadCatalog(task.getNespaperName(), task.getId()));
								task.setFileName(TaskUtils.getDownloadingFileName(task.getUrl()));

								Toast.makeText(mContext, data.issue + mContext.getString(R.string.books) + mContext.getString(R.string.add_download), Toast.LENGTH_SHORT).show();

								// The task row is stored before the scheduler starts. syncDownBtn
								// looks up that row, so a tile built later for the same id keeps
								// its download button hidden.
								mDatabaseService.addDownloadTask(task);

								controller = new TaskController(mContext, task);
								ControlScheduler.getInstance(mContext).start(controller);

							} else {
								downBtn.setVisibility(View.VISIBLE);
								// Only the first failed check gets a toast, in this order: no SD
								// card, then low space, then no network.
								if (!isExit) {
									Toast.makeText(mContext, R.string.no_sd, Toast.LENGTH_SHORT).show();
								} else if (store < 1024 * 1024 * 50) {
									Toast.makeText(mContext, R.string.small_sd, Toast.LENGTH_SHORT).show();
								} else if (!isNetOk) {
									Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		syncDownBtn();
	}

	/**
	 * Shows the download button only when the download_task table has no entry for this issue's
	 * id. The constructor calls it once; it can be called again to refresh the button.
	 */
	public void syncDownBtn() {
		if (mDatabaseService.isExitByID(data.id, "download_task")) {
			downBtn.setVisibility(View.INVISIBLE);
		} else {
			downBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 跳转意图
	 */
	protected void jumpToRead() {
		Intent intent = new Intent();
		// The chosen issue is placed in PeldetixData's static fields before the activity starts.
		PeldetixData.setId(data.id);
		PeldetixData.setData(data.dataUrl);
		PeldetixData.setIssue(data.issue);

		intent.setClass(mContext, getIntentActivity());
		// The cast means the context must be an Activity for the slide-left transition to apply.
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 得到intent
	 */
	private Class getIntentActivity() {
		Class clz = FiguresVreadActivity.class;

		SharedPreferences preferences = p.getSharedPreferences();
		// If readDoor is missing, it counts as 0. A value of 0 opens FiguresVreadActivity, and any
		// other value, such as 1, opens FiguresCreadActivity.
		int readDoor = preferences.getInt("readDoor", 0);

		if (readDoor != 0) {
			clz = FiguresCreadActivity.class;
		}

		return clz;
	}
}
