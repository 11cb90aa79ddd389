/*
 * Defines and opens the SQLite database of download records: one table keyed by an autoincrement
 * id and looked up by URL, request string and file path, whose names DownloadCheckTool
 * static-imports.
 */
package com.jalbelia.appstore.comm.service.http;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DownloadDatabaseHelper extends SQLiteOpenHelper {

    static final String DATABASE_NAME = "DownloadRecord.db";
    /**
     * Raising this number runs onUpgrade, which drops every stored record.
     */
    static final int DATABASE_VERSION = 2;

    static final String TABLE_NAME = "RecordTable";
    static final String COL_ID = "id";
    static final String COL_URL = "urlstr";
    static final String COL_REQ = "requeststr";
    static final String COL_FILE = "filePath";
    static final String COL_MD5 = "filemd5";
    static final String COL_PROC = "progress";
    static final String COL_TOTAL = "total";
    static final String COL_MODIFYTIME = "modifytime";

    DownloadDatabaseHelper(Context cxt) {
        super(cxt, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Progress and total are int8 columns so byte counts above 2 GiB fit.
        String sql =
                "CREATE TABLE " + TABLE_NAME + " (" + COL_ID
                        + " integer primary key autoincrement, "
                        + COL_URL + " text not null, "
                        + COL_REQ + " text not null, "
                        + COL_FILE + " text not null, "
                        + COL_MD5 + " text not null, "
                        + COL_PROC + " int8, "
                        + COL_TOTAL + " int8, "
                        + COL_MODIFYTIME + " integer);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades discard records instead of migrating them, so checks afterwards find no record
        // and report none.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

}
