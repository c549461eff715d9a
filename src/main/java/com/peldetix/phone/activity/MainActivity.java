/*
 * Hosts the app's five main screens as child activities inside one FrameLayout, switched from a
 * row of five image tabs. onCreate loads the tab icons and two shared backgrounds, stores the
 * saved user id and the screen size in PeldetixData, broadcasts a "StartService" intent and starts
 * the news screen as the first child. Each ClickListener resets every tab to the unselected
 * background, highlights its own tab and swaps the container's content for the decor view of its
 * child activity. The options menu either runs VersionCheckTask, which compares the installed
 * versionName with the server's and offers a download link, or opens the exit dialog.
 */
package com.peldetix.phone.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.task.ControlScheduler;
import com.utils.AnimCommon;
import com.utils.ExitApplication;
import com.utils.MemoryUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivityGroup supplies getLocalActivityManager, which starts each tab's activity under a string
 * id and returns its window.
 */
public class MainActivity extends ActivityGroup  {
	/**
	 * Holds one child's decor view at a time; every tab switch removes all views before adding the
	 * next.
	 */
	private FrameLayout container = null;
	/**
	 * Last version-check task, kept so a new check is not started while one is still running.
	 */
	private VersionCheckTask mVersionCheckTask;
	/**
	 * itemSelectedBg and itemNnselectedBg are each shared by all five tab views, so initAllItem
	 * must run before one tab is highlighted.
	 */
	private Drawable newsDrawable, newspaperDrawable, atlasDrawable,
			voteDrawable, collectDrawable, itemSelectedBg, itemNnselectedBg;
	private ImageView newsIv, figuresReportIv, atlasIv, voteIv, collectIv;
	/**
	 * latestVersion and latestUrl are filled by VersionCheckTask.onPostExecute and read later by
	 * createVersionCheckDialog and its positive button.
	 */
	private String latestVersion;
	private String latestUrl;
	/**
	 * Installed version name, set when the check menu item is chosen. It stays null if
	 * getPackageInfo throws before any success, and the check then shows nothing after a
	 * successful response.
	 */
	private String versionName;
	private TabHost mTabHost;
	private SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
		setContentView(R.layout.main);
		sharedPreferences = getSharedPreferences("userApp",
				Context.MODE_PRIVATE);
		// A missing uid in the "userApp" preferences falls back to "-1", so PeldetixData always
		// receives a non-null string.
		String uid = sharedPreferences
				.getString("uid", String.valueOf(-1));
		PeldetixData.setUserId(uid);
		try{
		newsDrawable = getResources().getDrawable(R.drawable.news_item);
		newspaperDrawable = getResources().getDrawable(
				R.drawable.figures_report_item);
		atlasDrawable = getResources().getDrawable(R.drawable.atlas_item);
		voteDrawable = getResources().getDrawable(R.drawable.vote_item);
		collectDrawable = getResources().getDrawable(R.drawable.collect_item);
		itemNnselectedBg = getResources().getDrawable(
				R.drawable.table_host_item_unselected_bg);
		itemSelectedBg = getResources().getDrawable(
				R.drawable.table_host_item_selected_bg);
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		Display display = getWindowManager().getDefaultDisplay();
		PeldetixData.setWidth(display.getWidth());
		PeldetixData.setHeight(display.getHeight());
		// Sent with action "StartService" and extra msg = 1; the exit dialog sends "StopService"
		// with msg = 0.
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("StartService");
		serviceIntent.putExtra("msg", 1);
		sendBroadcast(serviceIntent);
		container = (FrameLayout) findViewById(R.id.containerBody);
		newsIv = (ImageView) findViewById(R.id.news_item_iv);
		figuresReportIv = (ImageView) findViewById(R.id.figures_report_item_iv);
		atlasIv = (ImageView) findViewById(R.id.atlas_item_iv);
		voteIv = (ImageView) findViewById(R.id.vote_item_iv);
		collectIv = (ImageView) findViewById(R.id.collect_item_iv);
		newsIv.setImageDrawable(newsDrawable);
		figuresReportIv.setImageDrawable(newspaperDrawable);
		atlasIv.setImageDrawable(atlasDrawable);
		voteIv.setImageDrawable(voteDrawable);
		collectIv.setImageDrawable(collectDrawable);
		// Resets all five tabs before marking news as selected, so the starting state matches what
		// ClickListener1 produces.
		initAllItem();
		newsIv.setBackgroundDrawable(itemSelectedBg);
		// Uses the same id and flag as ClickListener1, so the first tab shown is the same child
		// that its listener later starts again.
		container.addView(getLocalActivityManager()
				.startActivity("Module1",new Intent(this, NewsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}

	private void initAllItem() {
		newsIv.setBackgroundDrawable(itemNnselectedBg);
		figuresReportIv.setBackgroundDrawable(itemNnselectedBg);
		atlasIv.setBackgroundDrawable(itemNnselectedBg);
		voteIv.setBackgroundDrawable(itemNnselectedBg);
		collectIv.setBackgroundDrawable(itemNnselectedBg);
	}

	/**
	 * News tab; the clicked view v is not read, and the same reset-highlight-swap order is used by
	 * all five listeners.
	 */
	public void ClickListener1(View v) {
		initAllItem();
		newsIv.setBackgroundDrawable(itemSelectedBg);
		container.removeAllViews();
		container.addView(getLocalActivityManager()
				.startActivity("Module1",new Intent(this, NewsActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}

	public void ClickListener2(View v) {
		initAllItem();
		figuresReportIv.setBackgroundDrawable(itemSelectedBg);
		container.removeAllViews();
		// Tabs 2 to 4 use FLAG_ACTIVITY_REORDER_TO_FRONT while tabs 1 and 5 use
		// FLAG_ACTIVITY_CLEAR_TOP, so a revisit under the same id is handled differently by the
		// LocalActivityManager for these tabs.
		container.addView(getLocalActivityManager()
				.startActivity("Module2",new Intent(this, FiguresReportActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
				.getDecorView());
	}

	public void ClickListener3(View v) {
		initAllItem();
		atlasIv.setBackgroundDrawable(itemSelectedBg);
		container.removeAllViews();
		container.addView(getLocalActivityManager()
				.startActivity("Module3",new Intent(this, AtlasActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
				.getDecorView());
	}

	public void ClickListener4(View v) {
		initAllItem();
		voteIv.setBackgroundDrawable(itemSelectedBg);
		container.removeAllViews();
		container.addView(getLocalActivityManager()
				.startActivity("Module4",new Intent(this, VoteActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
				.getDecorView());
	}

	public void ClickListener5(View v) {
		initAllItem();
		collectIv.setBackgroundDrawable(itemSelectedBg);
		container.removeAllViews();
		container.addView(getLocalActivityManager()
				.startActivity("Module5",new Intent(this, CollectActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView());
	}

	/**
	 * 程序退出对话框
	 */
	protected Dialog appExitDialog() {
		// setCancelable(false) means only the two buttons close this dialog. The positive button
		// clears ControlScheduler and broadcasts "StopService" but does not finish this activity
		// itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exit_prompt));
		builder.setMessage(getString(R.string.exit_message));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ControlScheduler.removeAll();
						Intent serViceIntent = new Intent();
						serViceIntent.setAction("StopService");
						serViceIntent.putExtra("msg", 0);
						sendBroadcast(serViceIntent);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu_item supplies the menu_check and menu_quit items handled in onOptionsItemSelected.
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_item, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		switch (id) {
		case R.id.menu_check:
			// A failure reading package info is only printed; versionName then keeps its earlier
			// value, or null if it was never set.
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(
						getPackageName(), 0);
				versionName = packInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without network, as reported by PeldetixData.getNetState, the check does nothing and
			// shows no message.
			if (PeldetixData.getNetState()) {
				VersionCheckTask();
			}
			break;
		case R.id.menu_quit:
			appExitDialog().show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void VersionCheckTask() {
		// Guards against overlapping checks when the menu item is tapped repeatedly.
		if (mVersionCheckTask == null
				|| mVersionCheckTask.getStatus() != AsyncTask.Status.RUNNING) {
			mVersionCheckTask = new VersionCheckTask();
			mVersionCheckTask.execute(new String[] { NetConstants.VERSION });
		}
	}

	protected class VersionCheckTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				// Any exception in the request leaves json null, which onPostExecute reports as
				// data_load_fail.
				json = NetJson.getJson(params[0]);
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
					// getJSONObject throws if "root" is missing, which lands in the catch below
					// with data_load_fail. optString returns "" for a missing key, which differs
					// from any real version name and so opens the update dialog.
					JSONObject root = result.getJSONObject("root");
					latestVersion = root.optString("version");
					latestUrl = root.optString("downloadUrl");
					if (versionName != null) {
						// Plain string inequality, not an ordering: installed "1.3" against server
						// "1.2" still opens the update dialog.
						if (!versionName.equals(latestVersion)) {
							createVersionCheckDialog().show();
						} else {
							Toast.makeText(
									MainActivity.this.getApplicationContext(),
									R.string.new_version, Toast.LENGTH_SHORT)
									.show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this.getApplicationContext(),
							R.string.data_load_fail, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MainActivity.this.getApplicationContext(),
						R.string.data_load_fail, Toast.LENGTH_SHORT).show();

			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press opens a fresh exit dialog; false is returned for all keys, back
		// included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			appExitDialog().show();
		}
		return false;
	}

	private Dialog createVersionCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.version_prompt));
		// Message layout: current version, newline, latest version, newline, then the
		// version_message text.
		builder.setMessage(new StringBuilder(getString(R.string.current_version)).append(versionName).append("\n")
				.append(getString(R.string.latest_version)).append(latestVersion).append("\n")
				.append(getString(R.string.version_message)).toString());
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Opens latestUrl, which can be "" when the server omitted downloadUrl.
						browser(latestUrl);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		Dialog dialog = builder.create();
		// Unlike the exit dialog, this one can be dismissed by touching outside it.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public void browser(String url) {
		// startActivity throws ActivityNotFoundException if no installed app handles the parsed
		// Uri.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		startActivity(viewIntent);
	}

	@Override
	protected void onPause() {
		System.out.println("pause");
		// The AnimCommon.in and out pair is applied as a transition only when both values are
		// nonzero, and AnimCommon.clear() is then called.
		if (AnimCommon.in != 0 && AnimCommon.out != 0) {
			super.overridePendingTransition(AnimCommon.in, AnimCommon.out);
			AnimCommon.clear();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Unhooks every cached drawable from its views so none keeps this activity alive after
		// destroy. An out-of-memory error in onCreate leaves the drawable it hit and every later one
		// null.
		MemoryUtils.unbindDrawables(newsDrawable, newspaperDrawable, atlasDrawable, voteDrawable,
				collectDrawable, itemSelectedBg, itemNnselectedBg);
		super.onDestroy();
	}
}
