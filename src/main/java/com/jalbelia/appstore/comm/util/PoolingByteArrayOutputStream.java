/*
 * A ByteArrayOutputStream that takes its backing array from a ByteArrayPool. It grows by swapping
 * in a pooled array of twice the needed size and returning the old one, and close gives the last
 * array back. buf is null after close, so the stream must not be written again.
 */
package com.jalbelia.appstore.comm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A ByteArrayOutputStream whose buffers come from, and go back to, a ByteArrayPool.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {
	private static final int DEFAULT_SIZE = 256;
	private final ByteArrayPool mPool;

	/** size may be -1 when the length is not known. */
	public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
		mPool = pool;
		// A size of -1 or anything under 256 still gets at least 256 bytes.
		buf = mPool.getBuf(Math.max(size, DEFAULT_SIZE));
	}

	private void expand(int more) {
		if (count + more <= buf.length) {
			return;
		}
		// Doubling: with count 200 in a 256-byte array, writing 100 more asks the pool for 600
		// bytes; the pool may hand back a longer array.
		byte[] newBuf = mPool.getBuf((count + more) * 2);
		System.arraycopy(buf, 0, newBuf, 0, count);
		// The old array goes back to the pool only after its bytes are copied out.
		mPool.returnBuf(buf);
		buf = newBuf;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		expand(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		expand(1);
		super.write(oneByte);
	}

	@Override
	public void close() throws IOException {
		mPool.returnBuf(buf);
		buf = null;
		super.close();
	}
}
