package com.utils;

/**
 * A pending enter/exit animation pair, applied once with overridePendingTransition and then
 * cleared. 0 means none.
 */
public class AnimCommon {
	public static int in = 0;
	public static int out = 0;

	public static void set(int enterAnim, int exitAnim) {
		in = enterAnim;
		out = exitAnim;
	}

	public static void clear() {
		in = 0;
		out = 0;
	}
}
