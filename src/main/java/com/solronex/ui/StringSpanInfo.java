/*
 * URL span that keeps its text together with a separate url field and hands that field to an
 * attached LinkClickListener on click. With no listener set, it falls back to the standard URLSpan
 * action.
 */
package com.solronex.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

/**
 * this is based on the @link {@link URLSpan}
 * but action can be overriden @see StringSpanInfo#onClick(View)
 *
 */
public class StringSpanInfo extends URLSpan {

	public final CharSequence text;
	public final String url;

    public StringSpanInfo(String url, CharSequence text) {
		super(url);
		this.text = text;
		this.url = url;
	}
    
    public StringSpanInfo(String url, CharSequence text, String displayText) {
		super(url);
		this.text = text;
		// In this form the url field holds the third argument, so listeners receive it rather than
		// the URL given to the parent span.
		this.url = displayText;
	}

    @Override
    public void updateDrawState(TextPaint ds) {
        // Only the link color is applied; no underline is set.
        ds.setColor(ds.linkColor);
    }
    
    @Override
    public void onClick(View widget) {

		if (listener != null) {
			listener.onLinkClick(widget, url);
		} else {
			// Without a listener, the parent opens getURL(), which is the first constructor
			// argument, not the url field.
			super.onClick(widget);
		}
	}

	private LinkClickListener listener;
    
    public void setListener(LinkClickListener listener) {
		this.listener = listener;
	}
    
    public static interface LinkClickListener {
		public void onLinkClick(View view, String url);
	}

}
