/*
 * Hands sms: and smsto: URLs to a messaging activity through ACTION_SENDTO and declines everything
 * else.
 */
package com.garrotor.advert.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SmsUrlHandler extends UrlHandler {
	private final Context context;

	public SmsUrlHandler(Context context, Listener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean handle(String url) {
		boolean handled = false;
		if (url.startsWith("sms:") || url.startsWith("smsto:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				context.startActivity(intent);
				notifyFinished();
			} catch (final Exception e) {
			}
			// Both prefixes count as handled whether or not startActivity succeeded. Only a
			// successful start notifies the listener.
			handled = true;
		}
		return handled;
	}
}
