/*
 * Uses reflection on internal android.webkit classes to stop the video held by the current static
 * video proxy when it belongs to the given web view. The constructor resolves the proxy class, its
 * mWebView field and WebViewClassic.getWebView once. applyTo reads the static proxy, checks
 * ownership with isCurrentProxy, pauses, resets and releases the video view, then clears the proxy
 * field. Where those classes are absent, lookups fail, exceptions are swallowed and the action
 * does nothing.
 */
package com.garrotor.advert.video;

import android.webkit.WebView;

import com.garrotor.advert.DebugLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Class used to clear {@link WebView} video memory leak. This happens due to WebKit failing to call necessary cleanup
 * code when the webview hosting the video is destroyed.
 */
public class WebViewVideoCleaner implements VideoWebViewAction {

    /**
     * These stay null if the constructor's lookups fail; isCurrentProxy then catches the resulting
     * exception and returns false.
     */
    private Class<?> proxyClass;
    private Field webViewField;
    private Method getWebViewMethod;

    public WebViewVideoCleaner() {
        // Try to get the proxyClass used to clean up
        try {
            proxyClass = Class.forName("android.webkit.HTML5VideoViewProxy");
            webViewField = proxyClass.getDeclaredField("mWebView");
            webViewField.setAccessible(true);

            getWebViewMethod = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod("getWebView");
        } catch (Exception ex) {
            DebugLog.log("clean memory: " + ex.getMessage());
        }
    }

    @Override
    public void applyTo(VideoWebView webView) {
        try {
            Class<?> videoViewClass = Class.forName("android.webkit.HTML5VideoView");
            Class<?> playerClass = Class.forName("android.webkit.HTML5VideoViewProxy$VideoPlayer");

            Field proxyField = playerClass.getDeclaredField("mCurrentProxy");
            proxyField.setAccessible(true);

            // get(null) reads a static field; a proxy belonging to another web view is left
            // untouched.
            Object proxy = proxyField.get(null);
            if (proxy == null || !isCurrentProxy(proxy, webView)) {
                return;
            }

            Field videoViewField = playerClass.getDeclaredField("mHTML5VideoView");
            videoViewField.setAccessible(true);
            Object videoView = videoViewField.get(null);

            if (videoView != null) {
                // Each call is tried separately, so a missing method skips only that step. Any
                // other exception leaves through the outer catch, skipping the remaining steps and
                // the reset of mCurrentProxy.
                try {
                    Method method = videoViewClass.getDeclaredMethod("pauseAndDispatch", proxyClass);
                    method.invoke(videoView, proxy);
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    Method method = videoViewClass.getDeclaredMethod("reset");
                    method.invoke(videoView);
                } catch (NoSuchMethodException ignored) {
                }
                try {
                    Method method = videoViewClass.getDeclaredMethod("release");
                    method.invoke(videoView);
                } catch (NoSuchMethodException ignored) {
                }
            }

            proxyField.set(null, null);
        } catch (Exception ignored) {
        }
    }


    /**
     * Unwraps a WebViewClassic to its WebView through getWebView, then matches by hashCode; a null
     * mWebView or any exception yields false.
     */
    private boolean isCurrentProxy(Object proxy, WebView view) {

        boolean proxyOK = false;

        try {
            Object webViewObj = webViewField.get(proxy);

            if (webViewObj != null) {
                if (webViewObj.getClass().getName().equals("android.webkit.WebViewClassic")) {
                    webViewObj = getWebViewMethod.invoke(webViewObj);
                }

                proxyOK = (webViewObj.hashCode() == view.hashCode());
            }
        } catch (Exception ex) {
            // can't throw exception - eat it
        }

        return proxyOK;
    }
}
