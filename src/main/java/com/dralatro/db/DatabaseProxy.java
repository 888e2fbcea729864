/*
 * Stores rows of six text columns (three serials and three names) in a SQLite file inside a folder
 * on external storage, and looks rows up by the ptdsn column. Each public static method builds a
 * new instance, runs one private operation and closes the database again, so no connection is held
 * between calls. The constructor opens or creates the file and ensures the table exists. Every
 * private operation checks mDb first and returns -1, null or an empty list when the database could
 * not be opened.
 */
package com.dralatro.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DatabaseProxy {
	
	/**
	 * Declared width of the three serial columns in the table.
	 */
	public static final int DB_MD5_SIZE = 32;
	/**
	 * Declared width of the three name columns in the table.
	 */
	public static final int DB_DATA_MAX_SIZE = 2048;
	
	/**
	 * Open handle. It stays null when the folder can't be found or created, and becomes null again
	 * after closeDatabase.
	 */
	private SQLiteDatabase mDb = null;
	private String MD_PATH = "教材全解";
	private String DB_NAME = "data";
	private String mTableNames = "data";
	
    /**
     * One table row. Any field the lookup did not fill stays null.
     */
    public class DataItem {
    	public String mPtdSn = null;
    	public String mFtlSn = null;
    	public String mFteSn = null;
    	public String mPtdName = null;
    	public String mFtlName = null;
    	public String mFteName = null;
    	
    	void printf() {
    		Log.i("", " DataItem mPtdSn: " + mPtdSn + ", mFtlSn: " + mFtlSn
        			+ ", mFteSn: " + mFteSn + ", mPtdName: " + mPtdName
        			+ ", mFtlName: " + mFtlName + ", mFteName: " + mFteName);
    	}
    }
	
	/**
	 * Appends the folder to the storage root, adding a separator only when the root lacks a
	 * trailing one: "/sdcard" gives "/sdcard/" + folder, and "/sdcard/" gives the same. It then
	 * opens data.db there and creates the table.
	 */
	private DatabaseProxy() {
		String databaseFilePath = Environment.getExternalStorageDirectory().getPath();
		char lastChar = databaseFilePath.charAt(databaseFilePath.length()-1);
		if(lastChar==File.separatorChar) {
			databaseFilePath += MD_PATH;
		}else {
			databaseFilePath += File.separator + MD_PATH;
		}
		String databaseFileName = DB_NAME + ".db";
		File databaseDir = new File(databaseFilePath);
		if (databaseDir.exists() || databaseDir.mkdirs() || databaseDir.mkdirs()) {
			String fullPathName = databaseFilePath + File.separator + databaseFileName;
			mDb = SQLiteDatabase.openOrCreateDatabase(fullPathName, null);
			createTable();
		}
	}
	
	// 插入
	private int insert(String ptdsn, String ftlsn, String ftesn
			, String ptdname, String ftlname, String ftename) {
		// SQLiteDatabase.insert returns -1 on failure. The method then runs createTable and tries
		// once more, for example after clear dropped the table. It returns 0 on success and -1
		// otherwise.
		final int ERR = -1;
		if(mDb != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("ptdsn", ptdsn);
			contentValues.put("ftlsn", ftlsn);
			contentValues.put("ftesn", ftesn);
			contentValues.put("ptdname", ptdname);
			contentValues.put("ftlname", ftlname);
			contentValues.put("ftename", ftename);
			long dbInsterRes = mDb.insert(mTableNames,mTableNames,contentValues);
			if(dbInsterRes == -1 ){  
				createTable();
				dbInsterRes = mDb.insert(mTableNames,mTableNames,contentValues);
				if(dbInsterRes == -1 ){ 
					return ERR;
				}
			}
			return 0;
	    }
		return ERR;
    }
	
	// 插入
	private int insert(ContentValues contentValues) {
		final int ERR = -1;
		if(mDb != null) {
			long dbInsterRes = mDb.insert(mTableNames,mTableNames,contentValues);
			if(dbInsterRes == -1 ){  
				createTable();
				dbInsterRes = mDb.insert(mTableNames,mTableNames,contentValues);
				if(dbInsterRes == -1 ){ 
					return ERR;
				}
			}
			return 0;
	    }
		return ERR;
    }
     
    //删除
	private int delete(String ptdsn) {
		final int ERR = -1;
		if(mDb != null) {
			int count = mDb.delete(mTableNames, "ptdsn = ?", new String[] { String.valueOf(ptdsn) });
			if(count==1){
				return 0;
			}
		}
		return ERR;
    }
	
	//删除
	private int deletes(String ptdsn) {
		final int ERR = -1;
		if(mDb != null) {
			int count = mDb.delete(mTableNames, "ptdsn in (" + ptdsn+")", null);
			if(count!=0){
				return 0;
			}
		}
		return ERR;
    }
     
    //更新
	private int update(String ptdsn, String ftlsn, String ftesn
			, String ptdname, String ftlname, String ftename) {
		final int ERR = -1;
		if(mDb == null) {
			return ERR;
		}
		ContentValues cValuse = new ContentValues();
		cValuse.put("ptdsn", ptdsn);
		cValuse.put("ftlsn", ftlsn);
		cValuse.put("ftesn", ftesn);
		cValuse.put("ptdname", ptdname);
		cValuse.put("ftlname", ftlname);
		cValuse.put("ftename", ftename);
		int count = mDb.update(mTableNames, cValuse, "ptdsn = ?", new String[] { String.valueOf(ptdsn) });
		if(count == 0 || count == ERR){
			return insert(cValuse);
		}
		return count;
    }
     
    //查询全部数据
	private Cursor query() {
		if(mDb != null) {
			return mDb.rawQuery("SELECT * FROM " + mTableNames, null);
		}
		return null;
	}
     
	/**
	 * Never returns null; when nothing matches, all fields of the item are null. Only the first
	 * match is read, since the table allows duplicate ptdsn values.
	 */
	private DataItem query(String ptdsn) {
		DataItem item=new DataItem();
		if(mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT * FROM " + mTableNames + " WHERE ptdsn = ?", new String[] { ptdsn });
			if (cursor != null) {
				int nCount = cursor.getCount();
				if (nCount > 0) {
					cursor.moveToFirst();
					//在数据库下的列索引
		            item.mPtdSn = cursor.getString(cursor.getColumnIndex("ptdsn"));
		            item.mPtdName = cursor.getString(cursor.getColumnIndex("ptdname"));
		            item.mFtlSn = cursor.getString(cursor.getColumnIndex("ftlsn"));
		            item.mFtlName = cursor.getString(cursor.getColumnIndex("ftlname"));
		            item.mFteSn = cursor.getString(cursor.getColumnIndex("ftesn"));
		            item.mFteName = cursor.getString(cursor.getColumnIndex("ftename"));
				}
				cursor.close();
			}
		}
		return item;
    }
     
    //查询数据，按插入先后降序（rowid，表中没有time列）
	private ArrayList<DataItem> queryInfos(String ptdsn) {
		
		ArrayList<DataItem> items = new ArrayList<DataItem>();  
		if(mDb != null) {
			Cursor cursor = mDb.rawQuery("SELECT * FROM " + mTableNames + " ptdsn WHERE ptdsn = ? "+" ORDER BY rowid DESC", new String[] { ptdsn });
			if (cursor != null) {
				 int nCount = cursor.getCount();
				 if (nCount > 0) {
					 cursor.moveToFirst();
					 while (cursor.isAfterLast() == false) {
						 DataItem item=new DataItem();
						 //在数据库下的列索引
						 item.mPtdSn = cursor.getString(cursor.getColumnIndex("ptdsn"));
						 item.mPtdName = cursor.getString(cursor.getColumnIndex("ptdname"));
						 item.mFtlSn = cursor.getString(cursor.getColumnIndex("ftlsn"));
						 item.mFtlName = cursor.getString(cursor.getColumnIndex("ftlname"));
						 item.mFteSn = cursor.getString(cursor.getColumnIndex("ftesn"));
						 item.mFteName = cursor.getString(cursor.getColumnIndex("ftename"));
						 items.add(item);
		                   
						 cursor.moveToNext();
					 }
				 }
				 cursor.close();
			 }
			 return items;  
		 }
		return items;
	}
     
	/**
	 * Drops the whole table. Every static entry point constructs a new instance whose constructor
	 * recreates the table, so the next call finds it again.
	 */
	private void clear() {
		if(mDb != null) {
			mDb.execSQL("DROP TABLE IF EXISTS " + mTableNames);
		}
	}
    
	/**
	 * Nulling mDb makes later operations on this instance return their error value instead of
	 * using a closed handle.
	 */
	private void closeDatabase() {
		if(mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
    
    /**
     * Each static method below follows the same pattern: open through the constructor, run one
     * operation, close.
     */
    public static void insertItem(String ptdsn, String ftlsn, String ftesn
    		, String ptdname, String ftlname, String ftename) {
    	DatabaseProxy dm = new DatabaseProxy();
    	dm.insert(ptdsn, ftlsn, ftesn, ptdname, ftlname, ftename);
    	dm.closeDatabase();
    }
    
    public static void deleteItem(String ptdsn) {
    	DatabaseProxy dm = new DatabaseProxy();
    	dm.delete(ptdsn);
    	dm.closeDatabase();
    }
    
    public static void deleteItems(String ptdsn) {
    	DatabaseProxy dm = new DatabaseProxy();
    	dm.deletes(ptdsn);
    	dm.closeDatabase();
    }
    
    /**
     * The caller owns the returned cursor, which may be null, and must close it.
     */
    public static Cursor queryItem() {
    	DatabaseProxy dm = new DatabaseProxy();
    	Cursor cursor = dm.query();
    	// Reads the rows into the cursor's window while the database is still open.
    	if (cursor != null) cursor.getCount();
    	dm.closeDatabase();
    	return cursor;
    }
    
    public static DataItem queryItem(String ptdsn) {
    	DatabaseProxy dm = new DatabaseProxy();
    	DataItem item = dm.query(ptdsn);
    	dm.closeDatabase();
    	return item;
    }
    
    public static ArrayList<DataItem> queryItems(String ptdsn) {
    	DatabaseProxy dm = new DatabaseProxy();
		ArrayList<DataItem> list = dm.queryInfos(ptdsn);
    	dm.closeDatabase();
    	return list;
    }
    
    /**
     * Passes through update's result: the number of rows changed, or 0 or -1 from the fallback
     * insert.
     */
    public static int updateItem(String ptdsn, String ftlsn, String ftesn
    		, String ptdname, String ftlname, String ftename) {
		DatabaseProxy dm = new DatabaseProxy();
		int result = dm.update(ptdsn, ftlsn, ftesn, ptdname, ftlname, ftename);
    	dm.closeDatabase();
    	return result;
    }
    
    public static void clearItem() {
    	DatabaseProxy dm = new DatabaseProxy();
    	dm.clear();
    	dm.closeDatabase();
    }
    
    /**
     * IF NOT EXISTS makes this harmless on every open and in insert's retry. The table has no key
     * constraint, so several rows can share a ptdsn.
     */
    private void createTable() {
    	if(mDb != null) {
    		String cresteTableStr = "CREATE TABLE IF NOT EXISTS " + mTableNames + 
    				"(ptdsn char(" +DB_MD5_SIZE+")"
    				+ ", ftlsn char(" +DB_MD5_SIZE+")"
    				+ ", ftesn char(" +DB_MD5_SIZE+")"
    				+ ", ptdname varchar(" +DB_DATA_MAX_SIZE+")"
    				+ ", ftlname varchar(" +DB_DATA_MAX_SIZE+")"
    				+ ", ftename varchar(" +DB_DATA_MAX_SIZE+"))";
    		mDb.execSQL(cresteTableStr);
    	}
    }
}
