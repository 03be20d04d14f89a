/*
 * Wraps a multipart HTTP entity so that writing its body reports progress: with a listener set,
 * output passes through a counting stream that reports the running byte total after each write
 * call.
 */
package com.lantator.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * MultipartEntity holding a ProgressListener; CountingOutputStream reports the
 * number of bytes written through it to such a listener.
 */
public class MultiPartEntityWithProgress extends MultipartEntity {
	/**
	 * May be null, in which case writeTo writes directly and reports nothing.
	 */
	private final ProgressListener listener;

	public MultiPartEntityWithProgress(ProgressListener listener) {
		this.listener = listener;
	}


	public MultiPartEntityWithProgress(final HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public MultiPartEntityWithProgress(HttpMultipartMode mode, final String boundary, final Charset charset,ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// Each call builds a fresh counter, so every write of the entity counts from zero.
		super.writeTo(this.listener == null ? outstream : new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		/**
		 * num is the cumulative total so far, not the size of the latest chunk.
		 */
		void transferred(long num);
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}
		/**
		 * Forwards the whole chunk in one call and reports once per call; for example, writing
		 * 4096 bytes and then 10 reports 4096 and then 4106.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
