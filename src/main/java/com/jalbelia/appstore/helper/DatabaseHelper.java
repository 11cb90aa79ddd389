/*
 * Creates and versions the SQLite database that holds one table, download_update, with one row per
 * app: its listing details, download location and checksums, and several integer status flags.
 * Whenever the stored version differs upward from DB_VERSION, onUpgrade drops the table and
 * rebuilds it through onCreate, so every saved row is lost on each version bump.
 */
package com.jalbelia.appstore.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	private static final String DB_NAME = "appStore.db";
	private static final int DB_VERSION = 5;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE download_update(" +
				" _id INTEGER PRIMARY KEY AUTOINCREMENT," +
				" name TEXT," +
				" package_name TEXT," +
				" version TEXT," +
				" version_code INTEGER," +
				" source_id INTEGER," +
				" brief TEXT," +
				" update_info TEXT," +
				" icon TEXT," +
				" extra_icon TEXT," +
				" size INT8," +
				" download_url TEXT," +
				" file_path TEXT," +
				" file_md5 TEXT," +
				" signmd5 TEXT," +
				" catename TEXT," +
				" cateid INTEGER," +
				" uifstid INTEGER," +
				" uifstnetid INTEGER," +
				" uisndtype INTEGER," +
				" uisndname TEXT," +
				" uisndid INTEGER," +
				" uibannerpos INTEGER," +
				" pause_mode INTEGER," +
				" status INTEGER," +
				" ignore_update INTEGER," +
				" download_update INTEGER," +
				" auto_update INTEGER," +
				" appointement_wifi INTEGER" +
				");");
		initData();
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop must come first because the CREATE TABLE in onCreate has no IF NOT EXISTS and
		// would fail against the old table.
		db.execSQL("DROP TABLE IF EXISTS " + "download_update");
		onCreate(db);
		
	}

	private void initData(){
		
	}
}
