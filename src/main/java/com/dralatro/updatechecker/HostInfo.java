package com.dralatro.updatechecker;

import android.content.Context;

import com.dralatro.tutor.phone.R;

/**
 * The backup update-check URL, from the app's settings (res/values/update.xml).
 */
public class HostInfo {

	public static String getHttp(Context context) {
		return context.getString(R.string.update_check_url_backup);
	}
}
