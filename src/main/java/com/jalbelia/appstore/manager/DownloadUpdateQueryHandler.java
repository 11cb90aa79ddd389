/*
 * Routes AsyncQueryHandler completions to one-shot listeners keyed by token. A caller takes a
 * token from getToken, registers a listener under it, then starts an operation with that token.
 * Each completion callback removes the listener and forwards the result. A listener therefore
 * fires at most once, and a completion with no listener is dropped.
 */
package com.jalbelia.appstore.manager;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadUpdateQueryHandler extends AsyncQueryHandler {

	/**
	 * Holds only pending operations, because each entry is removed when its operation completes.
	 */
	private HashMap<Integer, QueryResultInterface> mResultMap = null;
	/**
	 * Starts at 0; getAndIncrement hands out 0, 1, 2… with no duplicates even across threads.
	 */
	private  AtomicInteger mTokenInt = new AtomicInteger(0);
	
	public DownloadUpdateQueryHandler(ContentResolver cr) {
		super(cr);
		mResultMap = new HashMap<Integer, QueryResultInterface>();
	}

	public int getToken(){
    	return mTokenInt.getAndIncrement();
    }
	
	/**
	 * Must be called before the operation completes, or the result is dropped; registering twice
	 * under one token keeps only the second listener.
	 */
	public void registerQueryResult(int token, QueryResultInterface listener) {
		mResultMap.put(token, listener);
	}
	
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// remove rather than get, so a repeated completion for the same token finds nothing.
		QueryResultInterface resultInterface = mResultMap.remove(Integer.valueOf(token));
		if(resultInterface != null) {
			resultInterface.onQueryComplete(token, cookie, cursor);
		}
	}
	
	@Override
	protected void onUpdateComplete(int token, Object cookie, int result) {
		QueryResultInterface resultInterface = mResultMap.remove(Integer.valueOf(token));
		if(resultInterface != null) {
			resultInterface.onUpdateComplete(token, cookie, result);
		}
	}
	
	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		QueryResultInterface resultInterface = mResultMap.remove(Integer.valueOf(token));
		if(resultInterface != null) {
			resultInterface.onInsertComplete(token, cookie, uri);
		}
	}
	
	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		QueryResultInterface resultInterface = mResultMap.remove(Integer.valueOf(token));
		if(resultInterface != null) {
			resultInterface.onDeleteComplete(token, cookie, result);
		}
	}

	/**
	 * Empty default methods let callers override only the callbacks they need; the query result
	 * arrives as Object and must be cast back to Cursor.
	 */
	public static class QueryResultInterface {
		public void onQueryComplete(int token, Object cookie, Object cursor) {}
		public void onUpdateComplete(int token, Object cookie, int result) {}
		public void onInsertComplete(int token, Object cookie, Uri uri) {}
		public void onDeleteComplete(int token, Object cookie, int result) {}
	}
}
