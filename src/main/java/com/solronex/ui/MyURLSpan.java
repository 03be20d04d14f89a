/*
 * Link span whose click goes to an attached ClickListener when there is one; otherwise it opens
 * the link through a view intent, first turning an @name link into a twitter.com URL.
 */
package com.solronex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan {

	/**
	 * Optional and package-visible; while it is null, onClick launches a view intent instead.
	 */
	ClickListener listener;

	public MyURLSpan(String url) {
		super(url);
	}

	public MyURLSpan(String url, ClickListener listener) {
		super(url);
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {

		if (listener != null) {
			listener.onLinkClick(widget, getURL());
		} else {

			if (getURL() != null) {
				String link = getURL().trim();

				Uri uri = Uri.parse(link.startsWith("@") ? "http://twitter.com/"
						+ link.substring(1)
						: link);

				Context context = widget.getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Tagging the intent with this package lets the browser reuse one window for this
				// app's links.
				intent.putExtra(Browser.EXTRA_APPLICATION_ID,
						context.getPackageName());
				context.startActivity(intent);
			}
		}
	}

    @Override
    public void updateDrawState(TextPaint ds) {
        // Unlike the parent, this sets only the link color and never turns on underlining.
        ds.setColor(ds.linkColor);
    }
    
    public void setListener(ClickListener listener) {
		this.listener = listener;
	}

	public abstract static class ClickListener {
		public abstract void onLinkClick(View view, String text);
	}

}
