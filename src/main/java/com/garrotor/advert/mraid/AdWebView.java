/*
 * Ad WebView that enables JavaScript, installs a video-aware chrome client and a URL interceptor,
 * and then registers itself with the MraidController. Each navigation first goes through a fresh
 * chain of click, SMS and telephone handlers, and only falls back to UrlInterceptor when the chain
 * does not consume it. The SMS and telephone handlers tell the controller's AdView that the user
 * is leaving the app. Views added before the AVID side is ready are held as weak references and
 * handed out through onRequireFriendlyViews.
 */
package com.garrotor.advert.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garrotor.advert.AdView;
import com.garrotor.advert.mraid.MraidController.ViewState;
import com.garrotor.advert.urlhandler.SmsUrlHandler;
import com.garrotor.advert.urlhandler.TelUrlHandler;
import com.garrotor.advert.urlhandler.UrlHandler;
import com.garrotor.advert.urlhandler.UrlHandlerChain;
import com.garrotor.advert.video.VideoWebChromeClient;
import com.garrotor.advert.video.VideoWebView.FriendlyViewsProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdWebView extends BaseWebView implements FriendlyViewsProvider {
    /**
     * Source of the click listener that ClickUrlHandler calls. It may be null, and then clicks are
     * never consumed here.
     */
    private final ClickListenerHolder clickHandler;
    /**
     * Buffer of views added while isAvidReady() is false. Weak references let those views be
     * collected. Cleared entries are pruned on each add.
     */
    private final List<WeakReference<View>> weakViews = new ArrayList<>();

    /**
     * initialize runs before the fields are set, and setupWebView runs last. Its final step hands
     * this fully configured view to the controller.
     */
    public AdWebView(Activity activity, final MraidController controller, ClickListenerHolder clickHandler) {
        super(activity);
        initialize();

        this.clickHandler = clickHandler;
        setAvidListener(this);

        setupWebView(controller);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setupWebView(final MraidController controller) {
        // Configure webview
        setWebChromeClient(new VideoWebChromeClient(this));
        setWebViewClient(
            new UrlInterceptor(controller) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The chain gets the URL first. UrlInterceptor's default handling runs only
                    // when the chain's handle returns false.
                    return createUrlHandler(view, url).handle(url) ||
                            super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Either the request or its URL may be null, and then a null URL goes into the
                    // chain. ClickUrlHandler returns false for null.
                    final String url = request == null ? null :
                            request.getUrl() == null ? null : request.getUrl().toString();
                    return createUrlHandler(view, url).handle(url) ||
                            super.shouldOverrideUrlLoading(view, request);
                }

                // A new chain is built for every navigation, with handlers added in the order
                // click, SMS, telephone.
                private UrlHandlerChain createUrlHandler(WebView view, String url) {
                    final UrlHandler.Listener listener = new UrlHandler.Listener() {
                        @Override
                        public void onFinished() {
                            // The AdView is read through a reference on each call. If the ad is
                            // already gone, leaving the app is simply not reported.
                            final AdView ad = controller.getAdViewReference().get();
                            if (ad != null) {
                                ad.onLeaveApplication();
                            }
                        }
                    };
                    UrlHandlerChain chain = new UrlHandlerChain();

                    chain.addHandler(new ClickUrlHandler());
                    chain.addHandler(new SmsUrlHandler(getActivityContext(), listener));
                    chain.addHandler(new TelUrlHandler(getActivityContext(), listener));

                    return chain;
                }

                // EXPANDED is returned only while the controller is in EXPANDED_WEBVIEW_LOADING.
                // Every other controller state maps to WEBVIEW_DESTROYED.
                @Override public ViewState getViewState() {
                    return controller.getState2() == ViewState.EXPANDED_WEBVIEW_LOADING ? ViewState.EXPANDED : ViewState.WEBVIEW_DESTROYED;
                }
                class ClickUrlHandler extends UrlHandler {
                    public ClickUrlHandler() {
                        // This handler passes no listener to its base class. A consumed click is
                        // reported only through onAdClicked.
                        super(null);
                    }

                    /**
                     * Consumes the URL only when a click holder with a listener exists and the URL
                     * is non-null; otherwise the next handler gets it.
                     */
                    @Override public boolean handle(String url) {
                        return clickHandler != null && clickHandler.getListener() != null && url != null
                                ? clickHandler.getListener().onAdClicked(null, Uri.parse(url))
                                : false;
                    }
                }
            }
        );

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Configure settings
        WebSettings webSettings = getSettings();

        // JavaScript is needed for the ad's scripts. Plugins are switched on only at API 18 and
        // below, and caching is off, so each load fetches fresh content.
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true);
        //noinspection deprecation
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Registration comes last, so the controller never receives a half-configured view.
        controller.setWebView(this);
    }

    @Override
    public void addView2(View view) {
        // Once AVID is ready, views go straight to the base class. Before that, they are buffered.
        if (isAvidReady()) {
            super.addView2(view);
        } else {
            // Pruning before each add keeps cleared references from piling up while AVID is not
            // ready.
            pruneViews();
            weakViews.add(new WeakReference<>(view));
        }
    }

    private void pruneViews() {
        for (Iterator<WeakReference<View>> iterator = this.weakViews.iterator(); iterator.hasNext(); ) {
            WeakReference<View> ref = iterator.next();
            if (ref == null || ref.get() == null) {
                iterator.remove();
            }
        }
    }

    @Override
    public List<WeakReference<View>> onRequireFriendlyViews() {
        // Returns the live list itself, so later addView2 calls and pruning show through to the
        // caller.
        return weakViews;
    }
}
