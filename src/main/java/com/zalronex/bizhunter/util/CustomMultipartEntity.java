/*
 * Counts the bytes of a multipart body while it is written out. The real stream is wrapped in a
 * filter, every write is passed through, and the running count is reported with the total content
 * length after each write. Without a listener the count still runs but is not reported.
 */
package com.zalronex.bizhunter.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes of the body have been written.
 */
public class CustomMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long totalLength, long num);
	}

	private ProgressListener mListener;

	public void setProgressListener(ProgressListener listener) {
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// The total is read once, before writing. The listener gets it with each report, for
		// example transferred(1000, 400) after 400 of 1000 bytes.
		final long totalLength = getContentLength();
		super.writeTo(new FilterOutputStream(outstream) {
			// Each writeTo call makes its own wrapper, so a repeated write counts again from zero.
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The block goes straight to the wrapped stream. FilterOutputStream's default
				// would instead call write(int) once per byte, and that path reports too, so each
				// byte would be reported separately.
				out.write(b, off, len);
				report(len);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				report(1);
			}

			private void report(int len) {
				// The count rises only after the wrapped stream's write returns. A write that
				// throws adds nothing.
				mTransferred += len;
				if (mListener != null) {
					mListener.transferred(totalLength, mTransferred);
				}
			}
		});
	}
}
