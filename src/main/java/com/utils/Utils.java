/*
 * Small static helpers: a null-or-empty string test, and a close that skips null and prints any
 * IOException instead of throwing it. The other two read the external storage state and its usable
 * space.
 */
package com.utils;

import java.io.Closeable;
import java.io.IOException;

import android.os.Environment;

public class Utils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** SD卡是否可用 */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** SD卡剩余空间(字节) */
	public static long getAvailableStore() {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}
}
