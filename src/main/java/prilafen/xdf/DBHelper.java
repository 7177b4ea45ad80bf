/*
 * Opens, or creates on first use, the download.db database at schema version 1, whose one table
 * keeps a row per download task with its byte counts, app identity, addresses, local path, version
 * and status.
 */
package prilafen.xdf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// 保存下载任务的数据库
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context) {
		super(context, "download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table download_info(_id integer primary key autoincrement, completesize integer, filesize integer, "
				+ "appid text, name text, imageurl text, url text, local text, version text, downloadstatus integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
