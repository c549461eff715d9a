/*
 * Runs one resumable download of a DownTaskItem's URL into its catalog folder, then unpacks the
 * file as a zip and records the result in the database. prepare() must run first, because it
 * creates the file and takes its length as the resume offset that run() sends as a byte range.
 * run() copies on a worker thread while pause(), stop() and delete() change the volatile status
 * from other threads. The copy loop checks that status after every chunk, and the outcome goes to
 * a view Handler, a scheduler Handler and a broadcast.
 */
package com.peldetix.phone.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.peldetix.phone.activity.R;
import com.peldetix.phone.data.DownTaskItem;
import com.peldetix.phone.db.DatabaseService;
import com.peldetix.phone.widget.FiguresDownView;
import com.utils.FileUtils;
import com.utils.Utils;
import com.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TaskController implements Runnable {
	
	private static final String TAG = "TaskController";

	public static final int IDLE = 1 << 0; // 闲置
	public static final int INITIALIZED = 1 << 1; // 已初始化
	public static final int PREPARING = 1 << 2; // 正准备
	public static final int PREPARED = 1 << 3; // 已准备
	public static final int STARTED = 1 << 4; // 已开始
	public static final int PAUSED = 1 << 5; // 已暂停
	public static final int STOPPED = 1 << 6; // 已停止
	public static final int DOWNLOAD_SUCCESS = 1 << 7; // 下载成功
	public static final int ERROR = 1 << 8; // 出错
	public static final int DELETED = 1 << 9; // 删除
	public static final int FINISH = 1 << 10; // 下载完成

	private DownTaskItem dataSource;
	private volatile int currentStatus;
	private Context mContext;
	private Handler viewHandler;
	private Handler scheduleHandler;
	private RandomAccessFile randomAccessFile;
	private DatabaseService mDatabaseService;
	private File downloadingFile;

	private long fileLength; // 文件长度
	/**
	 * Both flags start true and gate pause() and stop(); the copy loop sets them true again once
	 * it has acted on a pause or stop.
	 */
	private boolean pauseFinished = true; // 暂停结束
	private boolean stopFinished = true; // 停止结束

	private URL url;
	private HttpURLConnection conn;
	private InputStream in;

	public TaskController(Context context, DownTaskItem dataSource) {
		this.mContext = context;
		this.dataSource = dataSource;
		mDatabaseService = new DatabaseService(context);
		setCurrentStatus(INITIALIZED);
	}

	public void prepare() {
		downloadingFile = new File(dataSource.getCatalog(), dataSource
				.getFileName());
		try {
			// If createNewFile reports false for a missing file, a second attempt is made; an
			// exception here sends ERROR to both handlers and resets the controller.
			if (!downloadingFile.exists() && !downloadingFile.createNewFile()) {
				downloadingFile.createNewFile();
			}
			fileLength = downloadingFile.length();
			randomAccessFile = new RandomAccessFile(downloadingFile, "rw");
			// The file's length is the resume offset: with 4000 bytes on disk, run() asks for
			// bytes=4000- and writes from position 4000.
			randomAccessFile.seek(fileLength);
			dataSource.setFinishedSize(fileLength);
			Utils.close(randomAccessFile);
		} catch (Exception e) {
			e.printStackTrace();
			notifySchedule(ControlScheduler.ERROR);
			notifyView(FiguresDownView.ERROR);
			reset();
		}
	}

	public void run() {
		// A call made while the status is already STARTED returns at once.
		if (currentStatus != STARTED) {
			setCurrentStatus(STARTED);
			notifyView(FiguresDownView.STARTED);

			int progressSize = 0;
			byte[] buf = new byte[1024];
			int c = 0;
			try {
				url = new URL(dataSource.getUrl());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("RANGE", "bytes=" + fileLength + "-");// 设置请求数据的区间
				// A 200 reply means the server ignored the range and is sending the whole file, so
				// writing restarts at offset 0 and progress is cleared.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 服务器忽略区间，返回整个文件：从头写入
					fileLength = 0;
					dataSource.setFinishedSize(fileLength);
				}
				// A partial reply's length covers only the rest: 4000 bytes on disk plus a
				// 6000-byte reply gives a total of 10000. A length of 0 counts as complete, and an
				// unknown length of -1 leaves the total unchanged.
				if (conn.getContentLength() > 0) {
					dataSource.setTotalSize(fileLength + conn.getContentLength());
				} else if (conn.getContentLength() == 0) {
					conn.disconnect();
					url = null;
					dataSource.setTotalSize(fileLength);
					setCurrentStatus(FINISH);
					notifyView(FiguresDownView.FINISH);
					dataSource.setStatus(DownTaskItem.FINISHED);
					dataSource.setState(DownTaskItem.FINISH);
					mDatabaseService.updateDownTask(dataSource);
					notifyReceiver();
					return;
				}
				in = conn.getInputStream();
				randomAccessFile = new RandomAccessFile(downloadingFile, "rw");
				randomAccessFile.seek(fileLength);
				while ((c = in.read(buf, 0, buf.length)) > 0) {
					randomAccessFile.write(buf, 0, c);
					dataSource.setFinishedSize(dataSource.getFinishedSize() + c);
					progressSize++;
					// The status is read after each written chunk, so a pause, stop or delete set
					// from another thread takes effect within one chunk of at most 1024 bytes.
					switch (currentStatus) {
					case STARTED:
						// Progress goes to the view on the first chunk and then on every tenth.
						if (progressSize == 1 || progressSize % 10 == 0) {
							notifyView(FiguresDownView.PROGRESS_CHANGE);
						}
						break;
					case PAUSED:
						// Pausing keeps the partial file, so a later prepare() and run() resume
						// from its length.
						Utils.close(randomAccessFile);
						Utils.close(in);
						conn.disconnect();
						url = null;
						notifySchedule(ControlScheduler.PAUSED);
						notifyView(FiguresDownView.PAUSED);
						pauseFinished = true;
						return;
					case STOPPED:
						Utils.close(randomAccessFile);
						Utils.close(in);
						conn.disconnect();
						url = null;
						// Stopping saves progress to the database before telling the scheduler; no
						// view message is sent.
						mDatabaseService.updateDownTask(dataSource);
						notifySchedule(ControlScheduler.STOPPED);
						stopFinished = true;
						return;
					case DELETED:
						Utils.close(randomAccessFile);
						Utils.close(in);
						conn.disconnect();
						url = null;
						// Deleting removes the database row and the whole catalog folder, not just
						// the downloaded file.
						mDatabaseService.deleteDownById(dataSource.getId());
						try {
							FileUtils.deleteFile(new File(dataSource.getCatalog()));
						} catch (IOException e) {
							e.printStackTrace();
						}
						notifySchedule(ControlScheduler.DELETED);
						return;
					case ERROR:
						Utils.close(randomAccessFile);
						Utils.close(in);
						conn.disconnect();
						url = null;
						notifySchedule(ControlScheduler.ERROR);
						notifyView(FiguresDownView.ERROR);
						return;
					default:
						// Any other status, such as IDLE after reset(), closes the file and stream
						// and returns without any notification.
						Utils.close(randomAccessFile);
						Utils.close(in);
						url = null;
						return;
					}
				}
				setCurrentStatus(DOWNLOAD_SUCCESS);
				notifyView(FiguresDownView.DOWNLOAD_SUCCESS);
				// Unpacking runs before the item is marked finished, so an archive that fails to
				// unpack lands in the IOException branch as ERROR.
				unZip();
				dataSource.setStatus(DownTaskItem.FINISHED);
				dataSource.setState(DownTaskItem.FINISH);
				mDatabaseService.updateDownTask(dataSource);
				notifySchedule(ControlScheduler.SUCCESS);
				notifyView(FiguresDownView.FINISH);
				// notifyReceiver must come before reset(), which clears mContext and both handlers
				// and would make the broadcast and any later messages no-ops.
				notifyReceiver();
				reset();
			} catch (IOException e) {
				setCurrentStatus(ERROR);
				notifySchedule(ControlScheduler.ERROR);
				notifyView(FiguresDownView.ERROR);
				reset();
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (currentStatus == STARTED && pauseFinished == true) {
			setCurrentStatus(PAUSED);
		}
	}

	public void stop() {
		if ((currentStatus == STARTED || currentStatus == PAUSED)
				&& pauseFinished == true && stopFinished == true) {
			// A paused task has already left the copy loop, so stop() saves and notifies the
			// scheduler itself; for a running task it only sets the status, and the loop does the
			// rest.
			if (currentStatus == PAUSED) {
				setCurrentStatus(STOPPED);
				mDatabaseService.updateDownTask(dataSource);
				notifySchedule(ControlScheduler.STOPPED);
				stopFinished = true;
			} else {
				setCurrentStatus(STOPPED);
			}
		}
	}

	public void delete() {
		setCurrentStatus(DELETED);
	}

	public void reset() {
		setCurrentStatus(IDLE);
		viewHandler = null;
		scheduleHandler = null;
		downloadingFile = null;
		mContext = null;
		mDatabaseService = null;
		Utils.close(randomAccessFile);
		Utils.close(in);
		if (conn != null)
			conn.disconnect();
		this.url = null;
	}

	public void notifyView(int what) {
		if (viewHandler != null) {
			Message msg = new Message();
			msg.what = what;
			viewHandler.sendMessage(msg);
		}
	}

	public void notifySchedule(int status) {
		if (scheduleHandler != null) {
			Message msg = new Message();
			msg.what = status;
			// The controller itself travels as msg.obj so that the scheduler can tell which task
			// sent the status.
			msg.obj = this;
			scheduleHandler.sendMessage(msg);
		}
	}

	private void unZip() throws IOException {
		try {
			// Every entry is checked before anything is extracted, so an archive with one bad
			// entry writes nothing; the archive is deleted only after a successful unpack.
			checkZipEntries(downloadingFile, dataSource.getCatalog());
			ZipUtils.upZipFile(downloadingFile, dataSource.getCatalog());
			downloadingFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	private static void checkZipEntries(File zip, String folder) throws IOException {
		String baseDir = new File(folder).getCanonicalPath();
		// The trailing separator keeps a sibling such as /a/bc from passing as inside /a/b. For
		// folder /a/b, entry x/y.jpg resolves to /a/b/x/y.jpg and passes, while ../c.jpg resolves
		// to /a/c.jpg and is rejected.
		String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				String target = new File(folder, entries.nextElement().getName()).getCanonicalPath();
				if (!target.equals(baseDir) && !target.startsWith(basePrefix)) {
					throw new IOException("Zip entry outside target folder: " + target);
				}
			}
		} finally {
			zipFile.close();
		}
	}

	// 发送Broadcast Action为"ToastAction"的广播
	public void notifyReceiver() {
		if (mContext != null) {
			Intent intent = new Intent();
			intent.setAction("ToastAction");
			String msg = new StringBuilder().append(dataSource.getNespaperName()).append(mContext.getString(R.string.books)).append(mContext.getString(R.string.upzip_finish)).toString();
			intent.putExtra("msg", msg);
			mContext.sendBroadcast(intent);
		}
	}

	public synchronized void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
		Log.i(TAG, new StringBuilder().append(dataSource.getIssueDate())
				.append("  当前任务状态改变为：").append(getStateString(currentStatus))
				.toString());
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public void setScheduleHandler(Handler scheduleHandler) {
		this.scheduleHandler = scheduleHandler;
	}

	public DownTaskItem getDataSource() {
		return dataSource;
	}

	public Handler getScheduleHandler() {
		return scheduleHandler;
	}

	public static String getStateString(int state) {
		// DELETED has no case here, so it and any unknown value map to an empty string.
		String stateStr = "";
		switch (state) {
		case IDLE:
			stateStr = "闲置";
			break;
		case INITIALIZED:
			stateStr = "已初始化";
			break;
		case PREPARING:
			stateStr = "正准备";
			break;
		case PREPARED:
			stateStr = "已准备";
			break;
		case STARTED:
			stateStr = "已开始";
			break;
		case PAUSED:
			stateStr = "已暂停";
			break;
		case STOPPED:
			stateStr = "已停止";
			break;
		case DOWNLOAD_SUCCESS:
			stateStr = "下载成功";
			break;
		case ERROR:
			stateStr = "出错";
			break;
		case FINISH:
			stateStr = "完成";
			break;
		}
		return stateStr;
	}
}
