package com.utils;

import android.widget.PopupWindow;

import com.peldetix.phone.widget.DateView;

/**
 * Closes the calendar popup of the last DateView created, without reloading any data.
 */
public class DateViewPopuWinUtil {
	public static PopupWindow window;

	public static void hideWindow() {
		if (window != null) {
			window.dismiss();
		}
		DateView.isShowing = false;
	}
}
