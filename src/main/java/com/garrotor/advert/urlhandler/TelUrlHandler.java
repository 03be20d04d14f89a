/*
 * Opens the dialer for tel: URLs. ACTION_DIAL only fills in the number and leaves placing the call
 * to the user.
 */
package com.garrotor.advert.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelUrlHandler extends UrlHandler {
	private final Context context;

	public TelUrlHandler(Context context, Listener listener) {
		super(listener);
		this.context = context;
	}

	@Override
	public boolean handle(String url) {
		boolean handled = false;
		if (url.startsWith("tel:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				context.startActivity(intent);
				notifyFinished();
			} catch (final Exception e) {
			}
			// Returns true for every tel: URL, even when the launch failed and the listener was
			// not notified.
			handled = true;
		}
		return handled;
	}
}
