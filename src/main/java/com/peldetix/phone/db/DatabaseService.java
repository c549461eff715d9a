/*
 * Wraps DBHelp with read and write operations on the update_time, download_task and collect_task
 * tables, keyed by the text column data_id rather than the autoincrement id. Most methods lock on
 * the shared DBHelp, fetch the writable database and close it afterwards; SQLiteOpenHelper reopens
 * it on the next getWritableDatabase call. Methods such as updateTimeTask call isExitByID inside
 * their own lock, which works because Java monitors are reentrant, and the database is closed and
 * reopened between that check and the write. Rows are turned into CollectItem and DownTaskItem
 * objects on read.
 */
package com.peldetix.phone.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.peldetix.phone.data.CollectItem;
import com.peldetix.phone.data.DownTaskItem;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService {
	/**
	 * This one helper both opens the database and serves as the lock object for every synchronized
	 * block here.
	 */
	private DBHelp dbHelp;
	
	public DatabaseService(Context context) {
		dbHelp = new DBHelp(context);
	}
	
	/**
	 * The name is placed straight into the SQL. After a drop, the matching create method below can
	 * rebuild the table, since each uses IF NOT EXISTS.
	 */
	public void dropTable(String taleName){
		dbHelp.getWritableDatabase().execSQL("DROP TABLE IF EXISTS "+taleName);
	}
	/**
	 * Calls getWritableDatabase first, so a closed database is opened and then closed again.
	 */
	public void closeDatabase(){
		dbHelp.getWritableDatabase().close();
	}
	
	
	/**
	 * Rebuilds update_time with the same column order as DBHelp.onCreate. Only the varchar lengths
	 * differ, and SQLite does not enforce those lengths.
	 */
	public void createUpdateTimeTable(){
		String update_timeSQL = "CREATE TABLE IF NOT EXISTS "
				+ dbHelp.updateTimeTaskTableName
				+ " (updateTimeID INTEGER primary key autoincrement,data_id varchar(60),time varchar(60),"
				+ "data text)";
		dbHelp.getWritableDatabase().execSQL(update_timeSQL);
	}
	
	/**
	 * Has no effect when the table already exists, because of IF NOT EXISTS.
	 */
	public void createTableDownloadTaskTable(){
		String download_SQL = "CREATE TABLE IF NOT EXISTS "
				+ dbHelp.downloadTaskTableName
				+ " (downloadTaskID integer primary key autoincrement,"
				+ "data_id varchar(60),"
				+ "url  varchar(256),"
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
		dbHelp.getWritableDatabase().execSQL(download_SQL);
	}
	
	public void createTableCollectTaskTable(){
		String collect_SQL = "CREATE TABLE IF NOT EXISTS "
				+ dbHelp.collectTaskTableName
				+ " (collectID INTEGER primary key autoincrement,"
				+ "data_id varchar(20),"
				+ "zip varchar(128),"
				+ "title text,"
				+ "quotation text,"
				+ "status integer)";
		dbHelp.getWritableDatabase().execSQL(collect_SQL);
	}

	
	/**
	 * Upserts the cached time and JSON text for an id: a row with that data_id gets its time and
	 * data overwritten, otherwise a new row is inserted, so each id keeps one row when written
	 * only through this method.
	 */
	public void updateTimeTask(String id, String updataTime, String json) {
		synchronized (dbHelp) {
			ContentValues updateTimeValues = new ContentValues();
			if (isExitByID(id, DBHelp.updateTimeTaskTableName)) {
				String whereClause = "data_id=?";
				String[] whereArgs = { id };
				updateTimeValues.put("time", updataTime);
				updateTimeValues.put("data", json);
				dbHelp.getWritableDatabase().update(
						DBHelp.updateTimeTaskTableName, updateTimeValues, whereClause,
						whereArgs);
			} else {
				updateTimeValues.put("data_id", id);
				updateTimeValues.put("time", updataTime);
				updateTimeValues.put("data", json);
				dbHelp.getWritableDatabase().insert(DBHelp.updateTimeTaskTableName,
						null, updateTimeValues);
			}
			dbHelp.getWritableDatabase().close();
		}

	}

	/**
	 * Returns null when no row has this data_id. With all columns selected the order is
	 * updateTimeID, data_id, time, data, so index 2 is the time; if several rows match, the first
	 * returned row is used.
	 */
	public String getTimeByID(String id) {
		synchronized (dbHelp) {
			String time = null;
			if (isExitByID(id, DBHelp.updateTimeTaskTableName)) {
				String whereClause = "data_id=?";
				String[] whereArgs = { id };
				Cursor cursor = dbHelp.getWritableDatabase().query(
						DBHelp.updateTimeTaskTableName, null, whereClause, whereArgs,
						null, null, null);
				if (cursor.moveToFirst()) {
					time = cursor.getString(2);
				}
				cursor.close();
				dbHelp.getWritableDatabase().close();
			}
			return time;
		}
	}

	/**
	 * Same lookup as getTimeByID but reads index 3, the data column; it also returns null for an
	 * unknown id.
	 */
	public String getDataByID(String id) {
		synchronized (dbHelp) {
			String data = null;
			if (isExitByID(id, DBHelp.updateTimeTaskTableName)) {
				String whereClause = "data_id=?";
				String[] whereArgs = { id };
				Cursor cursor = dbHelp.getWritableDatabase().query(
						DBHelp.updateTimeTaskTableName, null, whereClause, whereArgs,
						null, null, null);
				if (cursor.moveToFirst()) {
					data = cursor.getString(3);
				}
				cursor.close();
				dbHelp.getWritableDatabase().close();
			}
			return data;
		}
	}

	/**
	 * Overwrites all columns except downloadTaskID in rows whose data_id equals task.getId(). If
	 * none match, nothing is written and no row is added.
	 */
	public void updateDownTask(DownTaskItem task) {
		synchronized (dbHelp) {
			String whereClause = "data_id=?";
			String[] whereArgs = { task.getId() };
			dbHelp.getWritableDatabase().update(DBHelp.downloadTaskTableName,
					convertToContentValues(task), whereClause, whereArgs);
			dbHelp.getWritableDatabase().close();
		}
	}

	/**
	 * Inserts only when no row has this data_id, so adding a task twice keeps the first row
	 * unchanged.
	 */
	public void addDownloadTask(DownTaskItem task) {
		synchronized (dbHelp) {
			if (!isExitByID(task.getId(), DBHelp.downloadTaskTableName)) {
				dbHelp.getWritableDatabase().insert(DBHelp.downloadTaskTableName,
						null, convertToContentValues(task));
				dbHelp.getWritableDatabase().close();
			}
		}
	}

	/**
	 * Like addDownloadTask, this ignores an id already in collect_task; state is stored in the
	 * status column.
	 */
	public void addCollectTask(String id, String zip, String title,
			String quotation, int state) {
		synchronized (dbHelp) {
			if (!isExitByID(id, DBHelp.collectTaskTableName)) {
				ContentValues collectValues = new ContentValues();
				collectValues.put("data_id", id);
				collectValues.put("zip", zip);
				collectValues.put("title", title);
				collectValues.put("quotation", quotation);
				collectValues.put("status", state);
				dbHelp.getWritableDatabase().insert(DBHelp.collectTaskTableName,
						null, collectValues);
				dbHelp.getWritableDatabase().close();
			}
		}
	}

	/**
	 * Rewrites zip, title, quotation and status for matching rows. data_id is set to the value it
	 * is matched on, so the key does not change.
	 */
	public void updateCollectTask(String id, String zip, String title,
			String quotation, int state) {
		synchronized (dbHelp) {
			String whereClause = "data_id=?";
			String[] whereArgs = { id };
			ContentValues collectValues = new ContentValues();
			collectValues.put("data_id", id);
			collectValues.put("zip", zip);
			collectValues.put("title", title);
			collectValues.put("quotation", quotation);
			collectValues.put("status", state);
			dbHelp.getWritableDatabase().update(DBHelp.collectTaskTableName,
					collectValues, whereClause, whereArgs);
			dbHelp.getWritableDatabase().close();
		}
	}

	/**
	 * Returns every collected item with the newest insert first, because AUTOINCREMENT makes
	 * collectID increase with each insert. On an empty table the cursor is after the last row at
	 * once, so an empty list is returned.
	 */
	public ArrayList<CollectItem> getAllCollectedData() {
		synchronized (dbHelp) {
			ArrayList<CollectItem> collectedList = null;
			collectedList = new ArrayList<CollectItem>();

			String[] columns = null;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = "collectID desc";
			String limit = null;
			Cursor cursor = dbHelp.getWritableDatabase().query(
					DBHelp.collectTaskTableName, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
			cursor.moveToFirst();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				CollectItem mCollectItem;
				String dataID = cursor
						.getString(cursor.getColumnIndex("data_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String zip = cursor.getString(cursor.getColumnIndex("zip"));
				String quotation = cursor.getString(cursor
						.getColumnIndex("quotation"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				mCollectItem = new CollectItem(dataID, zip, title, quotation,
						status);
				collectedList.add(mCollectItem);
				cursor.moveToNext();
			}
			cursor.close();
			dbHelp.getWritableDatabase().close();
			return collectedList;
		}
	}

	/**
	 * Removes all collect rows with this data_id; an unknown id deletes nothing.
	 */
	public void deleteCollectTask(String newsId) {
		synchronized (dbHelp) {
			String whereClause = "data_id=?";
			String[] whereArgs = { newsId };
			dbHelp.getWritableDatabase().delete(DBHelp.collectTaskTableName,
					whereClause, whereArgs);
			dbHelp.getWritableDatabase().close();
		}
	}

	/**
	 * Removes download rows with this data_id; an unknown id deletes nothing.
	 */
	public void deleteDownById(String id) {
		synchronized (dbHelp) {
			String whereClause = "data_id=?";
			String[] whereArgs = { id };
			dbHelp.getWritableDatabase().delete(DBHelp.downloadTaskTableName,
					whereClause, whereArgs);
			dbHelp.getWritableDatabase().close();
		}
	}

	/**
	 * Returns download tasks newest first by downloadTaskID. convertToTaskList walks the cursor
	 * and closes both it and the database itself.
	 */
	public List<DownTaskItem> getAllDownloadData() {
		synchronized (dbHelp) {
			String[] columns = null;
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = "downloadTaskID desc";
			String limit = null;
			Cursor cursor = dbHelp.getWritableDatabase().query(
					DBHelp.downloadTaskTableName, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);

			List<DownTaskItem> downList = convertToTaskList(cursor);
			cursor.close();
			dbHelp.getWritableDatabase().close();
			return downList;
		}
	}

	/**
	 * Reports whether any row in the given table has this data_id by checking that the query has a
	 * first row. The table needs a data_id column, and all three tables here have one.
	 */
	public boolean isExitByID(String id, String tablename) {
		synchronized (dbHelp) {
			boolean isExit = false;
			String[] columns = null;
			String selection = "data_id=?";
			String[] selectionArgs = { id };
			String groupBy = null;
			String having = null;
			String orderBy = null;
			String limit = null;
			Cursor cursor = dbHelp.getWritableDatabase().query(tablename, columns,
					selection, selectionArgs, groupBy, having, orderBy, limit);
			if (cursor.moveToFirst()) {
				isExit = true;
			}
			cursor.close();
			dbHelp.getWritableDatabase().close();
			return isExit;
		}
	}

	/**
	 * Closes the helper itself, unlike closeDatabase, which closes only the database it gets from
	 * the helper.
	 */
	public void close() {
		dbHelp.close();
	}

	/**
	 * 将数据库里的数据转换成DownTaskItem列表
	 */
	private List<DownTaskItem> convertToTaskList(Cursor cursor) {
		synchronized (dbHelp) {
			List<DownTaskItem> tasks = new ArrayList<DownTaskItem>();
			try {
				// A new cursor starts before the first row, so the first moveToNext reaches row
				// one. On any read failure the exception is printed and the tasks read so far are
				// returned. createTime and alterTime are not read back.
				while (cursor.moveToNext()) {
					DownTaskItem task = new DownTaskItem();
					task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
					task.setName(cursor.getString(cursor.getColumnIndex("name")));
					task.setNespaperName(cursor.getString(cursor
							.getColumnIndex("newspaper")));
					task.setId(cursor.getString(cursor.getColumnIndex("data_id")));
					task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
					task.setState(cursor.getInt(cursor.getColumnIndex("state")));

					task.setCoverUrl(cursor.getString(cursor
							.getColumnIndex("coverUrl")));

					task.setIssueDate(cursor.getString(cursor
							.getColumnIndex("issueDate")));

					task.setTotalSize(cursor.getInt(cursor.getColumnIndex("totalSize")));

					task.setFinishedSize(cursor.getInt(cursor
							.getColumnIndex("finishedSize")));
					task.setCatalog(cursor.getString(cursor.getColumnIndex("catalog")));
					task.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
					tasks.add(task);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
				dbHelp.getWritableDatabase().close();
			}
			return tasks;
		}
	}

	/**
	 * Maps the task's getters to download_task columns, including createTime and alterTime.
	 * data_id comes from getId, the key that updateDownTask and addDownloadTask match on.
	 */
	private ContentValues convertToContentValues(DownTaskItem task) {
		ContentValues values = new ContentValues();
		values.put("url", task.getUrl());
		values.put("name", task.getName());
		values.put("newspaper", task.getNespaperName());
		values.put("data_id", task.getId());
		values.put("status", task.getStatus());
		values.put("state", task.getState());
		values.put("coverUrl", task.getCoverUrl());
		values.put("issueDate", task.getIssueDate());
		values.put("totalSize", task.getTotalSize());
		values.put("catalog", task.getCatalog());
		values.put("fileName", task.getFileName());
		values.put("finishedSize", task.getFinishedSize());
		values.put("createTime", task.getCreateTime());
		values.put("alterTime", task.getAlterTime());
		return values;
	}

}
