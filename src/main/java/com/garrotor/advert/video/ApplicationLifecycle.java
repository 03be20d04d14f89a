/*
 * Session lifecycle used below KitKat. After the normal pause and destroy it runs the cleaner and
 * strips the inline HTML5 video's audio focus listeners from the application context.
 */
package com.garrotor.advert.video;

public class ApplicationLifecycle extends SessionLifecycle {

	public ApplicationLifecycle(VideoWebView session) {
		super(session);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new WebViewVideoCleaner().applyTo(session);
		WebViewVideoFixes.fixHtml5VideoInline(session.getContext().getApplicationContext());
	}
	
}
