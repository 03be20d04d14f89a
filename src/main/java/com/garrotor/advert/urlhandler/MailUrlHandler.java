/*
 * Hands mailto: URLs to a mail composer through ACTION_SENDTO and declines all other URLs, so the
 * chain moves on.
 */
package com.garrotor.advert.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUrlHandler extends UrlHandler {
	private final Context context;

	public MailUrlHandler(Context context, Listener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean handle(String url) {
		boolean handled = false;
		// The prefix test is case-sensitive, so "MAILTO:x" is declined. A matched URL returns true
		// even if the launch threw.
		if (url.startsWith("mailto:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(intent);
				notifyFinished();
			} catch (final Exception ignored) {
			}
			handled = true;
		}
		return handled;
	}
}
