/*
 * Sends geo: URLs to a viewing activity through ACTION_VIEW and declines every other URL, so a
 * UrlHandlerChain moves on to its next handler.
 */
package com.garrotor.advert.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GeoUrlHandler extends UrlHandler {
	private final Context context;

	public GeoUrlHandler(Context context, Listener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean handle(String url) {
		boolean handled = false;
		if (url.startsWith("geo:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				context.startActivity(intent);
				notifyFinished();
			} catch (final Exception ignored) {
			}
			// A geo: URL counts as handled even when the launch threw, so the chain stops here,
			// although the listener was not notified.
			handled = true;
		}
		return handled;
	}
}
