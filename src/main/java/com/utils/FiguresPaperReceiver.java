/*
 * Each loadData call queues one job on App.poolExecutor. The job parses the text into a
 * FiguresPaper from its "root" object and then posts the result back. A read or parse failure is
 * caught inside the job, so the receiver is still called, with null, rather than the error being
 * lost on the worker thread. Whether the issue came from disk or the network is left in
 * PeldetixData's read state.
 */
package com.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.peldetix.phone.activity.BaseActivity;
import com.peldetix.phone.data.FiguresPaper;
import com.peldetix.phone.data.PeldetixData;
import com.peldetix.phone.task.App;

/**
 * Loads the issue of PeldetixData.getId() off the UI thread: from the unpacked download
 * (DOWNLOAD_ROOT_CATALOG/<id>/json/<issue json>) when it exists, else from PeldetixData.getData().
 * The paper, or null on failure, is handed to excuteView on the UI thread.
 */
public class FiguresPaperReceiver {
	private NotifyView<FiguresPaper> activity;
	/**
	 * The handler is bound to the main looper, so results reach the receiver on the UI thread
	 * whichever thread builds this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public FiguresPaperReceiver(NotifyView<FiguresPaper> activity) {
		this.activity = activity;
	}

	public void loadData() {
		App.poolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				FiguresPaper paper = null;
				try {
					JSONObject json = JSONHelper.stringToJson(readJson());
					if (json != null) {
						paper = new FiguresPaper(json.getJSONObject("root"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The inner Runnable can only capture a final variable, so the result is copied
				// here.
				final FiguresPaper result = paper;
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.excuteView(result);
					}
				});
			}
		});
	}

	private String readJson() throws Exception {
		File dir = new File(BaseActivity.DOWNLOAD_ROOT_CATALOG + PeldetixData.getId() + "/json");
		if (dir.isDirectory()) {
			// Records that the issue came from the local copy. The network path below records
			// false instead.
			PeldetixData.setReadState(true);
			// Only the first plain file is read. A folder holding none returns null, which
			// stringToJson turns into a null paper.
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					InputStream in = new FileInputStream(file);
					try {
						return RestClient.convertStreamToString(in);
					} finally {
						Utils.close(in);
					}
				}
			}
			return null;
		}
		PeldetixData.setReadState(false);
		RestClient client = new RestClient(PeldetixData.getData());
		client.Execute(RestClient.RequestMethod.GET);
		return client.getResponse();
	}
}
