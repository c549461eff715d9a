/*
 * A list row that shows one DownTaskItem, runs its download through a TaskController and the
 * shared ControlScheduler, and switches between an in-progress layout and a finished layout. The
 * constructor inflates the layout and calls setDataSource, which fills the labels, restores
 * progress from the partial file on disk and wires every button. MyHandler receives status
 * messages, redraws progress and writes pause or start state through DatabaseService. The lock
 * flag is raised when a start or pause request goes out and cleared by PAUSED, STARTED or ERROR,
 * so clicks in between are dropped. Every removal path ends by calling the OnRefreshListener.
 */
package com.peldetix.phone.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.activity.FiguresReportActivity;
import com.peldetix.phone.activity.FiguresVreadActivity;
import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.task.ControlScheduler;
import com.peldetix.phone.task.TaskController;
import com.peldetix.phone.task.TaskUtils;
import com.utils.FileUtils;
import com.utils.NetworkUtils;
import com.utils.Utils;
import com.utils.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FiguresDownView extends LinearLayout {
	/**
	 * MyHandler compares Message.what against these codes; any other value is ignored.
	 */
	public static int PROGRESS_CHANGE = 1;
	public static int DOWNLOAD_SUCCESS = 2;
	public static int ERROR = 3;
	public static int PAUSED = 4;
	public static int STARTED = 5;
	public static int FINISH = 6;

	/**
	 * Holds the finished byte count from the last PROGRESS_CHANGE message; PAUSED writes it back
	 * to the task so the stored record matches the last progress shown.
	 */
	private long finishSize;

	private Handler handler = null;
	private DownTaskItem taskItem = null;
	private TaskController controller = null;

	/**
	 * True means the next play click starts the download. setDataSource resets it from the task
	 * state.
	 */
	private Boolean paused = true;
	/**
	 * Set when a start or pause request is sent and cleared when the matching message arrives;
	 * while set, play, delete and dialog-cancel clicks return at once. DOWNLOAD_SUCCESS sets it
	 * for good, so later toggles are ignored.
	 */
	private Boolean lock = false;

	private Context mContext;
	private DelayImageView cover;
	/** 报纸名称 */
	private TextView publishDate;
	/** 下载时间 */
	private TextView downDate;
	/** 文件大小 */
	private TextView fileSize;
	/** 百分比 */
	private TextView progressSize;
	/** 进度条 */
	private ProgressBar downProgressBar;
	private ImageView play;

	private ImageView delete;
	private TextView tv;
	private ImageView read_finished;
	private ImageView delete_finished;

	private LinearLayout unDownFinish;
	private LinearLayout downFinished;

	private DatabaseService mDatabaseService;

	private OnRefreshListener mOnRefreshListener;

	public FiguresDownView(Context context, DownTaskItem downTaskItem) {
		super(context);
		taskItem = downTaskItem;
		mContext = context;
		mDatabaseService = new DatabaseService(mContext);
		LayoutInflater.from(mContext).inflate(R.layout.figures_download_item,
				this, true);
		cover = (DelayImageView) findViewById(R.id.figures_download_img);
		cover.setSize(100, 158);
		cover.setBackgroundResource(R.drawable.figures_download_img_bg);
		publishDate = (TextView) findViewById(R.id.figures_download_papername);
		downDate = (TextView) findViewById(R.id.figures_download_time);
		fileSize = (TextView) findViewById(R.id.figures_download_filesize);
		progressSize = (TextView) findViewById(R.id.figures_download_item_value);
		downProgressBar = (ProgressBar) findViewById(R.id.figures_download_item_progress);
		downProgressBar.setProgress(0);
		play = (ImageView) findViewById(R.id.figures_download_play);
		delete = (ImageView) findViewById(R.id.figures_download_delete_unfinish);
		read_finished = (ImageView) findViewById(R.id.figures_download_finished_read);
		delete_finished = (ImageView) findViewById(R.id.figures_download_finished_delete);
		unDownFinish = (LinearLayout) findViewById(R.id.figures_download_unfinish_layout);
		downFinished = (LinearLayout) findViewById(R.id.figures_download_finished_layout);

		setDataSource();
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that runs setDataSource, and handleMessage may touch the views directly.
	 */
	private final class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == PROGRESS_CHANGE) {

				// 更新ui：进度
				float progress = 0;
				// A total of zero would divide by zero, so progress stays 0 and finishSize keeps
				// its previous value.
				if (taskItem.getTotalSize() != 0) {
					finishSize = taskItem.getFinishedSize();
					progress = (float) taskItem.getFinishedSize()
							/ (float) taskItem.getTotalSize() * 100;
				}
				String size = String.valueOf(taskItem.getTotalSize()
						/ (float) (1024 * 1024));
				// Keeps one decimal digit by cutting, not rounding: 5,242,880 bytes gives 5.0,
				// which shows as "5.0M".
				fileSize.setText(size.substring(0, size.indexOf('.') + 2) + "M");
				downProgressBar.setProgress((int) progress);
				String descString = String.valueOf(progress);
				// Truncated the same way: 37.56 shows as "37.5%", and 100.0 as "100.0%".
				descString = descString.substring(0, descString.indexOf('.') + 2);
				progressSize.setText(descString + "%");
			} else if (msg.what == DOWNLOAD_SUCCESS) {
				// Stays true, so the play and delete handlers reject every later click on this
				// row.
				lock = true;
				play.setVisibility(View.GONE);

				downProgressBar.setProgress(100);
				delete.setVisibility(View.GONE);
				progressSize.setText(R.string.start_install);
			} else if (msg.what == FINISH) {
				delete.setVisibility(View.INVISIBLE);
				unDownFinish.setVisibility(View.GONE);
				downFinished.setVisibility(View.VISIBLE);
				// Opens the item by the same three-way choice as jumToRead: extracted json, then
				// the downloaded archive, then removal.
				cover.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						String fileName = BaseActivity.DOWNLOAD_ROOT_CATALOG + taskItem.getId()
								+ "/" + "json";
						String updatefile = BaseActivity.DOWNLOAD_ROOT_CATALOG + taskItem.getId()
								+ "/" + TaskUtils.getDownloadingFileName(taskItem.getUrl());
						if (fileIsExists(fileName)) {
							jumpToRead();
						} else if (fileIsExists(updatefile)) {
							upAgain();
						} else {
							deleteData();
						}
						
					}
				});
			} else if (msg.what == ERROR) {
				synchronized (lock) {
					lock = false;
				}
				// A failed download is dropped from the database, and the listener is told to
				// remove the row.
				mDatabaseService.deleteDownById(taskItem.getId());
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(FiguresDownView.this);
				}
			} else if (msg.what == PAUSED) {
				// Writes only while a request is outstanding, so PAUSED messages that no click on
				// this row asked for never reach the database.
				if (lock) {
					lock = false;
					taskItem.setFinishedSize(finishSize);
					taskItem.setState(DownTaskItem.PAUSE);
					mDatabaseService.updateDownTask(taskItem);
				}
			} else if (msg.what == STARTED) {
				if (lock) {
					lock = false;
					taskItem.setState(DownTaskItem.PLAY);
					mDatabaseService.updateDownTask(taskItem);
				}
			}
		}
	}

	/**
	 * Sets the labels and layout from the task state. It starts or pauses the controller to match
	 * that state, reads the partial file's size to restore progress, and attaches every click
	 * listener. Called from the constructor.
	 */
	public void setDataSource() {
		publishDate.setText(taskItem.getNespaperName());
		downDate.setText(taskItem.getCreateTime());
		// 设置大小
		String size = String.valueOf(taskItem.getTotalSize()
				/ (float) (1024 * 1024));
		fileSize.setText(size.substring(0, size.indexOf('.') + 2) + "M");
		// A finished task shows its first local page image as the cover. Otherwise the cover is
		// fetched from the task's cover URL.
		if (taskItem.getStatus() == DownTaskItem.FINISHED) {
			unDownFinish.setVisibility(View.GONE);
			downFinished.setVisibility(View.VISIBLE);
			play.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			cover.loadImage(mContext.getApplicationContext(), BaseActivity.DOWNLOAD_ROOT_CATALOG
					+ taskItem.getId() + "/" + "image/page", "page_01.jpg",true,0);
			cover.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumToRead();
				}
			});

		} else {
			unDownFinish.setVisibility(View.VISIBLE);
			downFinished.setVisibility(View.INVISIBLE);
			play.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			cover.loadImage(mContext.getApplicationContext(), null,
					taskItem.getCoverUrl(),false,2);
			// The handler and controller are built only once, so calling this method again reuses
			// them.
			if (handler == null) {
				handler = new MyHandler();
			}
			// 初始化控制器
			if (controller == null) {
				controller = new TaskController(mContext, taskItem);
			}
			controller.setViewHandler(handler);

			// On the report screen's first load, the stored "continueDown" preference (default
			// true) overrides the saved state. mContext must then be a FiguresReportActivity, or
			// the cast fails.
			if (FiguresReportActivity.firstLoadDownView) {
				boolean downContinue = ((FiguresReportActivity) mContext).getSharedPreferences().getBoolean("continueDown", true);
				if (downContinue) {
					taskItem.setState(DownTaskItem.PLAY);
				} else {
					taskItem.setState(DownTaskItem.PAUSE);
				}
			}

			// 根据状态启动下载，或者暂停下载
			if (taskItem.getState() == DownTaskItem.PLAY) {
				paused = false;
				play.setImageResource(R.drawable.figures_download_pause);
				ControlScheduler.getInstance(mContext).start(controller);
			} else if (taskItem.getState() == DownTaskItem.PAUSE) {
				paused = true;
				play.setImageResource(R.drawable.figures_download_play);
				ControlScheduler.getInstance(mContext).pause(controller);
			}

			float progress = 0;
			if (taskItem.getTotalSize() != 0) {
				// 获取下载完成的文件大小
				String downloadingFileName = BaseActivity.DOWNLOAD_ROOT_CATALOG + taskItem.getId() + "/"
						+ TaskUtils.getDownloadingFileName(taskItem.getUrl());
				// Progress is taken from the length of the partial file on disk, not from the
				// stored value. A missing file counts as 0 bytes.
				if (fileIsExists(downloadingFileName)) {
					try {
						RandomAccessFile randomAccessFile = new RandomAccessFile(
								downloadingFileName, "rw");
						taskItem.setFinishedSize(
								randomAccessFile.length());
						randomAccessFile.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					taskItem.setFinishedSize(0l);
				}
				progress = (float) taskItem.getFinishedSize()
						/ (float) taskItem.getTotalSize() * 100;
				// For example, 10,485,760 of 10,485,760 bytes gives 100. The controller and
				// handler are released, and the play button and bar are hidden.
				if (progress == 100) {
					controller = null;
					handler =null;
					play.setVisibility(View.GONE);
					downProgressBar.setVisibility(View.GONE);
				}
			}
			downProgressBar.setProgress((int)progress);
		}

		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 52428800 bytes is 50 × 1024 × 1024. If any check fails, one toast names the
				// first failing check, in the order SD card, free space, network.
				if (Utils.checkSDCard()
						&& NetworkUtils.isNetworkAvailable(getContext())
						&& Utils.getAvailableStore() >= 52428800) {
					// A raised lock means the last request has not been acknowledged yet, so this
					// click is dropped.
					synchronized (lock) {
						if (lock) {
							return;
						}
						lock = true;
						if (paused) {
							paused = false;
							play.setImageResource(R.drawable.figures_download_pause);
							ControlScheduler.getInstance(mContext).start(controller);
						} else {
							paused = true;
							play.setImageResource(R.drawable.figures_download_play);
							ControlScheduler.getInstance(mContext).pause(controller);
						}
					}
				} else if (!Utils.checkSDCard()) {
					Toast.makeText(getContext(), R.string.no_sd,
							Toast.LENGTH_SHORT).show();
				} else if (Utils.getAvailableStore() < 52428800) {
					Toast.makeText(getContext(), R.string.small_sd,
							Toast.LENGTH_SHORT).show();
				} else if (!NetworkUtils.isNetworkAvailable(getContext())) {
					Toast.makeText(getContext(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running download is paused first, and the dialog gets isPause false, so Cancel
				// can resume it.
				if (!paused) {
					synchronized (lock) {
						if (lock) {
							return;
						}
						lock = true;
						paused = true;
						play.setImageResource(R.drawable.figures_download_play);
						ControlScheduler.getInstance(mContext).pause(
								controller);
						createDownloadedConfirmDialog(false).show();
					}
				} else {
					createDownloadedConfirmDialog(true).show();
				}
			}
		});
		delete_finished.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createDownloadedConfirmDialog(true).show();
			}
		});
		read_finished.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumToRead();
			}
		});

	}

	/**
	 * A json entry in the task folder means the content is already extracted. If only the
	 * downloaded file exists, it is unzipped first. If neither exists, the record and folder are
	 * removed.
	 */
	protected void jumToRead() {
		String fileName = BaseActivity.DOWNLOAD_ROOT_CATALOG + taskItem.getId()
				+ "/" + "json";
		String updatefile = BaseActivity.DOWNLOAD_ROOT_CATALOG + taskItem.getId()
				+ "/" + TaskUtils.getDownloadingFileName(taskItem.getUrl());
		if (fileIsExists(fileName)) {
			jumpToRead();
		} else if (fileIsExists(updatefile)) {
			upAgain();
		} else {
			deleteData();
		}
	}

	/**
	 * The reader finds the task through PeldetixData, so the id must be set before the activity
	 * starts. mContext must be an Activity for the transition call.
	 */
	private void jumpToRead() {
		PeldetixData.setId(taskItem.getId());
		Intent intent = new Intent();
		intent.setClass(mContext, FiguresVreadActivity.class);
		mContext.startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	}

	/**
	 * The listener is notified even when deleting the folder throws.
	 */
	private void deleteData() {
		try {
			mDatabaseService.deleteDownById(taskItem.getId());
			FileUtils.deleteFile(new File(taskItem.getCatalog()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(FiguresDownView.this);
		}
	}

	/**
	 * When isPause is true, Cancel only closes the dialog. When it is false, the delete click has
	 * paused the download, and Cancel restarts it. Because that click raised lock, the restart
	 * happens only after a PAUSED message has cleared it; otherwise Cancel just returns. Enter
	 * removes the record and folder, then the controller, then notifies the listener.
	 */
	public Dialog createDownloadedConfirmDialog(final boolean isPause) {
		return new AlertDialog.Builder(mContext).setTitle(
				mContext.getString(R.string.delete_prompt)).setMessage(
				mContext.getString(R.string.delete_message)).setNegativeButton(
				R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (!isPause) {
							synchronized (lock) {
								if (lock) {
									return;
								}
								lock = true;
								paused = false;
								play
										.setImageResource(R.drawable.figures_download_pause);
								ControlScheduler.getInstance(mContext).start(
										controller);
								dialog.dismiss();
							}
						}
					}
				}).setPositiveButton(R.string.enter,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The removal runs at a lower priority; the UI thread gets its own back after.
						int priority = Thread.currentThread().getPriority();
						Thread.currentThread().setPriority(3);
						try {
							mDatabaseService.deleteDownById(taskItem
									.getId());
							FileUtils.deleteFile(new File(taskItem
									.getCatalog()));
						} catch (IOException e) {
							e.printStackTrace();
						}
						Thread.currentThread().setPriority(priority);

						// The scheduler entry is deleted after the files, even if removing the
						// files failed.
						ControlScheduler.getInstance(mContext).delete(
								controller);
						dialog.dismiss();
						if (mOnRefreshListener != null) {
							mOnRefreshListener.onRefresh(FiguresDownView.this);
						}
					}
				}).create();
	}

	public void setOnRefreshListener(OnRefreshListener mOnRefresh) {
		mOnRefreshListener = mOnRefresh;
	}

	/**
	 * Called after this row's task has been removed (on error, on delete, or when its files are
	 * missing), so the owner can drop the row.
	 */
	public interface OnRefreshListener {

		void onRefresh(FiguresDownView downView);

	}

	/**
	 * The reader is opened only when extraction succeeds; a failure shows the load-failed toast.
	 */
	private void upAgain(){
		File downFile;
		try {
			// The archive is read from the task's catalog folder and extracted into that same
			// folder, which is where jumpToRead's reader expects the json.
			downFile = new File(taskItem.getCatalog(), taskItem.getFileName()); 
			ZipUtils.upZipFile(downFile, taskItem.getCatalog());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, R.string.data_load_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		jumpToRead();
	}
	
	private boolean fileIsExists(String file) {
		return new File(file).exists();
	}

}
