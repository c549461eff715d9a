/*
 * Base screen for the app: it hides the window title, registers each instance with ExitApplication
 * and exposes shared storage directory paths under external storage. It saves and restores
 * PeldetixData's id and read state across recreation. It also inflates a menu whose items either
 * check for a new version or ask to exit. The version check reads the installed versionName, then
 * runs VersionCheckTask against NetConstants.VERSION. The result is either an update dialog that
 * opens the download link in a browser, or a toast.
 */
package com.peldetix.phone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.logic.NetConstants;
import com.peldetix.phone.logic.NetJson;
import com.peldetix.phone.task.ControlScheduler;
import com.utils.ExitApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity{
	/**
	 * Each path is built once when the class loads, from the external storage root plus a fixed
	 * suffix such as /peldetix/img/atlas/. Each ends with a slash so a file name can be appended.
	 */
	public static final	String NEWSIMGDIR = Environment.getExternalStorageDirectory()+"/peldetix/img/news/";
	public static final	String PAPERIMGDIR = Environment.getExternalStorageDirectory()+"/peldetix/img/paper/";
	public static final	String ATLASIMGDIR = Environment.getExternalStorageDirectory()+"/peldetix/img/atlas/";
	public static final String DOWNLOAD_ROOT_CATALOG =	Environment.getExternalStorageDirectory() + "/peldetix/download/";
	public static final String COLLECTDIR = Environment.getExternalStorageDirectory()+"/peldetix/collect/";
	public static final String VODIODIR = Environment.getExternalStorageDirectory()+"/peldetix/video/";
	/**
	 * Set only by showLoadingProgressDialog and used by dismissProgressDialog, so a show has to
	 * come first.
	 */
	private ProgressDialog progressDialog;
	
	private VersionCheckTask mVersionCheckTask;
	private String versionName,lastestVersion,lastestUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to be called before any content is set, which is why it precedes super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		ExitApplication.getInstance().addActivity(this);
	}
		
	/**
	 * 加载条显示
	 */
	protected void showLoadingProgressDialog() {
		// Each call makes a new dialog and replaces the field, so only the last one shown can be
		// dismissed through it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setMessage(getString(R.string.post_loadding));
		progressDialog.show();
	}
	
	/**
	 * 加载条取消
	 */
	protected void dismissProgressDialog() {
		progressDialog.dismiss();
	}

	/**
	 * 重新载入该键值对
	 * 
	 * @param savedInstanceState
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// These keys have to match those written in onSaveInstanceState.
		PeldetixData.setId(savedInstanceState.getString("id"));
		PeldetixData.setReadState(savedInstanceState.getBoolean("isDown"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 关闭时重存入数据内容
	 * 
	 * @param outState
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("id", PeldetixData.getId());
		outState.putBoolean("isDown", PeldetixData.isExistByDown());
		super.onSaveInstanceState(outState);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_item, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_check:
			try {
				PackageManager packageManager = getPackageManager();
				// If the lookup fails, versionName keeps its old value; if that is null, the
				// result later shows neither the dialog nor the up-to-date toast.
				PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
				versionName = packInfo.versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Without network the check is skipped with no message.
			if (PeldetixData.getNetState()) {
				VersionCheckTask();
			}
			break;
		case R.id.menu_quit:
			appExitDialog().show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 退出提示框
	 */
	protected Dialog appExitDialog() {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.exit_prompt));
		builder.setMessage(getString(R.string.exit_message));
		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming clears scheduled work and broadcasts a StopService action
						// with msg 0.
						ControlScheduler.removeAll();
						Intent serViceIntent = new Intent();
						serViceIntent.setAction("StopService");
						serViceIntent.putExtra("msg", 0);
						sendBroadcast(serViceIntent);// 发送广播
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * 版本比较
	 */
	private void VersionCheckTask() {
		// Starts a new task unless one is running; a finished AsyncTask cannot be executed again,
		// so a fresh instance is made each time.
		if (mVersionCheckTask == null
				|| mVersionCheckTask.getStatus() 
				!= AsyncTask.Status.RUNNING) {
			mVersionCheckTask = new VersionCheckTask();
			mVersionCheckTask.execute(NetConstants.VERSION);
		}
	}
	/**
	 * 新版本的提示框
	 */
	private Dialog createVersionCheckDialog() {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.version_prompt));
		// The message lists the installed and latest versions on separate lines, then the prompt
		// text.
		builder.setMessage(getString(R.string.current_version) 
				+ this.versionName + "\n"
				+ getString(R.string.latest_version) 
				+ this.lastestVersion + "\n"
				+ getString(R.string.version_message));

		builder.setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						browser(lastestUrl);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * 版本比较
	 */
	protected class VersionCheckTask extends AsyncTask<String, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			try {
				// Any failure leaves json null, which onPostExecute turns into the load-failure
				// toast.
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
					JSONObject root = result.getJSONObject("root");
					lastestVersion = root.getString("version");
					lastestUrl = root.getString("downloadUrl");
					if(null!=versionName){
						// Plain string comparison, so any difference counts as new: installed 1.2
						// against server 1.2.0 shows the dialog, and so does a lower server
						// version.
						if (!versionName.equals(lastestVersion)){
							createVersionCheckDialog().show();
						}else{
							Toast.makeText(getApplicationContext(),R.string.new_version,Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// A missing root, version or downloadUrl key ends up here and shows nothing to
					// the user.
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),R.string.data_load_fail,Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// A version check still running would show its dialog on this destroyed screen.
		if (mVersionCheckTask != null) {
			// cancel(true) also interrupts the worker thread, and a cancelled AsyncTask does not
			// get onPostExecute.
			mVersionCheckTask.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * 跳到更新下载
	 * 
	 * @param path
	 */
	public void browser(String path) {
		// The path is parsed as it is into a view intent, so it has to be a full URI that some app
		// on the device can open.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		startActivity(intent);
	 }
	
}
