/*
 * Opens the SQLite database that holds download log rows. The framework calls onCreate when the
 * database file is first created and onUpgrade when the requested version is higher than the
 * stored one.
 */
package com.dralatro.updatechecker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Every column except id is declared without a type, which SQLite accepts; such columns store
	 * values in whatever type they are given.
	 */
	final String CREATE_TABLE_SQL = "create table downloadlog(id integer primary key autoincrement , appname, version, threadid,"
			+ " downloadsize)";		

	// 继承后重写父类构造器 第二个参数是数据库的名字，第三个参数是工厂，第四个参数是版本号
	public DownloadOpenHelper(Context context, String name,	SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);        
    }
   
    @Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE_SQL);		
	}
	
	// 数据库版本升级时调用，仅输出日志
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	// Only logs the versions, so an upgrade leaves the existing table and rows unchanged.
    	System.out.println("------onUpdate called-------" + oldVersion + "------" + newVersion);
    }
}
