/*
 * A URLSpan whose clicks go to an optional listener with the span's URL; without a listener it
 * opens the trimmed URL in a view intent, turning a leading @ handle into a profile address.
 */
package com.lantator.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Browser;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class MyURLSpan extends URLSpan {
	public static abstract class OnClickListener {
		public abstract void onLinkClicked(View view, String url);
	}

	OnClickListener onClickListener;

	public MyURLSpan(String url) {
		super(url);
	}

	public MyURLSpan(Parcel src) {
		super(src);
	}

	public MyURLSpan(String url, OnClickListener onClickListener) {
		super(url);
		this.onClickListener = onClickListener;
	}

	@Override
	public void onClick(View widget) {
		if (onClickListener != null) {
			onClickListener.onLinkClicked(widget, this.getURL());
		} else if (this.getURL() != null) {
			String urlStr = this.getURL().trim();
			// e.g. "@name" has its @ dropped and the rest appended to the profile base URL.
			if(urlStr.startsWith("@")){
				urlStr = "http://twitter.com/" + urlStr.substring(1);
			}
			
			Uri uri = Uri.parse(urlStr);
			Context context = widget.getContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Tagging the intent with this package lets the browser reuse one window for this
			// app's links.
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
			
			context.startActivity(intent);
		}
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		// Link colour only; skipping the superclass call leaves the text without an underline.
		ds.setColor(ds.linkColor);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
