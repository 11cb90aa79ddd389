/*
 * Tracks resumable HTTP file downloads in a local SQLite table, so a later request can tell
 * whether a partial or finished file on disk still matches what was recorded. Each record is keyed
 * by URL, request string and temporary file path. addRequestRecord stores progress, total and an
 * MD5 of the last bytes written; checkRequest recomputes that MD5 to accept or discard the record;
 * deleteRequestRecord drops the record along with its file. Every write triggers autoCheckCleanDb,
 * which prunes unfinished records by count and total size. The instance owns one open writable
 * database until releaseDownloadRecord closes it.
 */
package com.jalbelia.appstore.comm.service.http;

import static com.jalbelia.appstore.comm.service.http.DownloadDatabaseHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.jalbelia.appstore.comm.client.CommPublic;
import com.jalbelia.appstore.comm.data.CommDataConstant;
import com.jalbelia.appstore.comm.data.CommLog;
import com.jalbelia.appstore.comm.data.business.http.CommDataRequestFileHttp;
import com.jalbelia.appstore.comm.data.business.http.CommDataRespondFileHttp;
import com.jalbelia.appstore.comm.service.CommServiceRequestWrap;
import com.jalbelia.appstore.comm.service.CommServiceRespondWrap;
import com.jalbelia.appstore.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadCheckTool {

    DownloadDatabaseHelper mDbHelper = null;
    /**
     * Becomes null after releaseDownloadRecord, and the instance methods check for that before
     * touching the table.
     */
    SQLiteDatabase mRecordDb = null;

    Context mCon = null;

    /**
     * 200 MiB is 209,715,200 bytes, which still fits in int arithmetic before it is widened to
     * long.
     */
    private static final long MAX_TOTAL_SIZE = 200 * 1024 * 1024; // 200M
    /**
     * Unfinished records past this index in newest-first order are pruned, so at most 21 of them
     * are kept.
     */
    private static final int MAX_RECORD_COUNT = 20;

    public DownloadCheckTool(Context con) {
        mDbHelper = new DownloadDatabaseHelper(con);
        // Opening the writable database here creates or upgrades the table before any request is
        // handled.
        mRecordDb = mDbHelper.getWritableDatabase();
        mCon = con;
    }

    /**
     * Answers a download-check request with the stored progress and a state of complete, resumable
     * record, or none, after checking the file on disk against the recorded hash.
     */
    public CommServiceRespondWrap checkRequest(CommServiceRequestWrap r) {
        CommDataRequestFileHttp fileRequest = (CommDataRequestFileHttp) r.mRequest;

        // to get url
        String url = fileRequest.mUrlStr;

        // to get request string
        String requestStr = null;

        // Records always store the temporary path as part of their key, even for finished
        // downloads, so lookups use it too.
        String filePath = ConnHttpAssistFile.getTempFilePath(fileRequest.mFilePath);
        // Type 0 sends a raw request string; other types supply only the URL-encoded parameter
        // list for text types 1 and 2, and anything else falls back to the empty string below.
        // This keeps the key identical to the one addRequestRecord stored.
        if (fileRequest.mRequestType == 0) {
            requestStr = fileRequest.mRequestStr;
        } else {
            if (fileRequest.getTextType() == 1
                    || fileRequest.getTextType() == 2) {
                requestStr = fileRequest.changeRequestListToUrlencodeStrNoType(fileRequest.mRequestLst);
            }
        }

        // The key columns are declared not null, so a missing request string is stored and matched
        // as the empty string.
        if (requestStr == null) requestStr = "";

        String where = COL_URL + "=? and " + COL_REQ + "=? and " + COL_FILE + "=?";
        String[] args = {url, requestStr, filePath};

        long progress = 0;
        long total = 0;

        // Starts as a successful reply; only the download state and progress are filled in below.
        CommDataRespondFileHttp http = new CommDataRespondFileHttp(fileRequest.mId,
                fileRequest.mRequestMode, fileRequest.mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "",
                0, null);
        Cursor lstCursor = null;

        if (mRecordDb != null) {
            lstCursor = mRecordDb.query(TABLE_NAME, null, where, args, null, null, null);
        }

        if (lstCursor != null) {
            if (lstCursor.getCount() != 0) {
                lstCursor.moveToFirst();

                String recMd5 = lstCursor.getString(lstCursor.getColumnIndex(COL_MD5));
                progress = lstCursor.getLong(lstCursor.getColumnIndex(COL_PROC));
                total = lstCursor.getLong(lstCursor.getColumnIndex(COL_TOTAL));
                String fPath = filePath;
                // Progress equal to total marks a finished download, whose bytes are read from the
                // final path rather than the temporary one. For example, 0 of 0 also counts as
                // finished.
                if (progress == total) {
                    fPath = fileRequest.mFilePath;
                }

                // Hashes the same window addRequestRecord hashed: the last 1024 bytes or fewer
                // before the recorded progress. Truncating or overwriting that region changes the
                // result, and a file shorter than progress yields null and fails the match.
                String md5 = countFileMd5(fPath, progress);
                if (md5 != null && md5.equals(recMd5)) {
                    if (progress == total) {
                        http.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_COMPLETE);
                    } else {
                        http.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_RECORD);
                    }
                } else {
                    // On a mismatch the record is discarded and zero progress is reported, so the
                    // caller starts over.
                    progress = 0;
                    total = 0;
                    // When the path is on unmounted external storage, the row and file are left in
                    // place so they can be checked again once the storage returns.
                    if (checkFileVisible(fPath)) {
                        mRecordDb.delete(TABLE_NAME, where, args);
                        File tempF = new File(fPath);
                        if (tempF.exists()) {
                            tempF.delete();
                        }
                    }
                    http.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_NONE);
                }
            } else {
                http.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_NONE);
            }
            lstCursor.close();
        } else {
            http.setFileDownloadState(CommDataConstant.STATE_FILEDOWNLOAD_NONE);
        }

        // Only a matching record reports its stored progress; every other path reports 0 of 0.
        http.setProgress(progress, total);
        return new CommServiceRespondWrap(CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, r.mHost, http);
    }

    /**
     * Inserts or updates the record for a request, given the bytes written so far and the expected
     * total.
     */
    public void addRequestRecord(CommServiceRequestWrap r, long progress, long total) {
        if (mRecordDb != null) {
            CommDataRequestFileHttp fileRequest = (CommDataRequestFileHttp) r.mRequest;

            // to get url
            String url = fileRequest.mUrlStr;

            // to get request string
            String requestStr = null;
            String filePath = ConnHttpAssistFile.getTempFilePath(fileRequest.mFilePath);

            if (fileRequest.mRequestType == 0) {
                requestStr = fileRequest.mRequestStr;
            } else {
                if (fileRequest.getTextType() == 1
                        || fileRequest.getTextType() == 2) {
                    requestStr = fileRequest.changeRequestListToUrlencodeStrNoType(fileRequest.mRequestLst);
                }
            }

            if (requestStr == null) requestStr = "";

            String where = COL_URL + "=? and " + COL_REQ + "=? and " + COL_FILE + "=?";
            String[] args = {url, requestStr, filePath};

            String fPath = filePath;
            // Once progress reaches total, the hash is read from the final path, while the row
            // still keeps the temporary path as its key.
            if (progress == total) {
                fPath = fileRequest.mFilePath;
            }
            // This is null when the file is missing or shorter than progress.
            String md5 = countFileMd5(fPath, progress);

            CommLog.v("addRequestRecord md5: " + md5 + " for file: " + fPath);

            ContentValues cv = new ContentValues();
            cv.put(COL_URL, url);
            cv.put(COL_REQ, requestStr);
            cv.put(COL_FILE, filePath);
            cv.put(COL_MD5, md5);
            cv.put(COL_PROC, progress);
            cv.put(COL_TOTAL, total);
            // The modification time orders records newest first during cleanup.
            cv.put(COL_MODIFYTIME, System.currentTimeMillis());

            // Querying first means an existing key is updated in place instead of gaining a
            // duplicate row.
            Cursor lstCursor = mRecordDb.query(TABLE_NAME, null, where, args, null, null, null);
            LogUtil.i("hkp", "process=" + progress + ",total=" + total + ",urlStr=" + url);
            if (lstCursor != null) {
                if (lstCursor.getCount() != 0) {
                    mRecordDb.update(TABLE_NAME, cv, where, args);
                } else {
                    mRecordDb.insert(TABLE_NAME, null, cv);
                }
                lstCursor.close();
            } else {
                mRecordDb.insert(TABLE_NAME, null, cv);
            }

            // Pruning after every write keeps the table bounded; the row just written has the
            // newest time, so cleanup sees it first.
            autoCheckCleanDb();
        }
    }

    /**
     * Removes the record and its file for a cancelled download, replying STATE_FILEDOWNLOAD_RECORD
     * if a matching row existed and STATE_FILEDOWNLOAD_NONE otherwise.
     */
    public CommServiceRespondWrap deleteRequestRecord(CommServiceRequestWrap r) {
        CommDataRequestFileHttp fileRequest = (CommDataRequestFileHttp) r.mRequest;

        // to get url
        String url = fileRequest.mUrlStr;

        // to get request string
        String requestStr = null;
        String filePath = ConnHttpAssistFile.getTempFilePath(fileRequest.mFilePath);
        if (fileRequest.mRequestType == 0) {
            requestStr = fileRequest.mRequestStr;
        } else {
            if (fileRequest.getTextType() == 1
                    || fileRequest.getTextType() == 2) {
                requestStr = fileRequest.changeRequestListToUrlencodeStrNoType(fileRequest.mRequestLst);
            }
        }

        if (requestStr == null) requestStr = "";

        String where = COL_URL + "=? and " + COL_REQ + "=? and " + COL_FILE + "=?";
        String[] args = {url, requestStr, filePath};

        int state = CommDataConstant.STATE_FILEDOWNLOAD_NONE;

        Cursor lstCursor = null;

        if (mRecordDb != null) {
            lstCursor = mRecordDb.query(TABLE_NAME, null, where, args, null, null, null);
        }

        if (lstCursor != null) {
            if (lstCursor.getCount() != 0) {
                lstCursor.moveToFirst();

                int id = lstCursor.getInt(lstCursor.getColumnIndex(COL_ID));
                String recMd5 = lstCursor.getString(lstCursor.getColumnIndex(COL_MD5));
                long progress = lstCursor.getLong(lstCursor.getColumnIndex(COL_PROC));
                long total = lstCursor.getLong(lstCursor.getColumnIndex(COL_TOTAL));
                String fPath = filePath;
                // For a finished download the final path is chosen, so cancelling it deletes the
                // finished file rather than a temporary one.
                if (progress == total) {
                    fPath = fileRequest.mFilePath;
                }

                // On unmounted external storage nothing is deleted, yet the reply still reports
                // that a record existed.
                if (checkFileVisible(fPath)) {
                    mRecordDb.delete(TABLE_NAME, where, args);
                    File tempF = new File(fPath);
                    if (tempF.exists()) {
                        tempF.delete();
                    }
                }
                state = CommDataConstant.STATE_FILEDOWNLOAD_RECORD;
            }
            lstCursor.close();
        }

        CommDataRespondFileHttp http = new CommDataRespondFileHttp(fileRequest.mId,
                fileRequest.mRequestMode, fileRequest.mRequestCmd, CommDataConstant.RETURN_SUCC_COMPLETE, "",
                0, null);
        http.setFileDownloadState(state);
        return new CommServiceRespondWrap(CommPublic.MSG_SEND_HTTP_FILE_REQUEST_REPLY, r.mHost, http);
    }

    /**
     * Walks all records newest first and leaves finished downloads untouched and uncounted.
     * Unfinished records are kept while their combined totals stay within MAX_TOTAL_SIZE and their
     * count within MAX_RECORD_COUNT; the rest lose their row and their temporary file. Example:
     * unfinished totals of 150 MiB then 80 MiB keep the first (running total 0) and delete the
     * second, since 230 MiB exceeds 200 MiB.
     */
    public void autoCheckCleanDb() {
        if (mRecordDb != null) {
            long total = 0;
            int index = 0;
            String[] lstcol = new String[] {COL_ID, COL_MD5, COL_FILE, COL_TOTAL, COL_PROC};
            String orderBy = COL_MODIFYTIME + " desc";
            Cursor lstCursor = mRecordDb.query(TABLE_NAME, lstcol, null, null, null, null, orderBy);
            if (lstCursor != null) {
                if (lstCursor.getCount() != 0) {
                    // On a fresh cursor, moveToNext lands on the first row, so no row is skipped.
                    while (lstCursor.moveToNext()) {
                        int id = lstCursor.getInt(lstCursor.getColumnIndex(COL_ID));
                        String path = lstCursor.getString(lstCursor.getColumnIndex(COL_FILE));

                        String recMd5 = lstCursor.getString(lstCursor.getColumnIndex(COL_MD5));
                        long aTotal = lstCursor.getLong(lstCursor.getColumnIndex(COL_TOTAL));
                        long progress = lstCursor.getLong(lstCursor.getColumnIndex(COL_PROC));
                        String p = path;

                        // finished downloads are kept
                        if (aTotal == progress) {
                            if (path.endsWith(ConnHttpAssistFile.TEMP_EXTRANAME)) {
                                p = path.substring(0, path.length() - ConnHttpAssistFile.TEMP_EXTRANAME.length());
                            }
                            continue;
                        }

                        // The first unfinished record is always accepted, even when its own total
                        // exceeds the limit, because the running total is still zero.
                        boolean sspaceOver = total + aTotal > MAX_TOTAL_SIZE && total != 0 ? true : false;
                        // After 21 records are kept, index is 21, so every older unfinished record
                        // is deleted whatever its size.
                        if ((aTotal != progress && sspaceOver) || index > MAX_RECORD_COUNT) {
                            if (checkFileVisible(path)) {
                                // Deletes by id rather than by key, since the cursor fetched only
                                // these columns.
                                mRecordDb.delete(TABLE_NAME, COL_ID + "=?", new String[] {"" + id});
                                File tempF = new File(path);
                                if (tempF.exists()) {
                                    tempF.delete();
                                }
                            }
                        } else {
                            index++;
                            total += aTotal;
                        }
                    }
                }
                lstCursor.close();
            }
        }
    }

    /**
     * Closes the database and its helper. Afterwards the instance methods do nothing or report no
     * record, so a new instance is needed to track downloads again.
     */
    public void releaseDownloadRecord() {
        if (mRecordDb != null) {
            mRecordDb.close();
            mRecordDb = null;
        }
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * to count file md5 value.
     *
     * @return null to be file not exists or some error happen. not null to be the md5
     *         value string of a file.
     */
    public static String countFileMd5(String filePath, long len) {
        String value = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        BufferedInputStream in = null;
        MessageDigest md5;

        byte[] checkArray = new byte[1024];

        // Example: a len of 5000 skips 3976 bytes and hashes bytes 3976 through 4999, while a len
        // of 1024 or less hashes from the start.
        long skipSize = 0;

        // only the last 1024 bytes before len are hashed
        if (len > 1024) {
            skipSize = len - 1024;
            len = 1024;
        }

        try {
            in = new BufferedInputStream(new FileInputStream(filePath));
            if (skipSize > 0) {
                in.skip(skipSize);
            }

            md5 = MessageDigest.getInstance("MD5");
            long readLen = 0;
            int len_t = 0;

            // Reads in 1024-byte chunks but stops exactly at len by trimming the last chunk. With
            // a len of 0, the first chunk contributes nothing and the hash is that of empty input.
            while (-1 != (len_t = in.read(checkArray))) {

                if (len_t + readLen > len) {
                    md5.update(checkArray, 0, (int) (len - readLen));
                    readLen = len;
                    break;
                } else {
                    md5.update(checkArray, 0, len_t);
                    readLen += len_t;
                    if (readLen == len) {
                        break;

                    }
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A file that ends before len bytes leaves readLen short, so null is returned instead
            // of a hash of partial data.
            if (readLen != len) {
                return null;
            }

            byte[] bt = md5.digest();
            char str[] = new char[bt.length * 2];
            int k = 0;
            // Each of the 16 digest bytes becomes two lowercase hex digits, high nibble first,
            // giving a 32-character string.
            for (int i = 0; i < bt.length; i++) {
                byte byte0 = bt[i];
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            value = new String(str);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return value;
    }

    /**
     * True only for file-request messages whose command is a download; the cast relies on that
     * message type carrying a CommDataRequestFileHttp.
     */
    public static boolean isDownRequest(CommServiceRequestWrap r) {
        if (r.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST) {
            CommDataRequestFileHttp downRequest = (CommDataRequestFileHttp) r.mRequest;
            if (downRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isDownRequest, but for the download-check command.
     */
    public static boolean isCheckRequest(CommServiceRequestWrap r) {
        if (r.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST) {
            CommDataRequestFileHttp downRequest = (CommDataRequestFileHttp) r.mRequest;
            if (downRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CHECK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isDownRequest, but for the download-cancel command.
     */
    public static boolean isDownloadCancelRequest(CommServiceRequestWrap r) {
        if (r.mWhat == CommPublic.MSG_SEND_HTTP_FILE_REQUEST) {
            CommDataRequestFileHttp downRequest = (CommDataRequestFileHttp) r.mRequest;
            if (downRequest.mRequestCmd == CommDataConstant.REQUEST_FILE_DOWNLOAD_CANCEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for null. Otherwise it returns true unless the path lies under the external
     * storage directory while that storage is not mounted.
     */
    public static boolean checkFileVisible(String filePath) {
        boolean state = false;
        if (filePath != null) {
            CommLog.v("file state: " + Environment.getStorageState(new File(filePath)) + " for file: " + filePath);
            String standardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The trailing slash keeps a sibling directory that shares the same name prefix from
            // counting as external storage.
            standardPath += "/";
            if (!filePath.startsWith(standardPath) || Environment.MEDIA_MOUNTED
                    .equals(Environment.getExternalStorageState())) {
                state = true;
            }
        }
        return state;
    }
}
