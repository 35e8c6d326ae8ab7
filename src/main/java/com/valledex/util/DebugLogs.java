/*
 * Sends debug and error lines to logcat under one tag, so they can be filtered together.
 */
package com.valledex.util;

import android.util.Log;

public class DebugLogs {

	private static final String TAG = "Beidou";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
