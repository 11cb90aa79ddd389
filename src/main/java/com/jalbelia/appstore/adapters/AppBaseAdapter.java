/*
 * Base for the store's list adapters: holds the inflater, context and render listener that each
 * subclass uses, and a holder type that subclasses pass to the listener once a row is bound.
 */
package com.jalbelia.appstore.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public abstract class AppBaseAdapter extends BaseAdapter {
	public LayoutInflater mInflater;

	/**
	 * Subclasses call this after binding a row, with that row's holder and position.
	 */
	public static interface OnItemRenderListener {
		void onItemRender(ViewHolder holder, int position);
	}

	public static abstract class ViewHolder {
	};

	public Context mContext;
	public OnItemRenderListener mListener;

	public AppBaseAdapter(Context context, OnItemRenderListener listener) {
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.mListener = listener;
	}

	/**
	 * 控制内存中的位图对象在内存不够用的时候即使回收
	 */
	public final static HashMap<String, SoftReference<Bitmap>> cacheBitmap = new HashMap<String, SoftReference<Bitmap>>();

}
