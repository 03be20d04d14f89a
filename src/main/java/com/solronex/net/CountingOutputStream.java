/*
 * Wraps an output stream and, after each write reaches the underlying stream, passes the running
 * total of bytes written so far to a ProgressListener.
 */
package com.solronex.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {
	
	private final ProgressListener listener;
	private long bytesWritten;

	public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
		super(out);
		this.listener = listener;
		this.bytesWritten = 0;
	}

	@Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        // The total is cumulative: writes of 2048 and then 100 bytes report 2048 and then 2148.
        bytesWritten += length;
        listener.onBytesWritten(bytesWritten);
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        bytesWritten++;
        listener.onBytesWritten(bytesWritten);
    }


}
