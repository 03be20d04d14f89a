/*
 * Holds three media limits (media URL length, maximum media size, maximum media count), set
 * through the full constructor or the setters; the no-argument constructor leaves all three at
 * zero.
 */
package com.lantator.model.twitter;

public class TwitterMediaConfiguration {
	private int mediaUrlLength;
	private long maxMediaSize;
	private int maxMediaCount;

	public TwitterMediaConfiguration() {
	}

	public TwitterMediaConfiguration(int mediaUrlLength, long maxMediaSize, int maxMediaCount) {
		this.mediaUrlLength = mediaUrlLength;
		this.maxMediaSize = maxMediaSize;
		this.maxMediaCount = maxMediaCount;
	}
	public int getMediaUrlLength() {
		return mediaUrlLength;
	}
	public void setMediaUrlLength(int mediaUrlLength) {
		this.mediaUrlLength = mediaUrlLength;
	}
	public long getMaxMediaSize() {
		return maxMediaSize;
	}
	public void setMaxMediaSize(long maxMediaSize) {
		this.maxMediaSize = maxMediaSize;
	}
	public int getMaxMediaCount() {
		return maxMediaCount;
	}
	public void setMaxMediaCount(int maxMediaCount) {
		this.maxMediaCount = maxMediaCount;
	}
}
