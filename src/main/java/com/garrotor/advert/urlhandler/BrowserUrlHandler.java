/*
 * Opens any URL with ACTION_VIEW and checks no scheme. It always returns true, even when the
 * launch throws, so in a UrlHandlerChain no handler added after it is ever reached.
 */
package com.garrotor.advert.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.mraid.AdLog;

public class BrowserUrlHandler extends UrlHandler {
	private final Context context;

	public BrowserUrlHandler(Context context, Listener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean handle(String url) {
		boolean handled = false;
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(intent);
			// The listener hears about the URL only when startActivity returned without throwing.
			notifyFinished();
		} catch (Exception e) {
			AdLog.info("AdLibrary launchBrowser failed " + e.getMessage());
		}
		handled = true;
		return handled;
	}
}
