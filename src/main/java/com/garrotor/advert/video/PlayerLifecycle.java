package com.garrotor.advert.video;

/** 
 * Lifecycle of a video player
 */

public interface PlayerLifecycle {
	public void onResume();
	/**
	 * VideoActivity passes quietMode false along with the activity's finishing state.
	 */
	public void onPause(boolean quietMode, boolean finishing, int changingConfiguration);
	public void onDestroy();
}
