/*
 * Null-or-empty test on a string that hands the check to Android's TextUtils.
 */
package com.dralatro.updatechecker;

import android.text.TextUtils;

public class Util {

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}
}
