/*
 * A WebViewClient subclass that overrides nothing, so it keeps every default behavior.
 */
package com.garrotor.advert.video;

import android.webkit.WebViewClient;

public class VideoWebViewClient extends WebViewClient {

}
