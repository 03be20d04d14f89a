/*
 * A WebView for video ads that runs three viewability trackers (an IAS session, MOAT and DVSDK),
 * each switched on by a flag read from shared preferences. The constructor stores the activity
 * before init, because init starts DV and builds the tracker from it. The IAS session is rebound
 * on every content load and activity change. The expanded and collapsed flags decide which
 * trackers are redone, and collapsed stops all of them. The view also accepts only video-specific
 * clients and uses the chrome client's fullscreen state to decide on pausing and system services.
 */
package com.garrotor.advert.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsalor.dvsdk.DVSDK;
import com.valsalor.dvsdk.DVSDKInitCallback;
import com.valsalor.dvsdk.LoggerMode;
import com.moat.analytics.mobile.vrv.MoatFactory;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.mraid.AdUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Web view for video ads with IAS, MOAT and DV viewability tracking.
 *
 */
public class VideoWebView extends WebView {

    /**
     * Replaced by setActivityContext and nulled by destroy. getAppContext and stopViewability
     * dereference it, so they need a live activity.
     */
    protected Activity activity;

    /**
     * A weak reference, so the fullscreen activity is not kept alive. It starts empty, so get
     * returns null until setFullscreenActivityContext runs.
     */
    private WeakReference<Context> fullscreenContext = new WeakReference<Context>(null);

    /**
     * Set by pauseVideo and cleared by resumeIfPaused, so onResume runs only after a pause made
     * through this class.
     */
    private boolean paused = false;
    private boolean destroyed = false;
    /**
     * markExpanded and markCollapsed keep expanded and collapsed from both being true. Both are
     * false until one of them is called.
     */
    private boolean expanded = false;
    /**
     * While true, every IAS, MOAT and DV entry point returns without doing anything.
     */
    private boolean collapsed = false;
    private boolean sampleKeyword = false;

    /**
     * Loaded in loadConfiguration before anything that reads it. Each flag defaults to true when
     * its preference is missing.
     */
    private boolean iasEnabled = false;
    private boolean moatEnabled = false;
    private boolean dvEnabled = false;

    /**
     * Passed to DVSDK.init and resumeTracking.
     */
    private String dvKey = "";

    /**
     * Created lazily by updateSampleKeywordView. Both stay null until sample keyword mode is
     * turned on.
     */
    private TextView keywordLabel;
    private FrameLayout keywordContainer;

    /**
     * Created once in init and passed in each time the session is rebound in bindAvidToActivity.
     */
    private com.integralads.avid.library.verve.session.f avidSession;
    /**
     * Non-null once bindAvidToActivity has run, and nulled in destroy. rebindAvid uses this to
     * choose between rebinding and a full bind.
     */
    private com.integralads.avid.library.verve.session.d avidAdSession;

    /**
     * Built in init. The start, stop, update and end viewability methods forward to it.
     */
    private PlayerLifecycle viewabilityTracker;

    /**
     * Set only through setWebChromeClient and dropped in destroy. Null means "not fullscreen" to
     * the checks below.
     */
    private VideoWebChromeClient chromeClient;

    /** The provider to get friendly views registered in IAS */
    private FriendlyViewsProvider avidListener;

    /**
     * Creates a new video web view for the given context.
     * @param context Context to create the web view.
     */
    public VideoWebView(Activity context) {
        // The superclass gets a wrapper around the application context, not the activity. activity
        // must be assigned before init because init uses it for DV and getAppContext.
        super(VideoComponentFactory.createContextWrapper(context.getApplicationContext()));
        activity = context;
        init();
        configureWebView();
    }

    public void setAvidListener(FriendlyViewsProvider avidListener) {
        this.avidListener = avidListener;
    }

    /**
     * Runs only with IAS on and not collapsed. Without a bound session it only logs.
     */
    public void expandAvid(Activity activity) {
        if (iasEnabled && !collapsed) {
            if(avidAdSession != null) {
                avidAdSession.a(this, activity);
            } else {
                DebugLog.debug("onExpand: Ias session null!");
            }
        }
    }

    public void collapseAvid() {
        if (iasEnabled && !collapsed) {
            if(avidAdSession != null) {
                avidAdSession.a(this, activity);
            } else {
                DebugLog.debug("onCollapse: Ias session null!");
            }
        }
    }

    /**
     * The order matters: the flags must load before the tracker and the DV branch that read them.
     */
    private void init() {
        Context ctx = getContext();
        // A SessionContextWrapper is given this view so it can reach it later.
        if(ctx instanceof SessionContextWrapper) {
            ((SessionContextWrapper) ctx).setSession(this);
        }

        loadConfiguration();
        viewabilityTracker = VideoComponentFactory.createSessionHandler(getAppContext(), this);

        // Autoplay without a user gesture can only be set from this level up.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // When DV is not yet initialized, init is asynchronous and DvInitCallback later calls
        // startDvSdk(true). Otherwise startDvSdk(false) resumes it if needed. With DV off,
        // tracking is stopped outright.
        if (dvEnabled) {
            if (!DVSDK.isInitialized()) {
                DVSDK.init(activity, dvKey, new DvInitCallback());
            } else {
                startDvSdk(false);
            }
        } else {
            DVSDK.stopTracking();
            DebugLog.debug("DV - Stopped DV SDK!");
        }

        // create avid session context
        avidSession = new com.integralads.avid.library.verve.session.f("3.4.0", false);
        updateSampleKeywordView();
    }

    /**
     * firstRun is true only from the init callback, which skips the resume step, since the SDK has
     * just started. Both paths end by measuring with the current activity.
     */
    private void startDvSdk(boolean firstRun) {
        if (!firstRun) {
            if (!DVSDK.isRunning()) {
                DVSDK.resumeTracking(getAppContext(), dvKey, new DvInitCallback());
                DebugLog.debug("DV - Resumed DV SDK!");
            } else {
                DebugLog.debug("DV - Already initialized and running!");
            }
        }
        startDvMeasuring(activity);
    }

    private void loadConfiguration() {
        SharedPreferences viewSettings = getContext().getSharedPreferences("Configuration.Viewability", Context.MODE_PRIVATE);
        iasEnabled = viewSettings.getBoolean("Viewability.IAS", true);
        // MOAT and DV are enabled only at API 15 and above, and only if their preference is not
        // false.
        moatEnabled = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && viewSettings.getBoolean("Viewability.Moat", true);
        dvEnabled = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && viewSettings.getBoolean("Viewability.DV", true);
        dvKey = viewSettings.getString("Viewability.DV.Key", "DV_APP_ID_PLACEHOLDER");
    }

    /**
     * Any earlier session gets b() before being replaced. The new one is then given this view and
     * the activity, the provider's friendly views, and the keyword views if they were built.
     */
    public void bindAvidToActivity(Activity activity) {
        if (iasEnabled && !collapsed) {
            DebugLog.debug("Ias binding to activity: " + activity.getClass().getName());
            if (avidAdSession != null) {
                avidAdSession.b();
            }

            avidAdSession = com.integralads.avid.library.verve.session.c.a(getContext(), avidSession);
            avidAdSession.a(this, activity);

            DebugLog.debug("avid session id: " + avidAdSession.a());
            if (avidListener != null) {
                List<WeakReference<View>> friendlyViews = avidListener.onRequireFriendlyViews();
                for(WeakReference<View> ref : friendlyViews) {
                    // Entries that are null or already cleared are skipped.
                    if(ref != null && ref.get() != null) {
                        avidAdSession.a(ref.get());
                    }
                }
            }

            if(keywordContainer != null) {
                avidAdSession.a(keywordContainer);
            }

            if(keywordLabel != null) {
                avidAdSession.a(keywordLabel);
            }
        }
    }

    /**
     * Logs on every call, but tracks only when MOAT is on and the view is not collapsed. Each call
     * creates a new tracker.
     */
    public void bindMoatToActivity(Activity activity) {
        DebugLog.debug("MOAT binding to activity: " + activity.getClass().getName());
        if (moatEnabled && !collapsed) {
            DebugLog.debug("MOAT tracking: " + MoatFactory.create(activity).createWebAdTracker(this).track());
        }
    }

    public void startDvMeasuring(Activity activity) {
        // Needs the SDK to be running already, so it does nothing before DV init finishes.
        if (dvEnabled && DVSDK.isRunning() && !collapsed) {
            DVSDK.startMeasuringAd(activity, this);
            DebugLog.debug("DV - starMeasuring ad.");
        }
    }

    /**
     * Sets the activity context for this web view. IMPORTANT - this is required for IAS tracking
     * to work properly.
     * @param activity context to register
     */
    public void setActivityContext(Activity activity) {
        // IAS is rebound on every call. MOAT and DV are rerun only after a mark call. Because both
        // return early when collapsed, only the expanded state actually reruns them.
        this.activity = activity;

        rebindAvid();
        if (expanded || collapsed) {
            bindMoatToActivity(activity);
            startDvMeasuring(activity);
        }
    }

    /**
     * Clears collapsed, so trackers work again after a collapse.
     */
    public void markExpanded () {
        expanded = true;
        collapsed = false;
    }

    /**
     * From here on, IAS, MOAT and DV calls become no-ops until markExpanded.
     */
    public void markCollapsed() {
        collapsed = true;
        expanded = false;
    }

    /**
     * Turning the mode on builds or reshows the keyword views. Turning it off only hides them, so
     * they stay registered.
     */
    public void setIsSampleKeyword(boolean enabled) {
        sampleKeyword = enabled;
        if(sampleKeyword) {
            updateSampleKeywordView();
        } else if(keywordContainer != null) {
            keywordContainer.setVisibility(GONE);
        }
    }

    /**
     * Needs a bound session, so calls made before the first bind are only logged.
     */
    public void registerFriendlyObstruction(View view) {
        if(iasEnabled && !collapsed) {
            if(avidAdSession != null) {
                avidAdSession.a(view);
            } else {
                DebugLog.debug("Cannot register friendly obstruction - avidSession is null!");
            }
        }
    }

    public boolean hasAvidSession() {
        return avidAdSession != null;
    }

    /**
     * Returns the same activity as getOriginalContext.
     */
    public Context getActivityContext() {
        return activity;
    }

    public Context getOriginalContext() {
        return activity;
    }

    public Context getAppContext() {
        return activity.getApplicationContext();
    }

    /**
     * Read by getSystemServiceForAd for the window service while fullscreen.
     */
    public void setFullscreenActivityContext(Context ctx) {
        this.fullscreenContext = new WeakReference<Context>(ctx);
    }

    public void startViewability() {
        viewabilityTracker.onResume();
    }

    /**
     * The activity's finishing state is passed as the paused argument, along with its changing
     * configurations.
     */
    public void stopViewability() {
       updateViewability(false, activity.isFinishing(), activity.getChangingConfigurations());
    }

    public void updateViewabilityState(boolean paused, int changingConfig) {
        updateViewability(false, paused, changingConfig);
    }

    public void updateViewability(boolean dialogOpened, boolean paused, int changingConfig) {
        viewabilityTracker.onPause(dialogOpened, paused, changingConfig);
    }

    public void endViewability() {
        viewabilityTracker.onDestroy();
    }

    public Object getSystemServiceForAd(String name) {
        Object service = null;
        // The audio service always comes from the application context when an activity is set. A
        // window service comes from the fullscreen activity only while fullscreen. Every other
        // case returns null, for example a window request after the fullscreen activity has been
        // collected.
        if(name.equals(Context.AUDIO_SERVICE) && activity != null) {
            service = activity.getApplicationContext().getSystemService(name);
        } else if(chromeClient != null && chromeClient.isFullscreen()) {
            final Context fsContext = fullscreenContext.get();
            if(fsContext != null) {
                if(name.equals(Context.WINDOW_SERVICE)) {
                    service = fsContext.getSystemService(name);
                }
            }
        }

        return service;
    }

    /** {@inheritDoc} */
    @Override
    public void setWebViewClient(WebViewClient client) {
        // Accepts a VideoWebViewClient or any client whose package name contains "moat". Anything
        // else throws before super is called, so it is never installed.
        final Package pk = client.getClass().getPackage();

        if (!pk.getName().contains("moat")
                && !(client instanceof VideoWebViewClient)) {
            throw new IllegalStateException("client is not instance of VideoWebViewClient");
        } else if(client instanceof VideoWebViewClient) {
            // Only VideoWebViewClient instances reach onVideoClientSet. The accepted moat clients
            // skip it.
            onVideoClientSet(client);
        }

        super.setWebViewClient(client);
    }

    /**
     * Callback invoked when a subclass of {@link VideoWebViewClient} is set on this web view.
     * Subclasses may override this method to update their own state.
     * @param client web view client set
     */
    protected void onVideoClientSet(WebViewClient client) {
        // No-op
    }

    /** {@inheritDoc} */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // A client of the wrong type throws before the field or the superclass is changed.
        if(!(client instanceof VideoWebChromeClient)) {
            throw new IllegalStateException("client is not instance of VideoWebChromeClient");
        }

        this.chromeClient = (VideoWebChromeClient)client;
        super.setWebChromeClient(client);
    }

    public void resumeIfPaused() {
        if(paused) {
            onResume();
            paused = false;
        }
    }

    /**
     * Pauses the current video playback unless for some reason the current
     * webview is in fullscreen mode.
     */
    public void pauseIfAllowed() {
        // Skips the pause while fullscreen and logs that it was cancelled instead.
        if(!(chromeClient != null && chromeClient.isFullscreen())) {
            pauseVideo();
        } else {
            DebugLog.debug("Pausing video web view " + this.hashCode() + " - CANCELED!!!");
        }
    }

    /**
     * Pauses the current video playback
     */
    public void pauseVideo() {
        // Sets the flag only after onPause, so resumeIfPaused can undo it later.
        onPause();
        paused = true;
    }

    @Override
    public void destroy() {
        // Teardown order: end the IAS session, release the chrome client, stop DV measuring,
        // destroy the WebView, and only then mark it destroyed and drop the activity.
        if (avidAdSession != null) {
            avidAdSession.b();
            avidAdSession = null;
        }

        if(chromeClient != null) {
            chromeClient.release();
            chromeClient = null;
        }

        if (dvEnabled && DVSDK.isRunning()) {
            DVSDK.stopMeasuringAd(this);
            DebugLog.debug("DVLOG-VRV - StopMeasuring ad.");
        }

        super.destroy();
        destroyed = true;
        activity = null;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @SuppressLint("NewApi")
    private void configureWebView() {
        // Lollipop and above only. enableSlowWholeDocumentDraw is static, so it applies to the
        // whole process, not just this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
            WebSettings settings = getSettings();
            // Lets HTTPS ad pages load HTTP resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // MOAT is bound on load only before any expand or collapse. IAS is rebound on every load,
        // then the content is loaded.
        if (!expanded && !collapsed) {
            bindMoatToActivity(activity);
        }
        rebindAvid();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void rebindAvid() {
        // Rebinds an existing session, or performs a full bind when none exists yet.
        if (iasEnabled && !collapsed) {
            if(avidAdSession != null) {
                avidAdSession.a(this, activity);
            } else {
                bindAvidToActivity(activity);
            }
        }
    }

    private void updateSampleKeywordView() {
        // The first call builds a container with a transparent fill and a 2dp red stroke that
        // fills the view, with the red label centred in it. Later calls only make it visible
        // again.
        if(sampleKeyword) {
            if(keywordContainer == null) {
                GradientDrawable shp = new GradientDrawable();
                shp.setColor(0x0);
                shp.setCornerRadius(0.0f);
                shp.setStroke(AdUtils.dipToPx(getContext(), 2.0f), 0xFFFF0000);

                int height = FrameLayout.LayoutParams.FILL_PARENT;
                int width = FrameLayout.LayoutParams.FILL_PARENT;

                keywordContainer = new FrameLayout(getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;
                keywordContainer.setLayoutParams(lp);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    keywordContainer.setBackground(shp);
                } else {
                    keywordContainer.setBackgroundDrawable(shp);
                }

                keywordLabel = new TextView(getContext());
                width = FrameLayout.LayoutParams.WRAP_CONTENT;
                height = FrameLayout.LayoutParams.WRAP_CONTENT;

                lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER;

                keywordLabel.setLayoutParams(lp);
                keywordLabel.setText("TEST KEYWORD");
                keywordLabel.setTextColor(0xFFFF0000);
                keywordContainer.addView(keywordLabel);

                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
                lp.gravity = Gravity.TOP;
                addView(keywordContainer, lp);
                registerFriendlyObstruction(keywordContainer);
                invalidate();
            }else {
                keywordContainer.setVisibility(VISIBLE);
            }
            // Registration runs on every enable, so friendly views are re-added after a rebind.
            registerFriendlyObstruction(keywordContainer);
            registerFriendlyObstruction(keywordLabel);
        }
    }

    /**
     * When init finishes, sets the logger to DEBUG if debug logging is on, then starts measuring
     * through startDvSdk(true).
     */
    private class DvInitCallback implements DVSDKInitCallback {
        @Override
        public void initFinished() {
            //Sets the logging level.
            DVSDK.setLoggerMode(DebugLog.isEnabled() ? LoggerMode.DEBUG : LoggerMode.DEFAULT);
            DebugLog.debug("DV - Init DV SDK :" + DVSDK.getVersion());
            startDvSdk(true);
        }
    }

    /**
     * The entries are weak references. bindAvidToActivity skips any that are null or already
     * cleared.
     */
    public interface FriendlyViewsProvider {
        List<WeakReference<View>> onRequireFriendlyViews();
    }
}
