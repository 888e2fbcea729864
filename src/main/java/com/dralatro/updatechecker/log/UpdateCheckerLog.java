/*
 * Warning and debug messages to the Android log, which one static flag, shared by every caller,
 * can turn off at once.
 */
package com.dralatro.updatechecker.log;

import android.util.Log;

public class UpdateCheckerLog {

	/** Set by UpdateChecker.setUpdateCheckerLogAble. */
	public static boolean logAble = true;

	public static void w(String tag, String msg) {
		if (logAble) {
			Log.w(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (logAble) {
			Log.d(tag, msg);
		}
	}
}
