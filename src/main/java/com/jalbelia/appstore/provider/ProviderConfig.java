/*
 * Defines the fixed names that the app's content provider and its callers share: the provider
 * authority, the database file and its version, and the columns of the download_update table. The
 * nested column class builds its content URI from the authority and the table path. It pairs that
 * URI with MIME types for a set of rows and for a single row.
 */
package com.jalbelia.appstore.provider;

import android.net.Uri;

public class ProviderConfig {
	public final static String AUTHORITY = "com.jalbelia.appstore.provider";
	public final static String DATABASE_NAME = "appStore.db";
	/**
	 * Schema version of the appStore.db database named above.
	 */
	public final static int DATABASE_VERSION = 5;

	public static interface BaseColumns {
		public final static String _ID = "_id";
	}

	/**
	 * The table name, the URI path segment and APP_TABLE all share the string download_update, so
	 * one name serves for both SQL and URIs.
	 */
	public static class DownloadUpdate implements BaseColumns {

		/**
		 * Redeclares the inherited _ID with the same value, so DownloadUpdate._ID and
		 * BaseColumns._ID can be used interchangeably.
		 */
		public static final String _ID = "_id";

		public static final String DOWNLOAD_UPDATE = "download_update";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + DOWNLOAD_UPDATE);

		/**
		 * MIME type for a set of rows; the item type below covers a single row.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.doov.appstore.provider.download_update";

		public static final String CONTENT_SUB_TYPE = "vnd.android.cursor.item/vnd.com.doov.appstore.provider.download_update";

		public static final String PACAKAGE_NAME = "package_name";

		public static final String APP_TABLE = "download_update";

		public static final String ICON = "icon";

		public static final String NAME = "name";

		public static final String VERSION = "version";

		public static final String VERSION_CODE = "version_code";

		public static final String DOWNLOAD_URL = "download_url";

		public static final String SOURCE_ID = "source_id";

		public static final String SIZE = "size";

		public static final String EXTRA_ICON = "extra_icon";

		public static final String AUTO_UPDATE = "auto_update";

		public static final String IGNORE_UPDATE = "ignore_update";

		public static final String UPDATE_INFO = "update_info";

		public static final String APPOINTEMENT_WIFI = "appointement_wifi";

		public static final String PAUSE_MODE = "pause_mode";

		public static final String STATUS = "status";

		public static final String FILEPATH = "file_path";

		public static final String BRIEF = "brief";

		public static final String FILEMD5 = "file_md5";

		public static final String SIGNATUREMD5 = "signmd5";

		public static final String CATEID = "cateid";
		public static final String CATENAME = "catename";

		public static final String UIBANNERPOS = "uibannerpos";
		public static final String UIFSTID = "uifstid";
		public static final String UIFSTNETID = "uifstnetid";
		public static final String UISNDID = "uisndid";
		public static final String UISNDNAME = "uisndname";
		public static final String UISNDTYPE = "uisndtype";

	}
}
