/*
 * Keeps plan records in a table of an SQLite file on external storage, and pop removes one row per
 * call. The static push and pop each build a new instance, call init to create the folder,
 * database and table, run one insert or one read-and-delete, then close. The private instance
 * methods rely on init having succeeded, since they use the open database handle.
 */
package com.dralatro.plan.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PlanRecordDatabase {
	private static final String TAG = PlanRecordDatabase.class.getSimpleName();
	private String mDbFile;
    private static final String DB_FILE_NAME = "data.db";
    
    private static final String DB_FILE_FOLDER = "dralatro/plan";
    
    private SQLiteDatabase mDB;
    private Cursor mCursor;
    
    public static class PlanRecord {
    	public int cid;
    	public String type;
    	public String data;
    	
    	public PlanRecord() {
    		
    	}
    	
    	public PlanRecord(int cid, String type, String data) {
    		this.cid = cid;
    		this.type = type;
    		this.data = data;
    	}
    }
    
	/**
	 * Returns false only when init fails; an error from the insert itself is not caught here.
	 */
	public static boolean push(PlanRecord data) {
		PlanRecordDatabase db = new PlanRecordDatabase();
		if (!db.init()) {
			db.close();
			Log.e(TAG, "pop: err");
			return false;
		}
		
		db.insertOneItem(data);
		db.close();
		return true;
	}
    
	/**
	 * Returns null both when init fails and when the table holds no rows.
	 */
	public static PlanRecord pop() {
		PlanRecordDatabase db = new PlanRecordDatabase();
		if (!db.init()) {
			db.close();
			Log.e(TAG, "pop: err");
			return null;
		}
		
		PlanRecord ret = db.queryOneAndDelItem();
		db.close();
		
		return ret;
	}
    
    private void insertOneItem(PlanRecord record) {
    	String sql = "INSERT INTO record (cid, type, data) VALUES (?, ?, ?)";
    	mDB.execSQL(sql, new Object[] { record.cid, record.type, record.data });
    }
    
    /**
     * Reads the first row the query returns, then deletes that row by its id, so the next call
     * gets a different record.
     */
    private PlanRecord queryOneAndDelItem() {
		String sql = "SELECT * FROM record";
		mCursor = mDB.rawQuery(sql, null);
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return null;
		}

		PlanRecord ret = null;
		if (mCursor.moveToFirst()) {
			ret = new PlanRecord();
			int id = mCursor.getInt(mCursor.getColumnIndex("id"));
			ret.cid = mCursor.getInt(mCursor.getColumnIndex("cid"));
			ret.type = mCursor.getString(mCursor.getColumnIndex("type"));
			ret.data = mCursor.getString(mCursor.getColumnIndex("data"));
			mCursor.close();
			
			sql = "DELETE FROM record where id=" + id;
			mDB.execSQL(sql);
		} else {
			mCursor.close();
		}

		return ret;
	}
    
    public boolean init() {
		String sdPath = Environment.getExternalStorageDirectory().getPath();
		// Avoids a doubled separator when the storage path already ends with one.
		if (sdPath.charAt(sdPath.length() - 1) == File.separatorChar) {
			sdPath += DB_FILE_FOLDER;
		} else {
			sdPath = sdPath + File.separator + DB_FILE_FOLDER;
		}
		
		File folder = new File(sdPath);
		if (!folder.exists()) {
			if (!folder.mkdirs()) {
				Log.e(TAG, "init: create folder fail!");
				return false;
			}
		}
		
		mDbFile = sdPath + File.separator + DB_FILE_NAME;
		return openAndCheck();
   }
    
	private boolean openAndCheck() {
		try {
			// Closing a handle left by an earlier init stops repeated calls from leaving a
			// database open.
			if (null != mDB) {
				mDB.close();
				mDB = null;
			}

			mDB = SQLiteDatabase.openDatabase(mDbFile, null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLiteException e) {
			Log.e(TAG, "openAndCheck: create or open db fail!");
			mDB = null;
			return false;
		}

		try {
			// The table is created only if absent, so stored records survive each open; its
			// autoincrement id is the key that the delete in queryOneAndDelItem uses.
			String sql = "CREATE TABLE if not exists  record "
					+ "(id integer PRIMARY KEY AUTOINCREMENT," + "cid integer," + "type varchar(64),"
					+ " data varchar(1024)) ";
			mDB.execSQL(sql);
		} catch (SQLiteException e) {
			Log.e(TAG, "e =" + e);
			mDB.close();
			mDB = null;
			return false;
		}
		return true;
	}
	
	private void close() {
		if (null != mDB) {
			mDB.close();
			mDB = null;
		}
	}
}
