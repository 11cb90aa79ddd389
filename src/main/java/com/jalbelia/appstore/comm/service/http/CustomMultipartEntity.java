/*
 * Wraps the stream given to MultipartEntity.writeTo so each write is counted and the running byte
 * total goes to the listener, giving upload progress. The count lives in the wrapper made per
 * writeTo call, so writing the entity again starts from zero.
 */
package com.jalbelia.appstore.comm.service.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes have been written so far.
 */
public class CustomMultipartEntity extends MultipartEntity {
	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				// Reported after the bytes reach the underlying stream; for example, writes of
				// 4096 then 100 bytes report 4096, then 4196.
				mTransferred += len;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mTransferred++;
				mListener.transferred(mTransferred);
			}
		});
	}
}
