/*
 * Opens the ereb.db SQLite database through SQLiteOpenHelper and defines its three tables:
 * update_time caches a time and a data text per data_id, download_task stores download records,
 * and collect_task stores collected items. The table-name constants are shared with
 * DatabaseService, which queries these tables.
 */
package com.peldetix.phone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelp extends SQLiteOpenHelper {

	public final static String dbName = "ereb.db";
	public static final String downloadTaskTableName = "download_task";
	public static final String updateTimeTaskTableName = "update_time";
	public static final String collectTaskTableName = "collect_task";
	

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static int version = 1;

	public DBHelp(Context context) {
		super(context, dbName, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: when all columns are selected, DatabaseService reads time at index
		// 2 and data at index 3.
		String update_timeSQL = "CREATE TABLE IF NOT EXISTS "
				+ updateTimeTaskTableName
				+ " (updateTimeID INTEGER primary key autoincrement,data_id varchar(20),time varchar(20),data text)";
		
		String download_SQL = "CREATE TABLE IF NOT EXISTS "
				+ downloadTaskTableName
				+ "(downloadTaskID INTEGER primary key autoincrement,"
				+ "data_id varchar(20),"
				+ "url varchar(256),"
				+ "name varchar(80),"
				+ "newspaper varchar(256),"
				+ "status integer,"
				+ "state integer,"
				+ "coverUrl varchar(256),"
				+ "issueDate varchar(40),"
				+ "totalSize integer,"
				+ "finishedSize integer,"
				+ "catalog varchar(256),"
				+ "fileName varchar(256),"
				+ "createTime varchar(40),"
				+ "alterTime  varchar(40)" + ")";
		
		String collect_SQL = "CREATE TABLE IF NOT EXISTS "
				+ collectTaskTableName
				+ " (collectID INTEGER primary key autoincrement,data_id varchar(20),zip varchar(128),title text,quotation text,status integer)";
		
		db.execSQL(update_timeSQL);
		db.execSQL(download_SQL);
		db.execSQL(collect_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only download_task is dropped. onCreate then rebuilds it, while the other two tables
		// keep their rows because their CREATE statements use IF NOT EXISTS.
		db.execSQL("DROP TABLE IF EXISTS "+downloadTaskTableName);
		onCreate(db);
		
	}
}
