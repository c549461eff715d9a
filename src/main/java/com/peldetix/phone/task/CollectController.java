package com.peldetix.phone.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.db.DatabaseService;
import com.utils.Utils;
import com.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one collected archive into COLLECTDIR/id. It resumes from the bytes already on disk,
 * unzips the archive and reports the outcome to the scheduler's handler.
 */
public class CollectController implements Runnable {
	private DatabaseService mDatabaseService;
	private File collectFile;

	private long fileLength;
	private URL url;
	private HttpURLConnection conn;
	private InputStream in;
	private RandomAccessFile randomAccessFile;
	private String id;
	private String zipUrl;
	private String tilte;
	private String quotation;
	private int Finished = 1;

	private Handler scheduleHandler;

	// 创建构造函数
	public CollectController(Context context, String id, String zipUrl,
			String title, String quotation) {
		this.id = id;
		this.zipUrl = zipUrl;
		this.tilte = title;
		this.quotation = quotation;
		mDatabaseService = new DatabaseService(context);
	}

	/**
	 * 在线阅读文字 预下载
	 */
	public void prepare() {
		// This must run before run(). It creates the folders and the partial file, and records the
		// file's length as the resume offset.
		File collectRootCatalog = new File(BaseActivity.COLLECTDIR);
		// 判断收藏本文件夹是否存在
		if (!collectRootCatalog.exists()) {
			collectRootCatalog.mkdirs();// 不存在就创建
		}
		File collectFileTEXTDir1 = new File(collectRootCatalog, id);
		if (!collectFileTEXTDir1.exists())// 判断以此id为文件名的文件夹是否存在
		{
			collectFileTEXTDir1.mkdirs();// 不存在就创建
		}
		collectFile = new File(collectFileTEXTDir1,
				TaskUtils.getDownloadingFileName(zipUrl));// 在id文件夹下的下载文件
		try {
			if (!collectFile.exists()) {// 判断下载文件是否存在
				collectFile.createNewFile();// 不存在就创建
			}
			// This is the resume offset. For example, 4096 bytes on disk leads to a request for
			// "bytes=4096-", and writing starts at position 4096 (at 0 when the server sends the
			// whole file instead).
			fileLength = collectFile.length();
			randomAccessFile = new RandomAccessFile(collectFile, "rw");
			randomAccessFile.seek(fileLength);

			// 关闭文件
			Utils.close(randomAccessFile);
		} catch (Exception e) {
			e.printStackTrace();
			// 通知错误信息
			notifySchedule(ControlScheduler.ERROR);
			reset();
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[1024];
		try {
			url = new URL(zipUrl);
			conn = (HttpURLConnection) url.openConnection();
			// 设置断点续传
			conn.setRequestProperty("RANGE", "bytes=" + fileLength + "-");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 服务器忽略区间，返回整个文件：从头写入
				fileLength = 0;
			}
			// 获取取内容长度（未知长度时也下载）
			if (conn.getContentLength() != 0) {
				in = conn.getInputStream();
				// The file is reopened at the same offset so received bytes are appended after the
				// existing ones (or written from the start when the whole file comes back).
				randomAccessFile = new RandomAccessFile(collectFile, "rw");
				randomAccessFile.seek(fileLength);
				int len = 0;
				while ((len = in.read(buf, 0, buf.length)) > 0) {
					randomAccessFile.write(buf, 0, len);
				}
				// 解压
				unZip();
				// 更新收藏任务状态
				mDatabaseService.updateCollectTask(id, zipUrl, tilte,
						quotation, Finished);
				// 通知成功结束信息
				notifySchedule(ControlScheduler.SUCCESS);
				// reset clears scheduleHandler, so it must come after notifySchedule or the
				// notification is lost.
				reset();
				return;
			}
			// 关闭连接
			conn.disconnect();
			url = null;
			mDatabaseService.updateCollectTask(id, zipUrl, tilte, quotation,
					Finished);
		} catch (IOException e) {
			// 通知错误信息
			notifySchedule(ControlScheduler.ERROR);
			reset();
			e.printStackTrace();
		}

	}

	/**
	 * Releases the stream, file, connection and database reference. Notifications are no longer
	 * delivered after this.
	 */
	public void reset() {
		scheduleHandler = null;
		collectFile = null;
		if (mDatabaseService != null) {
			mDatabaseService = null;
		}

		// 关闭资源
		Utils.close(randomAccessFile);
		Utils.close(in);
		// 关闭连接
		if (conn != null) {
			conn.disconnect();
		}
		url = null;
	}

	/**
	 * The message carries this controller as obj. Nothing is sent while no handler is set.
	 */
	public void notifySchedule(int notifyStauts) {
		if (scheduleHandler != null) {
			Message msg = new Message();
			msg.what = notifyStauts;
			msg.obj = this;
			scheduleHandler.sendMessage(msg);
		}
	}

	private void unZip() throws IOException {
		try {
			ZipUtils.upZipFile(collectFile, (BaseActivity.COLLECTDIR + id));
			// The archive is deleted only when extraction returns without throwing; otherwise it
			// stays on disk and run reports ERROR.
			collectFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}

	public void setScheduleHandler(Handler scheduleHandler) {
		this.scheduleHandler = scheduleHandler;
	}

	public Handler getScheduleHandler() {
		return scheduleHandler;
	}
}
