/*
 * Callback that receives the cumulative number of bytes written so far.
 */
package com.solronex.net;

public interface ProgressListener {
	void onBytesWritten(long value);
	
}
