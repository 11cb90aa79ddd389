/*
 * Serves the download_update table as a ContentProvider: each call matches the URI, where and
 * whereArgs turn a row URI into an _id filter joined with the caller's selection, and the work
 * runs on DatabaseHelper's database. Changes call notifyChange so cursors registered by query can
 * refresh. insert takes only the table URI; an unknown URI throws IllegalArgumentException from
 * insert or where, while getType answers null.
 */
package com.jalbelia.appstore.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.jalbelia.appstore.helper.DatabaseHelper;

/**
 * The download_update table of DatabaseHelper behind ProviderConfig.AUTHORITY: the whole table
 * (download_update) and one row (download_update/#).
 */
public class DownloadUpdateProvider extends ContentProvider {
	private static final int DOWNLOAD_UPDATE = 1;
	private static final int DOWNLOAD_UPDATE_ID = 2;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// '#' matches only a numeric segment, so download_update/7 gives DOWNLOAD_UPDATE_ID and
		// download_update/x gives NO_MATCH.
		sMatcher.addURI(ProviderConfig.AUTHORITY, ProviderConfig.DownloadUpdate.DOWNLOAD_UPDATE, DOWNLOAD_UPDATE);
		sMatcher.addURI(ProviderConfig.AUTHORITY, ProviderConfig.DownloadUpdate.DOWNLOAD_UPDATE + "/#", DOWNLOAD_UPDATE_ID);
	}

	/**
	 * Set in onCreate, which the platform runs before any query or change call.
	 */
	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		// groupBy and having are null; projection and sort order pass through unchanged.
		Cursor cursor = mHelper.getReadableDatabase().query(ProviderConfig.DownloadUpdate.APP_TABLE, projection,
				where, whereArgs(uri, selectionArgs), null, null, sortOrder);
		// setNotificationUri watches descendants too, so a cursor on the table URI also hears
		// notifyChange for its row URIs.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case DOWNLOAD_UPDATE:
			return ProviderConfig.DownloadUpdate.CONTENT_TYPE;
		case DOWNLOAD_UPDATE_ID:
			return ProviderConfig.DownloadUpdate.CONTENT_SUB_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != DOWNLOAD_UPDATE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long rowId = db.insert(ProviderConfig.DownloadUpdate.APP_TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure; null then tells the caller nothing was
		// stored.
		if (rowId < 0) {
			return null;
		}
		// The new row's URI, e.g. rowId 12 appends /12 to CONTENT_URI.
		Uri rowUri = ContentUris.withAppendedId(ProviderConfig.DownloadUpdate.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String where = where(uri, selection);
		int count = mHelper.getWritableDatabase().update(ProviderConfig.DownloadUpdate.APP_TABLE, values, where,
				whereArgs(uri, selectionArgs));
		// No notification when no row matched, so observers are not woken for nothing.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where = where(uri, selection);
		int count = mHelper.getWritableDatabase().delete(ProviderConfig.DownloadUpdate.APP_TABLE, where,
				whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * The selection for the table, or for one row "_id=?" joined with the caller's selection.
	 */
	private String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case DOWNLOAD_UPDATE:
			return selection;
		case DOWNLOAD_UPDATE_ID:
			return ProviderConfig.DownloadUpdate._ID + "=?"
					+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The caller's arguments, led by the row id for a row URI.
	 */
	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (sMatcher.match(uri) != DOWNLOAD_UPDATE_ID) {
			return selectionArgs;
		}
		// The args must follow the placeholder order, so the id fills the leading _id=?: row 5
		// with {"x"} gives {"5", "x"}, and null args give {"5"}.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// parseId reads the last path segment, which the matcher has already required to be
		// numeric.
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}
}
