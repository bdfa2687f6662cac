package com.ixvatro.common.util;

import android.util.Log;

/**
 * Logging of the shared code, kept in one place so that all of it goes through android.util.Log
 * with the caller's tag.
 */
public class MDVLogger {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
