/*
 * Constant integer resource identifiers, grouped into nested classes by kind: dialog entries, a
 * layout and two view ids.
 */
package com.solronex.resources;

public final class AppResources {

  public static final class DialogResources {
    public static final int dialog_downloading_image = 2131231857;
    public static final int dialog_loading = 2131231864;
  }

  public static final class LayoutResources {
    public static final int activity_bitly_auth = 2130903074;
  }

  public static final class IdResources {
    public static final int bitly_progress = 2131689656;
    public static final int bitly_webview = 2131689655;
  }
}
