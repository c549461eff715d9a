/*
 * Prefixes a message with its target in square brackets, for example "[/a/b] can't delete it.".
 */
package com.utils;

public class LogUtils {

	public static String formatError(String target, String message) {
		return "[" + target + "] " + message;
	}
}
