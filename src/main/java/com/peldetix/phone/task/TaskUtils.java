/*
 * Builds download paths: a folder for each date under DOWNLOAD_ROOT_CATALOG, created on demand,
 * and a file name taken from a URL.
 */
package com.peldetix.phone.task;

import android.util.Log;

import com.peldetix.phone.activity.BaseActivity;
import com.utils.Utils;

import java.io.File;

public class TaskUtils {

	public static final String getDownloadCatalog(String baseimgUrl, String date){
		if(Utils.isEmpty(date)){
			return null;
		}
		File mFile = new File(BaseActivity.DOWNLOAD_ROOT_CATALOG);
		if(!mFile.exists()){
			mFile.mkdirs();
		}
		File downloadCatalog_file = new File(mFile,date);
		if(!downloadCatalog_file.exists()){
			downloadCatalog_file.mkdirs();
		}
		Log.i("name", baseimgUrl);
		return downloadCatalog_file.getAbsolutePath();
	}

	public static final String getDownloadingFileName(String sourceURL){
		if(Utils.isEmpty(sourceURL)){
			return null;
		}
		int from = sourceURL.lastIndexOf("/")+1;
		int to = sourceURL.length();
		return sourceURL.substring(from, to);
	}
}
