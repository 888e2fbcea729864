// Stand-in for the personal-info app's client library (com.dream.readdata): reads the profile row
// from that app's provider content://com.dream.personal.personalProvider/PersonalProvider.
package com.dream.readdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class UserInfoDb {
	public static final Uri CONTENT_URI = Uri.parse("content://com.dream.personal.personalProvider/PersonalProvider");

	private static UserInfoDb sInstance;
	private final Context mContext;

	public UserInfoDb(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized UserInfoDb getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new UserInfoDb(context);
		}
		return sInstance;
	}

	/** The user's profile, or null when the provider is missing or holds no row. */
	public UserInfo getUserInfo() {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			UserInfo info = new UserInfo();
			info.stage = cursor.getInt(cursor.getColumnIndexOrThrow("stage"));
			return info;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
