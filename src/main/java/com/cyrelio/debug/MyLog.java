/*
 * Sends each message straight to Android's error-level log under the given tag.
 */
package com.cyrelio.debug;

import android.util.Log;

/**
 * Debug log of the reader's frames.
 */
public class MyLog {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
