/*
 * Thin static wrappers over android.util.Log, with fixed-tag variants for tracker messages.
 */
package com.app.util;

import android.util.Log;

/**
 * The ad library's logging, over {@link Log}. Tracker messages go to the
 * "tracker" tag.
 */
public class DebugLog {

	private static final String TRACKER = "tracker";

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logWarning(String tag, String message) {
		Log.w(tag, message);
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logInfo(String tag, String message) {
		Log.i(tag, message);
	}

	public static void logException(String tag, Exception e) {
		// String.valueOf turns a null message into the text "null", so an exception without a
		// message is still logged with its stack trace.
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}

	public static void trackerWarning(String message) {
		Log.w(TRACKER, message);
	}

	public static void trackerError(String message) {
		Log.e(TRACKER, message);
	}
}
