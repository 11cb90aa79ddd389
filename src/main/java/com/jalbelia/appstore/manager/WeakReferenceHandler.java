/*
 * Gives subclasses main-thread message handling with the owner passed in, reached only through a
 * WeakReference.
 */
package com.jalbelia.appstore.manager;

import java.lang.ref.WeakReference;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A main-thread Handler that holds its owner weakly, so a pending message does not keep the owner
 * alive; messages that arrive after the owner is gone are dropped.
 */
public abstract class WeakReferenceHandler<T> extends Handler {
	private final WeakReference<T> mReference;

	public WeakReferenceHandler(T reference) {
		// Bound to the main looper whatever thread constructs it.
		super(Looper.getMainLooper());
		mReference = new WeakReference<T>(reference);
	}

	@Override
	public final void handleMessage(Message msg) {
		// Read once, so the owner stays strongly reachable for the whole call.
		T reference = mReference.get();
		if (reference != null) {
			handleMessage(reference, msg);
		}
	}

	protected abstract void handleMessage(T reference, Message msg);
}
