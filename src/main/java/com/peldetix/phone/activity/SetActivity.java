/*
 * Shows and edits the app's preference screen, backed by the private "userApp" SharedPreferences.
 * initView binds every row. It reads the stored reading entry, resume-download flag and download
 * count into their labels, and measures the news, paper and atlas image cache folders. Tapping a
 * cache row shows a progress dialog, asks ImageManager to delete that cache, and posts the same
 * number (1, 2 or 3) to myHandler one second later, which closes the dialog and re-measures only
 * that folder. The two choice dialogs write the picked index straight to preferences and refresh
 * the matching label.
 */
package com.peldetix.phone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peldetix.phone.task.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

/**
 * 首选项设置
 */
public class SetActivity extends BaseActivity {
	
	private LinearLayout paperCacheDelete, newsCacheDelete, atlasCacheDelete;
	private TextView paperCacheSize, newsCacheSize, atlasCacheSize;
	private TextView downNumText;//下载数量
	private Button downloadSettings;
	private Button readDoorBtn;
	private TextView readDoorText;//默认阅读入口
	/**
	 * Label prefix from R.string.current_set, put before every current-value text on this screen.
	 */
	private String currentSet;
	private SharedPreferences sharedPreferences;
	/**
	 * Loaded from "continueDown" with default true; the row toggle writes preferences and the
	 * check box but never this field.
	 */
	private boolean continueDown;//断点续传
	private CheckBox currentDown;
	private RelativeLayout readDoor,downNumRelativeLayout,currentDownRelativeLayout;
	/**
	 * readDoorNum is the stored reading entry index; downNum is the stored download count index,
	 * shown to the user as downNum + 1.
	 */
	private int readDoorNum, downNum;
	/**
	 * Replaced by each showLoadingProgressDialog call, so dismissProgressDialog closes the most
	 * recent one.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		
		initView();
	}
	
	 public void onResume() {
	     // Reports the page to the Baidu statistics SDK; paired with StatService.onPause below.
	     StatService.onResume(this);
	     super.onResume();
	 }
	
	 @Override
	 public void onPause() {
	     super.onPause();
	     StatService.onPause(this);
	 }
	
	private void initView() {
		// Every read and write on this screen goes through this store, so it is opened before any
		// row is bound.
		sharedPreferences = getSharedPreferences("userApp", MODE_PRIVATE);
		readDoor = (RelativeLayout) findViewById(R.id.set_read_door);
		readDoorBtn = (Button) findViewById(R.id.read_door_btn);
		readDoorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogRead();
			}
		});
		readDoor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogRead();
			}
		});
		currentSet = this.getResources().getString(R.string.current_set);
		
		newsCacheDelete = (LinearLayout) findViewById(R.id.news_cache_delete_ll);
		paperCacheDelete = (LinearLayout) findViewById(R.id.paper_cache_delete_ll);
		atlasCacheDelete = (LinearLayout) findViewById(R.id.atlas_cache_delete_ll);
		newsCacheSize = (TextView) findViewById(R.id.news_cache_size);
		paperCacheSize = (TextView) findViewById(R.id.paper_cache_size);
		atlasCacheSize = (TextView) findViewById(R.id.atlas_cache_size);
		// If measuring throws, the size labels keep their layout text; the rows below are still
		// bound after the catch.
		try {
			newsCacheSize.setText(getString(R.string.current_cache) + FormetFileSize(getFileSize(new File(NEWSIMGDIR))));
			paperCacheSize.setText(getString(R.string.current_cache) + FormetFileSize(getFileSize(new File(PAPERIMGDIR))));
			atlasCacheSize.setText(getString(R.string.current_cache) + FormetFileSize(getFileSize(new File(ATLASIMGDIR))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		newsCacheDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number passed to deleteCached matches the message code, so myHandler
				// re-measures the same folder; the label is refreshed after a fixed 1000 ms delay,
				// not after a completion signal from deleteCached.
				showLoadingProgressDialog();
				ImageManager.deleteCached(1);
				myHandler.sendEmptyMessageDelayed(1, 1000);
			}
		});
		paperCacheDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingProgressDialog();
				ImageManager.deleteCached(2);
				myHandler.sendEmptyMessageDelayed(2, 1000);
			}
		});
		atlasCacheDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showLoadingProgressDialog();
				ImageManager.deleteCached(3);
				myHandler.sendEmptyMessageDelayed(3, 1000);
			}
		});
		readDoorText = (TextView) findViewById(R.id.set_read_door_content);
		// Index 0 shows 版图 and any other value 目录, matching the item order in showDialogRead.
		readDoorNum = sharedPreferences.getInt("readDoor", 0);
		String doorName = "";
		if (readDoorNum == 0) {
			doorName = "版图";
		} else {
			doorName = "目录";
		}
		readDoorText.setText(currentSet + doorName);
		
		currentDown = (CheckBox) findViewById(R.id.set_continue_down_check_box);
		currentDownRelativeLayout = (RelativeLayout) findViewById(R.id.set_continue_down_relative);
		continueDown = sharedPreferences.getBoolean("continueDown", true);
		currentDown.setChecked(continueDown);
		currentDownRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the box from its current state, e.g. checked becomes false, and commits
				// the new value at once.
				boolean ischecked = currentDown.isChecked() ? false : true;
				currentDown.setChecked(ischecked);
				Editor edit = sharedPreferences.edit();
				edit.putBoolean("continueDown", ischecked);
				edit.commit();
			}
		});
		
		// Default 4 is the index of the fifth choice, so with nothing stored the label shows 5.
		downNum = sharedPreferences.getInt("downNum", 4);
		downNumRelativeLayout = (RelativeLayout) findViewById(R.id.set_down_num_relative);
		downNumText = (TextView) findViewById(R.id.set_down_num_text);
		downloadSettings = (Button) findViewById(R.id.download_settings);
		downloadSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogDownNum();
			}
		});
		downNumText.setText(currentSet + (downNum + 1) + "");
		downNumRelativeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogDownNum();
			}
		});
	}
	
	/** 删除进度条 **/
	protected void showLoadingProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(null);
		progressDialog.setMessage(getString(R.string.clear_cache));
		progressDialog.show();
	}
	
	/** 隐藏加载框 **/
	protected void dismissProgressDialog() {
		progressDialog.dismiss();
	}
	
	/**
	 * Message codes: 1 news, 2 paper, 3 atlas; each case closes the dialog and then re-reads only
	 * that folder's size. The handler is created with the activity on the UI thread, so the
	 * delayed messages run there and may touch views.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 1:
				dismissProgressDialog();
				try {
					newsCacheSize.setText(getString(R.string.current_cache)
							+ FormetFileSize(getFileSize(new File(NEWSIMGDIR))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				dismissProgressDialog();
				try {
					paperCacheSize.setText(getString(R.string.current_cache)
							+ FormetFileSize(getFileSize(new File(PAPERIMGDIR))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				dismissProgressDialog();
				try {
					atlasCacheSize.setText(getString(R.string.current_cache)
							+ FormetFileSize(getFileSize(new File(ATLASIMGDIR))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			
		}
	};
	
	// 取得文件夹大小
	public long getFileSize(File f) throws Exception {
		// Sums file lengths recursively, descending into each subfolder; a folder that does not
		// exist counts as 0. Example: a.jpg of 1000 bytes plus sub/b.jpg of 500 bytes gives 1500.
		long size = 0;
		if (f.exists()) {
			File flist[] = f.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		}
		return size;
	}
	
	// 取得文件大小
	public long getFileSizes(File f) throws Exception {
		// Takes a single file's size from FileInputStream.available(); a missing file is created
		// empty and 0 is returned.
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		} else {
			f.createNewFile();
		}
		return size;
	}
	
	// 转换文件大小
	public String FormetFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.0");
		String fileSizeString = "";
		// Under 102 bytes prints 0.0K; otherwise bytes / 1024 with one decimal and no larger unit,
		// e.g. 1536 gives 1.5K and 2097152 gives 2048.0K.
		if (fileS < 102) {
			fileSizeString = "0.0K";
		} else {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		}
		return fileSizeString;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the slide animation; false is returned for every key, back
		// included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			this.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_top_out);
		}
		return false;
	}
	
	private void showDialogRead() {
		// One editor serves the whole dialog: the stored index preselects the current choice, and
		// a pick commits it, updates the label and closes the dialog.
		final Editor edit = sharedPreferences.edit();
		new AlertDialog.Builder(this)
				.setTitle(R.string.read_door)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { getString(R.string.vread), getString(R.string.cread) },
						sharedPreferences.getInt("readDoor", 0), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								edit.putInt("readDoor", which);
								edit.commit();
								String doorName = "";
								if (which == 0) {
									doorName = "版图";
								} else {
									doorName = "目录";
								}
								readDoorText.setText(currentSet + doorName);
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	private void showDialogDownNum() {
		// Items 1 to 5 map to indices 0 to 4; the index is stored and the label shows index + 1,
		// e.g. picking the third item stores 2 and shows 3.
		final Editor edit = sharedPreferences.edit();
		new AlertDialog.Builder(this)
				.setTitle(R.string.down_num_title_count)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(
						new String[] { 1 + getString(R.string.down_num_title), 2 + getString(R.string.down_num_title),
								3 + getString(R.string.down_num_title), 4 + getString(R.string.down_num_title),
								5 + getString(R.string.down_num_title) }, sharedPreferences.getInt("downNum", 4),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								edit.putInt("downNum", which);
								edit.commit();
								downNumText.setText(currentSet + (which + 1) + "");
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
}
