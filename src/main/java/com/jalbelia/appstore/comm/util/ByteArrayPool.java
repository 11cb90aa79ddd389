/*
 * Recycles byte arrays. getBuf hands out the first pooled array at least as long as asked for, or
 * a new one. returnBuf puts arrays back and drops the oldest while the pooled total is over the
 * limit. Both are synchronized, so the threads share one pool.
 */
package com.jalbelia.appstore.comm.util;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A pool of byte buffers shared by the worker threads, so that reading replies does not allocate a
 * new buffer each time. Buffers come back through returnBuf; the pool keeps at most sizeLimit bytes.
 */
public class ByteArrayPool {
	private final LinkedList<byte[]> mBuffers = new LinkedList<byte[]>();
	private final int mSizeLimit;
	private int mCurrentSize = 0;

	public ByteArrayPool(int sizeLimit) {
		mSizeLimit = sizeLimit;
	}

	/** A buffer of at least len bytes. */
	public synchronized byte[] getBuf(int len) {
		for (byte[] buf : mBuffers) {
			if (buf.length >= len) {
				// Returning right after remove keeps the loop from going on over a changed list.
				mBuffers.remove(buf);
				mCurrentSize -= buf.length;
				return buf;
			}
		}
		return new byte[len];
	}

	/** Gives a buffer back; null is ignored. */
	public synchronized void returnBuf(byte[] buf) {
		// An array longer than the whole limit is never kept.
		if (buf == null || buf.length > mSizeLimit) {
			return;
		}
		mBuffers.add(buf);
		mCurrentSize += buf.length;
		// Oldest first: with a limit of 1000 holding 600 and 300, returning 400 makes 1300, so the
		// 600 array goes and 700 remain.
		while (mCurrentSize > mSizeLimit) {
			mCurrentSize -= mBuffers.removeFirst().length;
		}
	}
}
