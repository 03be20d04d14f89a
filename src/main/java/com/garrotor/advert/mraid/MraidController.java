/*
 * Drives an MRAID 2.0 ad creative shown in a BaseWebView. It keeps the ad's view state, sizes and
 * positions, and pushes state, size, viewability, ready and error events back into the page's
 * mraid object. Page calls arrive through JsBridge, which is wrapped in a ThrottledMraidBridge and
 * registered by injectJsInterface; they change state through setStateAndNotify and drive the
 * AdView's expand and resize. Outbound scripts are queued as javascript: URLs on the main looper,
 * and host callbacks are held weakly and invoked on the main thread. updateScreenSizes must run
 * before maxSize, screenSize and defaultPosition exist, and notifyReady runs it before firing the
 * page's ready event.
 */
package com.garrotor.advert.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.MraidApi;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.mraid.util.Capabilities;
import com.garrotor.advert.mraid.util.DownloadTask;
import com.garrotor.advert.mraid.util.ProgressDialogs;
import com.garrotor.advert.mraid.model.CalendarEvent;
import com.garrotor.advert.mraid.model.Dimensions;
import com.garrotor.advert.mraid.model.ExpandProperties;
import com.garrotor.advert.mraid.model.OrientationListener;
import com.garrotor.advert.mraid.model.OrientationProperties;
import com.garrotor.advert.mraid.model.Position;
import com.garrotor.advert.mraid.model.ResizeProperties;
import com.garrotor.advert.permissions.PermissionChecker;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.urlhandler.BrowserUrlHandler;
import com.garrotor.advert.urlhandler.SmsUrlHandler;
import com.garrotor.advert.urlhandler.TelUrlHandler;
import com.garrotor.advert.urlhandler.UrlHandler;
import com.garrotor.advert.urlhandler.UrlHandlerChain;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * A MraidController manages the behavior and state of a MRAID creative.
 */
public class MraidController implements ThrottledMraidBridge.ReadyListener {

    /**
     * The set of possible states an MraidController can be in
     */
    public enum ViewState {
        /**
         * LOADING is the constructor's starting state. EXPANDED_WEBVIEW_LOADING counts as expanded
         * for viewability, positions, StaticFlag and toMraidState, but stateName reports it, like
         * WEBVIEW_DESTROYED, to the page as "loading".
         */
        LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN, EXPANDED_WEBVIEW_LOADING, WEBVIEW_DESTROYED
    }

    /**
     * INTERSTITIAL and SPLASH_AD are treated alike for positions and size reports, both refuse
     * expand and resize, and both are reported to the page as "interstitial"; only SPLASH_AD
     * ignores close entirely.
     */
    public enum PlacementType {
        INLINE, INTERSTITIAL, SPLASH_AD
    }

    /**
     * Host callbacks: close runs on the main thread when the ad leaves an expanded, resized or
     * interstitial state, getContext is the first choice in resolveContext, and
     * onCustomCloseChanged receives each value the page passes to useCustomClose.
     */
    public interface MraidHandler {
        void close();

        Context getContext();

        void onCustomCloseChanged(boolean customClose);
    }

    /**
     * Receives a single onReady per controller, triggered by whichever comes first: the bridge
     * reporting ready or a markViewable call.
     */
    public static interface ReadyListener {
        public void onReady();
    }

    private final PlacementType placementType;
    /**
     * Host objects are held through weak references so the controller does not keep views or
     * listeners alive; the caller must keep them strongly reachable, or the matching callbacks are
     * silently skipped once they are collected.
     */
    private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
    /**
     * The throttled wrapper around JsBridge; this is the object exposed to the page and the one
     * closeAd goes through.
     */
    private final MraidApi jsInterface;
    private BaseWebView webView;
    private ViewState state;
    private boolean useCustomClose = false;
    private final Capabilities capabilities;
    /**
     * Window frame in pixels, set by updateScreenSizes; inline positions are made relative to its
     * left/top corner, and updateDefaultPosition does nothing until it is set.
     */
    private Rect screenRect;
    /**
     * Window frame size in dp, answered by getMaxSize; screenSize below holds the full screen size
     * in dp for getScreenSize.
     */
    private Dimensions maxSize;
    private Position defaultPosition;
    private ExpandProperties expandProperties;
    private ResizeProperties resizeProperties;
    private Dimensions screenSize;
    /**
     * Last viewability value sent to the page; setViewable emits an event only when this flips.
     */
    private boolean viewable;
    /**
     * Keeps each in-flight download listener strongly reachable until its download succeeds or
     * fails and it removes itself.
     */
    private List<DownloadTask.DownloadListener> downloadListeners;
    /**
     * Non-null only while a storage-permission request from storePicture is waiting for its
     * broadcast reply.
     */
    private ActionReceiver permissionReceiver;
    private OrientationProperties orientationProperties;
    /**
     * Set by setReady and read by isReady; independent of viewableNotified and of the ready event
     * sent to the page.
     */
    private boolean ready = false;
    /**
     * One-shot guard so ReadyListener.onReady fires at most once for this controller.
     */
    private boolean viewableNotified = false;
    private WeakReference<OrientationListener> orientationListenerRef = new WeakReference<OrientationListener>(null);
    private WeakReference<MraidHandler> mraidHandlerRef = new WeakReference<MraidHandler>(null);
    private WeakReference<MRAIDListener> mraidListenerRef = new WeakReference<MRAIDListener>(null);
    private WeakReference<ReadyListener> readyListenerRef = new WeakReference<ReadyListener>(null);

    /**
     * Starts in LOADING and not viewable. The adView must be non-null because its context and
     * hardware-acceleration flag are read here for Capabilities. Registering this as the bridge's
     * ready listener is what routes the bridge's onReady to notifyViewable.
     */
    public MraidController(PlacementType placementType, AdView adView, BaseWebView webView) {
        this.placementType = placementType;
        this.adViewRef = new WeakReference<AdView>(adView);
        this.webView = webView;
        state = ViewState.LOADING;
        viewable = false;
        capabilities = new Capabilities(adView.getContext(), adView.isHardwareAccelerationEnabled());
        ThrottledMraidBridge bridge = new ThrottledMraidBridge(new JsBridge());
        bridge.setReadyListener(this);
        this.jsInterface = bridge;
        initOrientationProperties();
    }

    /**
     * Context used for expand defaults, positions, downloads and the permission receiver, so a web
     * view must be set before any of those run.
     */
    private Context getWebViewContext() {
        return webView.getContext();
    }

    /**
     * Replaces the view that runJavascript, computePosition and size reports use; the JavaScript
     * interface is added to a new view only through a separate injectJsInterface call.
     */
    public void setWebView(BaseWebView webView) {
        this.webView = webView;
    }

    public BaseWebView getWebView() {
        return webView;
    }

    /**
     * Orientation settings start as true with ForceOrientation.NONE; setOrientationProperties
     * later resets and re-parses this same object in place.
     */
    private void initOrientationProperties() {
        orientationProperties = new OrientationProperties(
            true, OrientationProperties.ForceOrientation.NONE
        );
    }

    /**
     * Registers only on API 23 and above and only when no receiver is pending. It uses the
     * application context's LocalBroadcastManager, the same instance unregisterPermissionReceiver
     * looks up, so the registration can be found and removed.
     */
    private void registerPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver == null) {
            permissionReceiver = new ActionReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 60002 is the request code storePicture passes to PermissionChecker; the
                    // picture is downloaded only for that code with a true result, using the URI
                    // stored on the receiver by setAction.
                    int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                    if (requestCode == 60002) {
                        boolean result = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                        if (result) {
                            downloadPicture(action);
                        }
                    }

                    // Unregisters after any broadcast on this action, matching or not, so each
                    // request gets one answer and the next storePicture registers a fresh
                    // receiver.
                    unregisterPermissionReceiver();
                }
            };
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext());
            localBroadcastManager.registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
        }
    }

    private void unregisterPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && permissionReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext());
            localBroadcastManager.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
    }

    /**
     * Exposes the throttled bridge to page scripts under the global name inova_android_mraid; each
     * BaseWebView that should reach native MRAID calls needs this call.
     */
    @SuppressLint("AddJavascriptInterface")
    public void injectJsInterface(BaseWebView webView) {
        webView.addJavascriptInterface(jsInterface,"inova_android_mraid");
    }

    synchronized public void setState(ViewState state){
        // Stores the state without telling anyone; use setStateAndNotify when the page and
        // listener must hear of it. StaticFlag is enabled exactly while the state is EXPANDED or
        // EXPANDED_WEBVIEW_LOADING and disabled for every other state.
        this.state = state;
        boolean isExpanded = state == ViewState.EXPANDED;
        StaticFlag.setEnabled(isExpanded | state == ViewState.EXPANDED_WEBVIEW_LOADING);
    }

    /**
     * Goes through the same bridge close as a page call, so its state and placement rules apply
     * (for example nothing happens while LOADING or HIDDEN).
     */
    public void closeAd() {
        jsInterface.close();
    }

    boolean isReady() {
        return ready;
    }

    public void notViewable() {
        setViewable(false);
    }

    public void setReady(){
        ready = true;
    }

    /**
     * Posted to the main thread and skipped if the ad view has been collected; used after opening
     * a URL, a calendar event or a video.
     */
    private void notifyLeaveApplication() {
        runOnMainThread(new Runnable() {
            public void run() {
                AdView adView = adViewRef.get();
                if (adView != null) {
                    adView.onLeaveApplication();
                }
            }
        });
    }

    /**
     * Maps to the public listener enum: both expanded variants become MRAIDState.EXPANDED, and
     * LOADING and WEBVIEW_DESTROYED fall to LOADING.
     */
    private MRAIDState toMraidState(ViewState viewState) {
        MRAIDState state;
        switch (viewState) {
            case HIDDEN:
                state = MRAIDState.HIDDEN;
                break;
            case DEFAULT:
                state = MRAIDState.DEFAULT;
                break;
            case EXPANDED:
            case EXPANDED_WEBVIEW_LOADING:
                state = MRAIDState.EXPANDED;
                break;
            case RESIZED:
                state = MRAIDState.RESIZED;
                break;
            default:
                state = MRAIDState.LOADING;
        }
        return state;
    }

    /**
     * Queues the script as a javascript: URL on the main looper. Since every call posts to the
     * same queue, scripts run in the order they were queued; the null and destroyed check happens
     * at run time, so scripts still queued when the view is destroyed are dropped.
     */
    private void runJavascript(final String script) {
        runOnMainThread(new Runnable() {
            public void run() {
                if (webView != null && !webView.isDestroyed()) {
                    webView.loadUrl("javascript:" + script);
                }
            }
        });
    }

    /**
     * Posts every time, even from the main thread, so callers never run the runnable inline and
     * can rely on queue order.
     */
    private void runOnMainThread(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Refreshes screen sizes before firing the page's ready event so getMaxSize and getScreenSize
     * can answer from then on; the default position is computed in a post to the ad view and may
     * land after the ready event.
     */
    void notifyReady() {
        DebugLog.log("MRAID onReady");
        updateScreenSizes();
        updateDefaultPosition();
        StringBuilder sb = new StringBuilder();
        sb.append("mraid.notifyReadyEventListeners();");
        runJavascript(sb.toString());
    }

    /**
     * Both values are escaped for single-quoted JavaScript literals; for example message can't and
     * action resize produce mraid.notifyErrorEventListeners('can\'t','resize');. The log line uses
     * the raw values.
     */
    public void notifyError(String message, String action) {
        String script = String.format("mraid.notifyErrorEventListeners('%s','%s');", escapeJs(message), escapeJs(action));
        runJavascript(script);
        DebugLog.log(String.format("MRAID error - action = [%s] message = [%s]", action, message));
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // A null value passes through, and String.format then writes the text null between the
        // quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled again; a value like a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The page receives the lowercase stateName text, while the MRAIDListener receives the
     * toMraidState value on the main thread; the two can differ for EXPANDED_WEBVIEW_LOADING.
     */
    private void notifyStateChange(final ViewState viewState) {
        DebugLog.log("MRAID onStateChange: " + viewState);
        String script = String.format("mraid.notifyStateChangeEventListeners('%s');",
                stateName(viewState));
        runJavascript(script);
        final MRAIDListener listener = mraidListenerRef.get();
        if (listener != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChange(toMraidState(viewState));
                }
            });

        }
    }

    private void notifyViewableChange(boolean viewable) {
        DebugLog.log("MRAID onViewableChange: " + viewable);
        StringBuilder sb = new StringBuilder();
        // %b writes true or false as a bare JavaScript boolean.
        String script = String.format("mraid.notifyViewableChangeEventListeners(%b);", viewable);
        sb.append(script);
        runJavascript(sb.toString());
    }

    /**
     * Pixel sizes are converted to dp before sending; Locale.US keeps the %d output in ASCII
     * digits whatever the device locale. The context comes from resolveContext and is null when no
     * handler context exists and the ad view has no parent.
     */
    public void notifySizeChange(int width, int height) {
        DebugLog.log("MRAID onSizeChange " + width  + " x " + height + " (in pixels)" );
        Context context = resolveContext();
        StringBuilder sb = new StringBuilder();
        String script = String.format(Locale.US, "mraid.notifySizeChangeEventListeners(%d,%d);",
                AdUtils.pxToDip(context, width),
                AdUtils.pxToDip(context, height)
        );
         sb.append(script);
        runJavascript(sb.toString());
    }

    /**
     * State is stored before notifying so updateViewability evaluates the new state, and the
     * page's state event is queued ahead of any viewability event the change causes.
     */
    synchronized void setStateAndNotify(ViewState newState) {
        setState(newState);
        notifyStateChange(newState);
        updateViewability();
    }

    /**
     * Text for the page's state events and getState; EXPANDED_WEBVIEW_LOADING and
     * WEBVIEW_DESTROYED fall to "loading" here.
     */
    private String stateName(ViewState viewState) {
        String state;
        switch (viewState) {
            case HIDDEN:
                state = "hidden";
                break;
            case DEFAULT:
                state = "default";
                break;
            case EXPANDED:
                state = "expanded";
                break;
            case RESIZED:
                state = "resized";
                break;
            default:
                state = "loading";
        }
        return state;
    }

    WeakReference<AdView> getAdViewReference() {
        return adViewRef;
    }

    public void setMraidHandler(MraidHandler handler) {
        DebugLog.log("MRAID mraid handler: " + (handler != null ? handler.getClass() : "null"));
        mraidHandlerRef = new WeakReference<MraidHandler>(handler);
    }

    public MraidHandler getMraidHandler() {
        return mraidHandlerRef == null ? null : mraidHandlerRef.get();
    }

    public void setMraidListener(MRAIDListener listener) {
        DebugLog.log("MRAID mraid listener: " + (listener != null ? listener.getClass() : "null"));
        mraidListenerRef = new WeakReference<MRAIDListener>(listener);
    }

    public void setReadyListener(ReadyListener readyListener) {
        readyListenerRef = new WeakReference<ReadyListener>(readyListener);
    }

    /**
     * One posted runnable, so the handler's close runs before the ad view's onMraidClose; either
     * is skipped if its weak reference is empty.
     */
    private void notifyMraidClose() {
        runOnMainThread(new Runnable() {
            public void run() {
                MraidHandler handler = mraidHandlerRef.get();
                if (handler != null) {
                    handler.close();
                }
                AdView adView = adViewRef.get();
                if (adView != null) {
                    adView.onMraidClose();
                }
            }
        });
    }

    /**
     * useCustomClose is read when the runnable runs, not when it is queued, so quick successive
     * calls can each deliver the latest value.
     */
    private void notifyCustomCloseChanged() {
        final MraidHandler handler = mraidHandlerRef.get();
        if (handler != null ) {
            runOnMainThread(new Runnable() {
                public void run() {
                    handler.onCustomCloseChanged(useCustomClose);
                }
            });
        }
    }

    /**
     * Any value other than VISIBLE forces not-viewable; VISIBLE recomputes from the current state,
     * which may leave the flag unchanged.
     */
    public void onVisibilityChanged(int visibility) {
        if (visibility != View.VISIBLE) {
            setViewable(false);
        } else {
            updateViewability();
        }
    }

    /**
     * RESIZED and both expanded states count as viewable and HIDDEN as not. DEFAULT is viewable
     * only when at least half the ad view's area is on screen. LOADING, WEBVIEW_DESTROYED, or
     * DEFAULT with a collected ad view leave the flag as it was.
     */
    private void updateViewability() {
        if (state == ViewState.RESIZED) {
            setViewable(true);
        } else if (state == ViewState.HIDDEN) {
            setViewable(false);
        } else if (state == ViewState.EXPANDED || state == ViewState.EXPANDED_WEBVIEW_LOADING) {
            setViewable(true);
        } else {
            AdView adView = adViewRef.get();

            if (state == ViewState.DEFAULT && adView != null) {
                boolean partiallyVisible = isMostlyVisible(adView, .5f);
                setViewable(partiallyVisible);
            }
        }
    }

    /**
     * getLocalVisibleRect returns false when nothing is visible. Example at 0.5: a 320x50 ad
     * (16000 px²) with a 320x30 visible rect gives 9600, which is at least 8000, so it is
     * viewable; a 320x20 rect gives 6400 and is not. A zero-size view whose rect call returns true
     * passes, since 0 >= 0.
     */
    private boolean isMostlyVisible(AdView adView, float percentage) {
        Rect localR = new Rect();
        if (adView.getLocalVisibleRect(localR)) {
            // Approximate visible area.
            int visibleArea = localR.width() * localR.height();
            int totalArea = adView.getWidth() * adView.getHeight();
            return visibleArea >= totalArea * percentage;
        }
        return false;
    }

    /**
     * Emits to the page only on an actual change, so repeated recomputation is cheap and sends no
     * duplicate events.
     */
    private void setViewable(boolean viewable) {
        if (this.viewable != viewable) {
            this.viewable = viewable;
            notifyViewableChange(this.viewable);
        }
    }

    synchronized public ViewState getState2() {
        return state;
    }

    synchronized public boolean isUseCustomClose() {
        return useCustomClose;
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * Prefers the handler's context; otherwise the context of the ad view's parent view. Returns
     * null when the handler is absent or has no context and the ad view is collected or detached,
     * and callers here check for that before showing UI.
     */
    private Context resolveContext() {
        MraidHandler handler = mraidHandlerRef.get();
        if (handler != null) {
            Context context = handler.getContext();
            if (context != null) {
                return context;
            }
        }

        // Cannot obtain context from handler, let's have try with ad view's parent
        AdView adView = adViewRef.get();
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent != null) {
                View parentView = (View)parent;
                return parentView.getContext();
            }
        }

        return null;
    }

    /**
     * Ignored while LOADING. DEFAULT and full-screen placements report the given size; an expanded
     * or resized inline ad reports the web view's current size instead.
     */
    public synchronized void onSizeChanged(int w, int h) {
        if (state == ViewState.LOADING) {
            return;
        }
        updateScreenSizes();
        if (state == ViewState.DEFAULT || placementType == PlacementType.INTERSTITIAL || placementType == PlacementType.SPLASH_AD) {
            notifySizeChange(w, h);
        } else {
            notifySizeChange(webView.getWidth(), webView.getHeight());
        }
    }

    synchronized private void updateScreenSizes() {
        AdView adView = adViewRef.get();
        if (adView != null) {
            // While not expanded, expand properties are reset to full-screen dp and flagged as
            // default size, so a later expand starts from the screen size unless the page sets
            // them again.
            if (expandProperties != null && state != ViewState.EXPANDED && state != ViewState.EXPANDED_WEBVIEW_LOADING) {
                Point screenSize = AdUtils.getScreenSize(adView.getContext());
                expandProperties.setWidth(AdUtils.pxToDip(adView.getContext(), screenSize.x));
                expandProperties.setHeight(AdUtils.pxToDip(adView.getContext(), screenSize.y));
                expandProperties.setDefaultSize(true);
            }
            Context context = adView.getContext();

            // maxSize comes from the window frame and screenSize from the whole screen; a frame
            // from (0,75) to (1080,1920) gives maxSize from 1080x1845 px while the screen may be
            // 1080x1920.
            screenRect = AdUtils.getWindowFrame(context);

            maxSize = new Dimensions(
                AdUtils.pxToDip(context, screenRect.right - screenRect.left),
                AdUtils.pxToDip(context, screenRect.bottom - screenRect.top));

            Point size = AdUtils.getScreenSize(context);
            screenSize = new Dimensions(AdUtils.pxToDip(context, size.x), AdUtils.pxToDip(context, size.y));

            DebugLog.log("MRAID updateScreenSizes - maxSize: " + maxSize.getWidth() + "x" + maxSize.getHeight()
                + ", screenSize: " + screenSize.getWidth() + "x" + screenSize.getHeight());
        }
    }


    /**
     * Does nothing until updateScreenSizes has set screenRect, because computePosition subtracts
     * its offset for inline ads. The measurement is posted to the ad view so it runs on the UI
     * thread.
     */
    synchronized void updateDefaultPosition() {
        if (screenRect != null) {
            final AdView adView = adViewRef.get();
            if (adView != null) {
                adView.post(new Runnable() {
                    @Override
                    public void run() {
                        setDefaultPosition(computePosition(adView));
                        DebugLog.log("MRAID defaultPosition: " + defaultPosition.getX() + ", " + defaultPosition.getY()
                            + "  " + defaultPosition.getWidth() + "x" + defaultPosition.getHeight());
                    }
                });

            }
        }
    }

    /**
     * Recomputes only the default position; screen sizes are not refreshed here.
     */
    synchronized public void refresh() {
        updateDefaultPosition();
    }

    synchronized private void setDefaultPosition(Position defaultPosition) {
        this.defaultPosition = defaultPosition;
    }

    synchronized public Rect getScreenRect() {
        return screenRect;
    }

    /**
     * Sends a page error and throws while LOADING. Otherwise it creates full-screen dp properties
     * on first use (third argument null) and returns the same instance on every later call, so
     * setExpandProperties edits it in place.
     */
    synchronized ExpandProperties getOrCreateExpandProperties() throws IllegalStateException {
        if (state == ViewState.LOADING) {
            notifyError("getExpandProperties called while state is still loading", "getExpandProperties");
            throw new IllegalStateException("Cannot be called while state == loading");
        }

        if (expandProperties == null) {
            Context context = getWebViewContext();
            Point screenSize = AdUtils.getScreenSize(context);
            expandProperties = new ExpandProperties(
                AdUtils.pxToDip(context, screenSize.x),
                AdUtils.pxToDip(context, screenSize.y),
                null
            );
        }

        return expandProperties;
    }

    synchronized public ResizeProperties getResizeProperties2() {
        return resizeProperties;
    }

    synchronized void setOrientationListener(WeakReference<OrientationListener> orientationListenerRef) {
        this.orientationListenerRef = orientationListenerRef;
    }

    synchronized OrientationProperties getOrientationProperties2() {
        return orientationProperties;
    }

    synchronized public Dimensions getMaxSize2() {
        return maxSize;
    }

    /**
     * DEFAULT and full-screen placements measure the ad view; an expanded or resized inline ad
     * measures the web view, and only once screenRect exists. Returns null when neither is
     * available.
     */
    synchronized Position getCurrentPosition2() {
        if (state == ViewState.DEFAULT || placementType == PlacementType.INTERSTITIAL || placementType == PlacementType.SPLASH_AD) {
            AdView adView = adViewRef.get();
            return adView == null ? null : computePosition(adView);
        } else {
            return screenRect == null ? null : computePosition(webView);
        }
    }

    /**
     * Inline ads outside the expanded states are measured relative to the window frame: a view at
     * window location (0,300) with screenRect.top of 75 gives y = 225 px before conversion.
     * Full-screen and expanded ads keep raw window coordinates. All four values go through
     * pxToDip.
     */
    private Position computePosition(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (placementType != PlacementType.SPLASH_AD && placementType != PlacementType.INTERSTITIAL &&
                state != ViewState.EXPANDED && state != ViewState.EXPANDED_WEBVIEW_LOADING) {
            location[0] -= screenRect.left;
            location[1] -= screenRect.top;
        }

        Context context = getWebViewContext();

        return new Position(AdUtils.pxToDip(context, location[0]),
                AdUtils.pxToDip(context, location[1]),
                AdUtils.pxToDip(context, view.getWidth()),
                AdUtils.pxToDip(context, view.getHeight()));
    }

    synchronized public Position getDefaultPosition2() {
        return defaultPosition;
    }

    synchronized public PlacementType getPlacementType2() {
        return placementType;
    }

    /**
     * The list is created lazily on the first download.
     */
    private void addDownloadListener(DownloadTask.DownloadListener downloadListener) {
        if (downloadListeners == null) {
            downloadListeners = new ArrayList<DownloadTask.DownloadListener>();
        }
        downloadListeners.add(downloadListener);
    }

    private void removeDownloadListener(DownloadTask.DownloadListener downloadListener) {
        if (downloadListeners != null) {
            downloadListeners.remove(downloadListener);
        }
    }

    /**
     * The listener removes itself from downloadListeners on success or error, which is the only
     * place entries are dropped. The task gets the application context rather than the web view's
     * own.
     */
    private void downloadPicture(String uri) {
        DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {

            @Override
            public void onSuccess(String url) {
                removeDownloadListener(this);
            }

            @Override
            public void onError(String errorMessage) {
                removeDownloadListener(this);
            }
        };

        addDownloadListener(downloadListener);

        DownloadTask downloadTask = new DownloadTask(downloadListener, getWebViewContext().getApplicationContext(), uri);
        downloadTask.execute();
    }

    /**
     * Tells the MRAIDListener on the main thread which state the close landed in: HIDDEN for
     * interstitials, DEFAULT for inline ads.
     */
    private void notifyListenerClosed(final ViewState viewState) {
        final MRAIDListener listener = mraidListenerRef.get();
        if (listener !=  null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onClose(toMraidState(viewState));
                }
            });

        }
    }

    @Override
    public void onReady() {
        notifyViewable();
    }

    /**
     * Lets the host trigger the same one-shot ready notification without waiting for the bridge.
     */
    void markViewable() {
        notifyViewable();
    }

    /**
     * The flag is set before the listener is looked up, so if no ReadyListener is reachable at
     * that moment the notification is not retried later.
     */
    private void notifyViewable() {
        if (!viewableNotified) {
            viewableNotified = true;
            ReadyListener rl = readyListenerRef.get();
            if (rl != null) {
                rl.onReady();
            }
        }
    }

    public boolean isViewableNotified() {
        return viewableNotified;
    }

    /**
     * Page-facing MRAID API. JavaScript interface methods are called off the main thread, so
     * anything touching views or host callbacks is posted with runOnMainThread. Its synchronized
     * methods lock the JsBridge instance, separate from the controller's own lock.
     */
    private class JsBridge implements MraidApi {

        @Override
        @JavascriptInterface
        public synchronized String getState() {
            String state = stateName(MraidController.this.state);
            DebugLog.log("MRAID getState: " + state);
            return state;
        }

        @Override
        @JavascriptInterface
        public String getVersion() {
            return "2.0"; // We support MRAID version 2.0.
        }

        @Override
        @JavascriptInterface
        public synchronized String getPlacementType() {
            // Both SPLASH_AD and INTERSTITIAL are reported as "interstitial".
            return placementType == PlacementType.INLINE ?  "inline" : "interstitial";
        }

        @Override
        @JavascriptInterface
        public synchronized void useCustomClose(boolean useCustomClose) {
            DebugLog.log("MRAID useCustomClose: " + useCustomClose);
            MraidController.this.useCustomClose = useCustomClose;
            notifyCustomCloseChanged();
        }

        @Override
        @JavascriptInterface
        public synchronized void expand() {
            // Delegates with a null URL, which is passed on to AdView.expand unchanged.
            expand(null);
        }

        @Override
        @JavascriptInterface
        public synchronized void expand(final String url) {
            DebugLog.log("MRAID expand()");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef == null || adViewRef.get() == null) {
                        return;
                    }
                    final AdView adView = adViewRef.get();

                    if (state == ViewState.LOADING || state == ViewState.EXPANDED_WEBVIEW_LOADING || state == ViewState.EXPANDED || state == ViewState.HIDDEN) {
                        return;
                    }
                    if (placementType == PlacementType.INTERSTITIAL || placementType == PlacementType.SPLASH_AD) {
                        return;
                    }
                    if (adView.isListingMode()) {
                        return;
                    }

                    // The state changes, and the page hears of it, only when AdView.expand reports
                    // success.
                    if (adView.expand(url)) {
                        setStateAndNotify(ViewState.EXPANDED);
                    }
                }
            });


        }

        @Override
        @JavascriptInterface
        public synchronized void resize() {
            DebugLog.log("MRAID resize()");

            if (adViewRef == null || adViewRef.get() == null) {
                return;
            }
            final AdView adView = adViewRef.get();

            if (state == ViewState.LOADING || state == ViewState.HIDDEN) {
                return;
            }
            if (placementType == PlacementType.INTERSTITIAL || placementType == PlacementType.SPLASH_AD) {
                return;
            }
            if (adView.isListingMode()) {
                return;
            }

            if (resizeProperties == null) {
                notifyError("resize properties are not set", "resize");
                return;
            }

            if (state == ViewState.EXPANDED || state == ViewState.EXPANDED_WEBVIEW_LOADING) {
                notifyError("Ad is in expanded state", "resize");
                return;
            }

            // Only the view change is posted; the checks above ran on the bridge thread, so the
            // state can move before this runs. RESIZED is set only when resizeWebView succeeds.
            MraidController.this.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adView.resizeWebView()) {
                        setStateAndNotify(ViewState.RESIZED);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public synchronized void setResizeProperties(String properties) {
            DebugLog.log("MRAID setResizeProperties: " + (properties != null ? properties : ""));

            ResizeProperties p = new ResizeProperties();
            try {
                p.parse(properties);
                MraidController.this.resizeProperties = p;
            } catch (Throwable t) {
                notifyError(t.getMessage(), "setResizeProperties");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getResizeProperties() {
            String json = "";
            if (resizeProperties == null) {
                notifyError("Resize properties has never been setted", "getResizeProperties");
            } else {
                try {
                    json = resizeProperties.toJson();
                } catch (JSONException e) {
                    notifyError("generating json failed", "getResizeProperties");
                }
            }
            return json;
        }

        @Override
        @JavascriptInterface
        public synchronized void close() {
            DebugLog.log("MRAID close()");
            if (state == ViewState.LOADING || state == ViewState.HIDDEN || placementType == PlacementType.SPLASH_AD) {
                return;
            }
            if (placementType == PlacementType.INTERSTITIAL) {
                notifyMraidClose();
                setStateAndNotify(ViewState.HIDDEN);
                updateViewability();
                notifyListenerClosed(ViewState.HIDDEN);
                return;
            }

            // An inline ad already in DEFAULT skips the close callbacks but still re-reports its
            // size and viewability.
            if (state != ViewState.DEFAULT) {
                notifyMraidClose();
                setStateAndNotify(ViewState.DEFAULT);
                notifyListenerClosed(ViewState.DEFAULT);
            }

            AdView adView = adViewRef.get();
            if (adView != null) {
                notifySizeChange(adView.getWidth(), adView.getHeight());
                updateViewability();
            }
        }

        @Override
        @JavascriptInterface
        public void onAddEventListener() { }

        @Override
        @JavascriptInterface
        public void onRemoveEventListener() { }

        @Override
        @JavascriptInterface
        public synchronized boolean isViewable() {
            return viewable;
        }

        @Override
        @JavascriptInterface
        synchronized public void open(String url) {
            DebugLog.log("MRAID open: " + url);
            Context context = resolveContext();
            if (context != null) {
                UrlHandler.Listener urlHandlerListener = new UrlHandler.Listener() {

                    @Override
                    public void onFinished() {
                        notifyLeaveApplication();
                    }
                };

                // Handlers are registered in the order SMS, telephone, browser before the URL is
                // handed to the chain.
                UrlHandlerChain chain = new UrlHandlerChain();
                chain.addHandler(new SmsUrlHandler(context, urlHandlerListener));
                chain.addHandler(new TelUrlHandler(context, urlHandlerListener));
                chain.addHandler(new BrowserUrlHandler(context, urlHandlerListener));
                chain.handle(url);
            }

        }

        @Override
        @JavascriptInterface
        synchronized public void setExpandProperties(String properties) {
            DebugLog.log("MRAID setExpandProperties: " + (properties != null ? properties : ""));
            ExpandProperties expandProperties;
            try {
                expandProperties = getOrCreateExpandProperties();
            } catch (Exception e) {
                notifyError("called while ad is still in loading state", "setExpandProperties");
                return;
            }

            try {
                // Clearing useCustomClose before parsing means only a value present in this JSON
                // reaches useCustomClose; other fields update the shared object in place.
                expandProperties.setUseCustomClose(null);
                expandProperties.parse(properties);
                Boolean customClose = expandProperties.getUseCustomClose();
                if (customClose != null) {
                    useCustomClose(customClose);
                }
            } catch (JSONException e) {
                notifyError("parsing properties failed", "setExpandProperties");
            }
        }

        @Override
        @JavascriptInterface
        synchronized public String getExpandProperties() {
            DebugLog.log("MRAID getExpandProperties()");
            String json = "";
            ExpandProperties expandProperties;
            try {
                expandProperties = getOrCreateExpandProperties();
            } catch (Exception e) {
                notifyError("called while ad is still in loading state", "getExpandProperties");
                return json;
            }
            try {
                json = expandProperties.toJson();
            } catch (JSONException e) {
                notifyError("parsing properties failed", "getExpandProperties");
            }
            return json;
        }

        @Override
        @JavascriptInterface
        public synchronized void setOrientationProperties(String properties) {
            try {
                DebugLog.log("MRAID setOrientationProperties: " + (properties != null ? properties : ""));
                MraidController.this.orientationProperties.reset();
                MraidController.this.orientationProperties.parse(properties);
                final OrientationListener ol = orientationListenerRef.get();
                if (ol != null) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            ol.onOrientationChanged(getOrientationProperties2());
                        }
                    });

                }

            } catch (JSONException e) {
                notifyError("parsing properties failed", "setOrientationProperties");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getOrientationProperties() {
            String result = "";
            try {
                result = orientationProperties.toJson();
            } catch (JSONException e) {
                notifyError("parsing properties failed", "getOrientationProperties");
            }

            return result;
        }

        @Override
        @JavascriptInterface
        public synchronized String getMaxSize() {
            if (maxSize == null) {
                notifyError("called before mraid is ready", "getMaxSize");
                return null;
            } else {
                DebugLog.log("MRAID getMaxSize(), return " + maxSize.getWidth() + "x" + maxSize.getHeight());
                try {
                    return maxSize.toJson();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getScreenSize() {
            if (screenSize == null) {
                notifyError("called before mraid is ready", "getScreenSize");
                return null;
            } else {
                DebugLog.log("MRAID getScreenSize(), return " + screenSize.getWidth() + "x" + screenSize.getHeight());
                try {
                    return screenSize.toJson();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getCurrentPosition() {
            try {
                Position position = getCurrentPosition2();
                if (position == null) {
                    return "";
                } else {
                    return position.toJson();
                }
            } catch (JSONException e) {
                return "";
            }
        }

        @Override
        @JavascriptInterface
        public synchronized String getDefaultPosition() {
            if (defaultPosition == null) {
                notifyError("called before mraid is ready", "getDefaultPosition");
                return null;
            } else {
                try {
                    return defaultPosition.toJson();
                } catch (JSONException e) {
                    return "";
                }
            }
        }

        @Override
        @JavascriptInterface
        public synchronized boolean supports(String feature) {
            DebugLog.log("MRAID supports(" + (feature != null ? feature : "null") +")");
            return feature != null ? capabilities.supports(feature) : false;
        }

        @Override
        @JavascriptInterface
        public synchronized void storePicture(final String uri) {
            if (uri == null) {
                notifyError("URI is not defined", "storePicture");
                return;
            }
            final Context context = resolveContext();
            if (context == null) {
                notifyError("ad view is not attached to window", "storePicture");
                return;
            }

            DebugLog.log("MRAID storePicture: " + uri);

            ProgressDialogs.showConfirm(context, new ProgressDialogs.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Defaults to handling permission on API 23 and above; the SDK's
                            // setting replaces that default when it can be read, and an exception
                            // keeps the default.
                            boolean handleStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            try {
                                handleStoragePermission = VerveAdSDK.instance().handleStoragePermission();
                            } catch (Exception e) {
                            }

                            // Asks for permission only when it is not yet granted and permission
                            // handling is on; the request code 60002 is the one the receiver
                            // matches before downloading.
                            if (!PermissionChecker.isGranted(context) && handleStoragePermission) {
                                registerPermissionReceiver();
                                permissionReceiver.setAction(uri);
                                PermissionChecker.requestPermission(getWebViewContext().getApplicationContext(), PermissionType.WRITE_STORAGE, 60002);
                            } else {
                                downloadPicture(uri);
                            }
                        }

                        @Override
                        public void onCancel() {
                            notifyError("User cancelled download", "storePicture");
                        }

                    },
                    "Add picture to gallery?",
                    "Yes",
                    "No");
        }

        @Override
        @JavascriptInterface
        public synchronized void createCalendarEvent(String properties) {
            DebugLog.log("MRAID createCalendarEvent: " + (properties != null ? properties : "null"));
            if (!capabilities.supportsCalendar()) {
                notifyError("Calendar is not supported", "createCalendarEvent");
                return;
            }

            CalendarEvent event = new CalendarEvent();
            try {
                event.parse(properties);
                Context context = resolveContext();
                Intent intent = event.toIntent();
                context.startActivity(intent);
                notifyLeaveApplication();
            } catch (Throwable t) {
                notifyError(t.getMessage(), "createCalendarEvent");
            }
        }

        @Override
        @JavascriptInterface
        public synchronized void playVideo(String uri) {
            if (uri == null) {
                notifyError("URI is undefined", "playVideo");
               return;
            }
            DebugLog.log("MRAID playVideo: " + uri);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(uri), "video/*");
                resolveContext().startActivity(intent);
                notifyLeaveApplication();
            } catch (Exception e) {
                notifyError("Video cannot be played", "playVideo");
            }
        }
    }
    
}
