/*
 * A URLSpan holding display text and a separate click target; clicks go to a listener with
 * clickLink, or else open clickLink or the span URL.
 */
package com.lantator.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class StringSpanInfo extends URLSpan {
  public final CharSequence display;
  public final String clickLink;
  public StringSpanInfo(String url, CharSequence display) {
    super(url);
    this.display=display;
    // With no separate target given, the span URL is also the click link.
    this.clickLink=url;
  }
  public StringSpanInfo(String url, CharSequence display, String clickLink) { 
    super(url);
    this.display=display;
    this.clickLink=clickLink;
  }
  
  @Override
  public void updateDrawState(TextPaint ds) {
    // Colours the text as a link but draws no underline.
    ds.setColor(ds.linkColor);
  }
  
  private OnClickListener mClickListener;
  
  @Override
  public void onClick(View widget) {
    // The listener receives clickLink, not getURL().
    if(null != mClickListener ) {
      mClickListener.onLinkClicked(widget, clickLink);
    } else if (clickLink != null && !clickLink.equals(getURL())) {
      // Without a listener, clickLink opens the way URLSpan opens getURL().
      new URLSpan(clickLink).onClick(widget);
    } else {
      super.onClick(widget);
    }
  }

  public interface OnClickListener {
    void onLinkClicked(View widget, String url);
  }
  
  public void setOnClickListener(OnClickListener clickListener) {
    mClickListener = clickListener;
  }
}
