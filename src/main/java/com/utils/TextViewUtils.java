package com.utils;

import android.graphics.Paint;
import android.text.TextUtils;

/**
 * 工具类
 * 
 *
 */
public class TextViewUtils {
	public static String trimString(String string, int tvWidth,Paint paint, String ellipsis,int margin){
		String trimString = null;
		// Returns null for empty text or a width of zero or less.
		if(TextUtils.isEmpty(string) || tvWidth <= 0){
			return trimString;
		}
		if(paint.measureText(string) <= tvWidth - 2*margin){
			trimString = string;
		}
		else{
			// Text must fit in the width minus both margins and the ellipsis. For example, width
			// 200, margin 10 and ellipsis 12 leave 168.
			float actualWidth = tvWidth - paint.measureText(ellipsis) - 2*margin;
			while(string.length() > 0 && paint.measureText(string) > actualWidth){
				// Removes two characters per pass (the last one alone), down to only the ellipsis.
				string = string.substring(0, Math.max(0, string.length()-2));
			}
			trimString = string + ellipsis;
		}
		return trimString;
	}

}
