/*
 * Drives the fullscreen video through its VideoWebChromeClient: resume acts on the currently
 * active web view, pause pauses the fullscreen video, and destroy detaches the fullscreen view and
 * the completion listener.
 */
package com.garrotor.advert.video;

public class HostPlayerLifecycle implements PlayerLifecycle {

	private final VideoWebChromeClient host;

	public HostPlayerLifecycle(VideoWebChromeClient host) {
		this.host = host;
	}

	@Override
	public void onResume() {
		VideoWebView session = host.getActiveWebView();
		if (session != null) {
			new VideoWebViewResumer().applyTo(session);
		}
	}

	@Override
	public void onPause(boolean quietMode, boolean finishing, int changingConfiguration) {
		host.pauseFullscreenVideo();
	}

	@Override
	public void onDestroy() {
		host.removeFullscreenView();
		host.setCompletionListener(null);
	}

}
