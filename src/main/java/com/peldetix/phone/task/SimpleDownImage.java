/*
 * Copies one URL's bytes into fileName inside the catagory folder, either on the calling thread
 * through run() or through an AsyncTask that startDownFile launches. Both paths stream chunks of 1
 * KB. Only the AsyncTask path reports success or failure, as a toast on the main thread.
 */
package com.peldetix.phone.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.peldetix.phone.activity.R;
import com.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDownImage implements Runnable {
	
	private String catagory;
	private Context context;
	private String fileName;
	private String urlString;
	public SimpleDownImage(String catagory, String fileName,String urlString,Context context) {
		this.catagory = catagory;
		this.fileName = fileName;
		this.urlString = urlString;
		this.context = context;
	}

	public void run() {
		InputStream in = null;
		OutputStream out = null;
		try {
			File downloadingFile = null;
			try {
				downloadingFile = new File(catagory, fileName);
				// An existing file is kept, but FileOutputStream then truncates it, so each
				// download rewrites the whole file.
				if (!downloadingFile.exists()) {
					downloadingFile.createNewFile();
				}
				Log.i("downloadingFile", "downloadingFile:"+ downloadingFile);
				out = new FileOutputStream(downloadingFile);
				byte[] buf = new byte[1024];
				int c = 0;
				URL url = new  URL(urlString);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				in = conn.getInputStream();
				while ((c = in.read(buf, 0, buf.length)) > 0) {
					out.write(buf, 0, c);
				}
			} catch (Exception e) {
				// In run() errors are only printed, and the caller gets no sign that the file may
				// be incomplete.
				e.printStackTrace();
			} 
		} finally {
			Utils.close(in);
			Utils.close(out);
		}
	}

	/**
	 * AsyncTask.execute must be called from the main thread; the task ignores its params and uses
	 * the fields set in the constructor.
	 */
	public void startDownFile() {
		TaskDown t = new TaskDown();
		t.execute();
	}

	private class TaskDown extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File downloadingFile = null;
				try {
					downloadingFile = new File(catagory, fileName);
					if (!downloadingFile.exists()) {
						downloadingFile.createNewFile();
					}
					Log.i("downloadingFile", "downloadingFile:"+ downloadingFile);
					out = new FileOutputStream(downloadingFile);
					byte[] buf = new byte[1024];
					int c = 0;
					URL url = new URL(urlString);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					in = conn.getInputStream();
					while ((c = in.read(buf, 0, buf.length)) > 0) {
						out.write(buf, 0, c);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including a refused connection, makes onPostExecute show the
					// failure toast; the finally block still closes both streams.
					return false;
				}
				
			} finally {
				Utils.close(in);
				Utils.close(out);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				String resultString = context.getResources().getString(R.string.atlas_download);
				// The success text is the resource string followed directly by the folder path and
				// the file name, with no separator added.
				resultString += catagory;
				resultString += fileName;
				Toast.makeText(context, resultString, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.atlas_download_fail, Toast.LENGTH_LONG).show();
			}
		}

	}

}
