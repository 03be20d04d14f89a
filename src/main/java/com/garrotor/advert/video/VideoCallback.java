/*
 * Callbacks for the start and end of video playback. VideoActivity finishes when playback ends.
 */
package com.garrotor.advert.video;

public interface VideoCallback {
	public void onVideoStarted();
	public void onVideoFinished();	
}
