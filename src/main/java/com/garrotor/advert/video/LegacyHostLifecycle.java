/*
 * Host lifecycle used below KitKat. After the normal fullscreen teardown it removes the
 * HTML5VideoFullScreen audio focus listeners from three contexts: the given context, the active
 * web view's context and the application context.
 */
package com.garrotor.advert.video;

import android.content.Context;

public class LegacyHostLifecycle extends HostPlayerLifecycle {

	private final Context context;
	private final VideoWebChromeClient host;

	public LegacyHostLifecycle(Context context, VideoWebChromeClient host) {
		super(host);
		this.context = context;
		this.host = host;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WebViewVideoFixes.fixHtml5VideoFullScreen(context);
		VideoWebView session = host.getActiveWebView();
		if (session != null) {
			WebViewVideoFixes.fixHtml5VideoFullScreen(session.getContext());
		}
		WebViewVideoFixes.fixHtml5VideoFullScreen(context.getApplicationContext());
	}

}
