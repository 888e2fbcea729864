// Stand-in for the personal-info app's provider (authority com.dream.personal.personalProvider):
// holds one user row whose stage can be changed; a change notifies the provider's URI.
package com.dream.personal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PersonalProvider extends ContentProvider {
	private int mStage = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "stage"});
		cursor.addRow(new Object[] {1, mStage});
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		synchronized (this) {
			mStage = values.getAsInteger("stage");
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.dream.personal";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
