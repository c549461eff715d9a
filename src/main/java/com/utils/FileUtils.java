package com.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it. A missing file is ignored.
	 */
	public static void deleteFile(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		if (!file.delete()) {
			throw new IOException(LogUtils.formatError(file.getAbsolutePath(), "can't delete it."));
		}
	}
}
