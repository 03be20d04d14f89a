/*
 * Shows an MRAID ad in a full-screen activity. It either moves an existing web view out of its
 * layout (embedded mode) or creates a new web view and swaps it into the controller. When a
 * controller is present, onCreate builds a dimmed root holding a centered content layout, then
 * adds the web view and a close button and sizes the content from the expand properties. The
 * activity registers itself as the controller's handler, so the controller's closeAd can come back
 * through closeActivity. In embedded mode closeActivity returns the web view to its former parent
 * with its saved layout params. onDestroy releases a web view it created and may restore the
 * controller's previous web view.
 */
package com.garrotor.advert.mraid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garrotor.advert.mraid.properties.ExpandProperties;

import java.lang.ref.WeakReference;

public class AdActivity2 extends AdFragment implements BaseWebView.OnSizeChangeListener, 
    MraidController.MraidHandler {

    /**
     * Starts as an empty reference, so get() yields null until onCreate records a parent. Being
     * weak, it lets the original parent be collected, and closeActivity then skips re-adding the
     * view.
     */
    private WeakReference<ViewGroup> parentRef = new WeakReference<ViewGroup>(null);
    private ViewGroup.LayoutParams originalLayoutParams;

    private String url;
    private BaseWebView adView;
    /**
     * The web view the controller held before getOrCreateAdView replaced it. It is handed back in
     * onDestroy when the ad is not embedded and the controller is not ready.
     */
    private BaseWebView adViewBackup;
    
    private RelativeLayout contentLayout;

    /**
     * True when the intent data carried an existing web view. It decides how the view resumes,
     * whether it is released on destroy, and whether it is moved back on close.
     */
    private boolean embedded;

    private MraidController controller;
    private CloseButton closeButton;
    private OrientationController orientationHandler;
    private ClickListenerHolder clickListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Activity activity = getActivity();

        // When this is null, url, adView and controller stay null, so the controller check below
        // finishes the activity.
        IntentData intentData = (IntentData) getIntentData();

        if (intentData != null) {
            url = intentData.getUrl();
            adView = intentData.getAdView();
            controller = intentData.getController();
            clickListener = intentData.getListener();

            if (adView != null) {
                embedded = true;
                ViewGroup parent = (ViewGroup) adView.getParent();
                parentRef = new WeakReference<ViewGroup>(parent);
                originalLayoutParams = adView.getLayoutParams();
                // The view is detached here so setupViews can add it to contentLayout, because
                // Android rejects adding a view that still has a parent.
                parent.removeView(adView);
            } else {
                embedded = false;
                getOrCreateAdView();
            }
        }

        // With no controller nothing can drive the ad, so the flag is cleared and the activity
        // finishes without building any layout.
        if (controller == null) {
            StaticFlag.setEnabled(false);
            activity.finish();
        } else {
            // Window features must be requested before setContentView, which Android enforces by
            // throwing, so this call has to come first.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            controller.getCapabilities().setInExpandedActivity(true);
            controller.setMraidHandler(this);
            activity.setContentView(createLayout());
            setupViews();
            // Size changes of the web view reach onSizeChange, which forwards them to the
            // controller. The listener is passed as a weak reference.
            getOrCreateAdView().setOnSizeChangeListener(new WeakReference<BaseWebView.OnSizeChangeListener>(this));
            // Created last, so getOrientationHandler falls back to the superclass until this
            // point.
            orientationHandler = new OrientationController(getActivity(), controller);
        }
    }

    private ViewGroup createLayout() {
        Activity activity = getActivity();
        RelativeLayout.LayoutParams lp;

        RelativeLayout mainLayout = new RelativeLayout(activity);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 70 of 255 on black gives a translucent dim behind the centered ad.
        mainLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));

        // Starts as wrap-content, but updateLayoutSize later replaces these params with a centered
        // fixed or full-screen size.
        contentLayout = new RelativeLayout(activity);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp);
        mainLayout.addView(contentLayout);

        return mainLayout;
    }

    @Override
    protected void pauseAd() {
        if (adView != null) {
            adView.pauseWebView();
        }
    }

    @Override
    protected void resumeAd() {
        if (adView != null) {
            Activity activity = getActivity();

            // An embedded view resumes through its own path. A created view also receives the
            // finishing flag and the configuration-change mask.
            if (embedded) {
                adView.resumeEmbedded();
            } else {
                adView.resumeWithState(activity.isFinishing(), activity.getChangingConfigurations());
            }
        }
    }

    @Override
    public OrientationApplier getOrientationHandler() {
        if (orientationHandler != null) {
            return orientationHandler;
        } else {
            return super.getOrientationHandler();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation swaps the screen dimensions, and the clamping in updateLayoutSize depends on
        // them, so the size is recomputed.
        updateLayoutSize();
    }

    /**
     * The ad counts as closed when there is no controller or when the controller reports ready.
     */
    private boolean isAdClosed() {
        return controller == null || controller.isReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A view this activity created is always released. If the controller is not ready, it gets
        // back the web view it had before.
        if (!embedded) {
            releaseAdView();

            if (controller != null && !controller.isReady()) {
                controller.setWebView(adViewBackup);
            }
        } else {
            // An embedded view belongs to the caller and is released only when isAdClosed holds.
            // The reference is dropped either way so this activity no longer touches it.
            if (isAdClosed()) {
                releaseAdView();
            }
            adView = null;
        }
    }

    private void releaseAdView() {
        if (adView != null) {
            adView.release();
            adView = null;
        }
    }

    private void setupViews() {
        Activity activity = getActivity();
        BaseWebView webView = getOrCreateAdView();

        // Sizes contentLayout before the web view goes into it.
        updateLayoutSize();

        // Index 0 keeps the web view beneath the close button, which is added afterwards.
        contentLayout.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Clicking the button asks the controller to close. The default indicator is shown unless
        // the ad uses a custom close.
        closeButton = new CloseButton(activity, "top-right", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.closeAd();
            }
        }, !controller.isUseCustomClose());

         contentLayout.addView(closeButton);

        // The loading state is set before loadAd starts, so the state is already in place while
        // the URL loads.
        if (url != null) {
            controller.setState(MraidController.ViewState.EXPANDED_WEBVIEW_LOADING);
            webView.loadAd(url);
        }

        webView.setCloseButton(closeButton);

        if (embedded) {
            webView.attachActivity(getActivity());
        }
    }

    /**
     * Full-screen expand properties fill the parent. Otherwise the dip width and height are
     * converted to pixels and clamped to the screen. For example, a converted width of 1500 px on
     * a 1080 px wide screen becomes 1080, and a negative value also becomes the screen size.
     */
    private void updateLayoutSize() {
        Activity activity = getActivity();

        Point screenPx = AdUtils.getScreenSize(activity);
        int screenWidthPix = screenPx.x;
        int screenHeightPix = screenPx.y;

        ExpandProperties expandProperties = controller.getOrCreateExpandProperties();
        RelativeLayout.LayoutParams layoutParams;

        if (expandProperties.isFullScreen()) {
            layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            int exWidthPix = AdUtils.dipToPx(activity, (float) expandProperties.getWidth());
            int exHeightPix = AdUtils.dipToPx(activity, (float) expandProperties.getHeight());

            AdLog.info("MRAID exWidthPix " + exWidthPix);

            if (exWidthPix > screenWidthPix || exWidthPix < 0) {
                exWidthPix = screenWidthPix;
            }
            if (exHeightPix > screenHeightPix || exHeightPix < 0) {
                exHeightPix = screenHeightPix;
            }
            layoutParams = new RelativeLayout.LayoutParams(exWidthPix, exHeightPix);
        }

        // Centering on both axes places the ad in the middle of the dimmed root, whatever size was
        // chosen.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        contentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Creates the view lazily. Only the call that creates it stores the controller's current web
     * view in adViewBackup and installs the new one in the controller.
     */
    private BaseWebView getOrCreateAdView() {
        if (adView != null) {
            return adView;
        } else {
            adView = new AdWebView(getActivity(), controller, clickListener);
            adViewBackup = controller.getWebView();
            controller.setWebView(adView);
            return adView;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a controller, Back closes the ad and the key is consumed. Without a controller,
        // default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && controller != null) {
            // Back button press will be handled by controller
            controller.closeAd();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void closeActivity() {
        // In embedded mode the view leaves the content layout and goes back to its original parent
        // at index 0 with its saved params. Re-adding is skipped if that parent has been
        // collected.
        if (embedded) {
            ViewGroup adMainLayout = (ViewGroup) adView.getParent();
            adMainLayout.removeView(adView);

            ViewGroup parent = parentRef.get();

            if (parent != null) {
                parent.addView(adView, 0, originalLayoutParams);
            }
        }

        getActivity().finish();
    }

    @Override
    public Context getContext2() {
        return getActivity();
    }

    @Override
    public void setCloseIndicator(boolean visible) {
        // The flag is inverted: when the ad's own indicator is visible, the default indicator is
        // hidden.
        closeButton.setShowDefaultIndicator(!visible);
    }

    @Override
    public void onSizeChange(int width, int height, int oldWidth, int oldHeight) {
        if (controller != null) {
            controller.notifySizeChange(width, height);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // An embedded view is told after the activity finishes, since it lives on in the caller's
        // layout.
        if (embedded) {
            adView.onActivityFinished();
        }
    }

    /**
     * Carries the controller, an optional URL to load, an optional existing web view and the click
     * listener into the activity. A non-null web view selects embedded mode.
     */
    public static class IntentData {

        private final MraidController controller;
        private final String url;
        private final BaseWebView adView;
        private final ClickListenerHolder listener;

        public IntentData(MraidController controller, String url, BaseWebView adView, ClickListenerHolder listener) {
            this.controller = controller;
            this.url = url;
            this.adView = adView;
            this.listener = listener;
        }

        public MraidController getController(){
            return controller;
        }

        public String getUrl(){
            return url;
        }

        public BaseWebView getAdView(){
            return adView;
        }

        public ClickListenerHolder getListener(){
            return listener;
        }
    }

}
