package com.dralatro.updatechecker;

import android.content.Context;

import com.dralatro.tutor.phone.R;

/**
 * The update-check URL, from the app's settings (res/values/update.xml).
 */
public class DralatroUrl {

	public static String get(Context context) {
		return context.getString(R.string.update_check_url);
	}
}
