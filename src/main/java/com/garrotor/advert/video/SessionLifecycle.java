/*
 * Applies resume, pause and destroy actions to one VideoWebView, and onDestroy pauses a running
 * session before the destroy action. Subclasses can override runAction to change how every action
 * is run.
 */
package com.garrotor.advert.video;

public class SessionLifecycle implements PlayerLifecycle {
	protected final VideoWebView session;

	public SessionLifecycle(VideoWebView session) {
		this.session = session;
	}

	@Override
	public void onResume() {
		runAction(new VideoWebViewResumer());
	}

	@Override
	public void onPause(boolean quietMode, boolean finishing, int changingConfiguration) {
		runAction(new VideoWebViewPauser());
	}

	@Override
	public void onDestroy() {
		if (!session.isPaused()) {
			session.pauseIfAllowed();
		}

		runAction(new VideoWebViewDestroyer());
	}

	protected void runAction(VideoWebViewAction action) {
		action.applyTo(session);
	}

}
