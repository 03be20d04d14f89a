/*
 * Connects an ad's WebView JavaScript to native Android features: URL checks, local notifications,
 * touch ignore zones, resizing, sharing, scroll, visibility and sensor data. The page calls
 * JsBridge methods through the ThrottledBridge wrapper that attachJsInterface registers. Most of
 * those methods post their work to the main thread and answer by loading a "javascript:vrvsdk..."
 * URL into the container, quoting the caller's callbackId. Subscriber counters decide whether
 * scroll, visibility and device-attribute pushes reach the page. lastScrollState, progressDialog
 * and shareTask carry state across calls. A share that includes an image goes through up to three
 * steps: a permission broadcast, an image download, and finally runShareIntent.
 */
package com.garrotor.advert.mraid;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.BridgeCallbacks;
import com.garrotor.advert.DebugLog;
import com.garrotor.advert.Size;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.mraid.download.DownloadProgress;
import com.garrotor.advert.mraid.download.ImageDownloadTask;
import com.garrotor.advert.mraid.download.ProgressDialogs;
import com.garrotor.advert.permissions.PermissionChecker;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.vrvtypes.ResizeAttributes;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VrvSdkBridge {
    /**
     * Held weakly, so the bridge does not keep the ad view alive. get() can return null at any
     * time, which is why every user checks it before dereferencing.
     */
    WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
    /**
     * Sent to the page unchanged as the result string of userLocation. When it is null, that call
     * reports "No location available." instead.
     */
    private final String location;
    /**
     * The WebView that receives every script this class loads. Its context also serves as the host
     * context for intents, preferences and sensors.
     */
    private final BaseWebView container;
    private final DeviceSensors deviceSensors;
    private VisibilityListener visibilityCallback;

    /**
     * Used by the page once attachJsInterface registers it, and also from native code by
     * sendScrollData and PermissionReceiver.
     */
    final BridgeCallbacks jsInterface;
    /**
     * Non-null only while a permission receiver is registered. It holds the share arguments that
     * wait for the permission result.
     */
    private PendingShare shareTask;
    /**
     * Created and shown by handleDownload. runShareIntent dismisses it and cancelProgressDialog
     * cancels it; both set the field back to null, so later download progress updates are ignored.
     */
    private ProgressDialog progressDialog;

    /**
     * These three counters are raised by the subscribe calls and lowered by the unsubscribe calls
     * from JavaScript. A push only goes out while its counter is above zero.
     */
    private long scrollSubscribers = 0;
    private long deviceAttributeSubscribers = 0;
    private long visibilitySubscribers = 0;
    /**
     * Set by every sendScrollData call, whether or not anyone is subscribed. It stays null until
     * the first scroll data arrives.
     */
    private String lastScrollState = null;

    public VrvSdkBridge(AdView adView, BaseWebView container, String location) {
        this.adViewRef = new WeakReference<AdView>(adView);
        this.container = container;
        this.location = location;

        // VisibilityControl points back at this bridge, so it always reads the current adViewRef.
        visibilityCallback = new VisibilityControl(this);
        this.deviceSensors = new DeviceSensors();
        this.jsInterface = new ThrottledBridge(new JsBridge());
    }

    /**
     * start is called on every visibility subscription, and stop is called once the subscriber
     * count falls below 1.
     */
    interface VisibilityListener {
        void start();
        void stop();
    }

    private void registerPermissionReceiver() {
        // Registers only on Android M and later, and only when no receiver is pending, so repeated
        // requests reuse the same PendingShare.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shareTask == null) {
            shareTask = new PermissionReceiver(this);
            // Listens for in-process broadcasts on this action. PermissionReceiver checks the
            // request code and the result carried in their extras.
            LocalBroadcastManager.getInstance(getHostContext().getApplicationContext()).registerReceiver(shareTask, new IntentFilter("RequestPermissionActivity.Broadcast"));
        }
    }

    /**
     * Called by PermissionReceiver after each broadcast it receives. Clearing shareTask lets the
     * next share register a fresh receiver.
     */
    final void unregisterPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shareTask != null) {
            LocalBroadcastManager.getInstance(getHostContext().getApplicationContext()).unregisterReceiver(shareTask);
            shareTask = null;
        }
    }

    /**
     * Returns the context of the AdView's parent, or null when the view has been collected or has
     * no parent. share treats null as "not attached to window".
     */
    private Context getAdViewContext() {
        if (adViewRef != null && adViewRef.get() != null) {
            ViewParent parent = adViewRef.get().getParent();
            if (parent != null) {
                return ((View) parent).getContext();
            }
        }
        return null;
    }

    private Context getHostContext() {
        return container.getContext();
    }

    /**
     * The field is cleared even when the dialog is not showing, so a download still running finds
     * no dialog to update.
     */
    public void cancelProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        progressDialog = null;
    }

    /**
     * Calls the page's global fitToBounds function, not one under vrvsdk. When sizeJson yields
     * null, the function is called with no argument.
     */
    public void fitToBounds(final Size size) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = JsonResponses.sizeJson(size);

                if (!container.isDestroyed()) {
                    if (json == null) {
                        container.loadUrl("javascript:fitToBounds();");
                    } else {
                        container.loadUrl(String.format("javascript:fitToBounds(%s);", json));
                    }
                }
            }
        });
    }

    /**
     * Delivers a resize outcome to the page as a boolean literal, a quoted message, quoted bounds
     * JSON and the escaped callbackId. Null bounds or a null message are written as the text
     * 'null'.
     */
    public void executeNewBoundsCallback(final boolean accepted, String message, final ResizeBounds bounds, final String callbackId) {
        final String finalMsg = message;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                boolean callbackAccepted = accepted;
                String msg = finalMsg;
                String boundsString = null;

                try {
                    if (bounds != null) {
                        boundsString = bounds.getJson();
                    }
                } catch (JSONException e) {
                    // If the bounds cannot be serialized, the callback reports a rejection even
                    // when accepted was true.
                    callbackAccepted = false;
                    msg = "Could not parse available bounds.";
                }

                if (!container.isDestroyed()) {
                    container.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback(%s, '%s', '%s', '%s');", callbackAccepted, msg, boundsString, jsStringContent(callbackId)));
                }
            }
        });
    }

    /**
     * The state is cached first so that sendScrollDataEvent can answer later. The push through
     * onScrollDataEvent happens only when scroll subscribers exist.
     */
    public void sendScrollData(Point scrollPosition,
                               Size scrollSize, Size maxScrollPosition,
                               Point view, Point viewScroll, Size viewSize,
                               boolean isScrolling) {
        lastScrollState = JsonResponses.scrollStateJson(scrollPosition, scrollSize, maxScrollPosition, view, viewScroll, viewSize, isScrolling);
        jsInterface.onScrollDataEvent(lastScrollState);
    }

    public void notifyVisibilityChange(final boolean visible) {
        // The counter is read on the calling thread, and the script is loaded later on the main
        // thread.
        if (visibilitySubscribers > 0) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String json = JsonResponses.visibilityJson(visible);

                    if (VrvSdkBridge.this.container != null && !VrvSdkBridge.this.container.isDestroyed()) {
                        VrvSdkBridge.this.container.loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');", json));
                    }
                }
            });
        }
    }

    public long getVisibilitySubscriberCount() {
        return visibilitySubscribers;
    }

    @SuppressLint("AddJavascriptInterface")
    public void attachJsInterface(BaseWebView container) {
        // The page reaches this object under the global name inova_android_vrvsdk. On current
        // Android versions only its @JavascriptInterface methods are callable from JavaScript.
        container.addJavascriptInterface(jsInterface, "inova_android_vrvsdk");
    }

    /**
     * The methods the page calls run on a WebView background thread. For that reason they post
     * their view and WebView work through runOnMainThread.
     */
    private class JsBridge implements BridgeCallbacks {
        /**
         * Both a non-empty callbackId and a non-null result are needed. The result goes inside
         * single quotes unescaped, while the callbackId is escaped. Tabs and newlines become
         * spaces because a raw line break inside a quoted JavaScript string is a syntax error.
         */
        private void executeStandardCallback(final String result, final String callbackId) {
            try {
                if (!container.isDestroyed() && !TextUtils.isEmpty(callbackId) && result != null) {
                    DebugLog.debug("VRVSDK executeCallback - result:" + result);
                    String script = String.format("javascript:vrvsdk.executeStandardCallback('%s','%s');", result, jsStringContent(callbackId));
                    container.loadUrl(script.replace('\t', ' ').replace('\n',' '));
                } else {
                    DebugLog.debug("VRVSDK executeStandardCallback - container destroyed or callback not set");
                }
            } catch(NullPointerException e) {
                DebugLog.debug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Like executeStandardCallback, but it targets no single callback. Every scroll listener
         * registered in the page receives the result.
         */
        private void executeScrollListener(final String result) {
            try {
                if (!container.isDestroyed() && result != null) {
                    DebugLog.debug("VRVSDK executeListener - result:" + result);
                    String script = String.format("javascript:vrvsdk.executeScrollEventListeners('%s');", result);
                    container.loadUrl(script.replace('\t', ' ').replace('\n',' '));
                } else {
                    DebugLog.debug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch(NullPointerException e) {
                DebugLog.debug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Sends the result to every device-attributes listener in the page, with the same
         * single-line cleanup as the other helpers.
         */
        private void executeDeviceAttributesListener(final String result) {
            try {
                if (!container.isDestroyed() && result != null) {
                    DebugLog.debug("VRVSDK executeListener - result:" + result);
                    String script = String.format("javascript:vrvsdk.executeDeviceAttributesListeners('%s');", result);
                    container.loadUrl(script.replace('\t', ' ').replace('\n',' '));
                } else {
                    DebugLog.debug("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch(NullPointerException e) {
                DebugLog.debug("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Builds an ACTION_VIEW intent for the URL and reports whether some app on the device
         * could handle it. For example, a URL that no app can open yields a false result, while a
         * null or empty URL yields an error.
         */
        @Override
        @JavascriptInterface
        public void canOpen(final String url, final String callbackId) {
            DebugLog.debug("VRVSDK canOpen - url:" + url);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(url)) {
                        boolean result;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        result = AdUtils.isIntentResolvable(getHostContext(), intent);
                        executeStandardCallback(JsonResponses.resultJson(result), callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("Invalid Scheme/URL."), callbackId);
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void scheduleLocalNotification(final String text, final String dateString, final String callbackId) {
            DebugLog.debug("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + dateString);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(text)) {
                        executeStandardCallback(JsonResponses.errorJson("Notification text missing."), callbackId);
                    } else {
                        Date date = AdUtils.parseDate(dateString);

                        if (date == null) {
                            executeStandardCallback(JsonResponses.errorJson("Notification date missing or invalid."), callbackId);
                        } else {
                            // The raw date string is persisted, not the parsed Date, so pruning
                            // later re-parses it with the same AdUtils.parseDate.
                            storeLocalNotification(text, dateString);
                            AdUtils.scheduleNotification(getHostContext(), text, date);
                            executeStandardCallback(JsonResponses.successJson(), callbackId);
                        }
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setWindowTransparent(final String callbackId) {
            DebugLog.debug("VRVSDK setViewTransparent");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef != null && adViewRef.get() != null) {
                        adViewRef.get().setBackgroundTransparent();
                        executeStandardCallback(JsonResponses.successJson(), callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView."), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void getMediaPlaybackRequiresUserAction(final String callbackId) {
            DebugLog.debug("VRVSDK getMediaPlaybackRequiresUserAction");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef != null && adViewRef.get() != null) {
                        executeStandardCallback(JsonResponses.resultJson(adViewRef.get().getMediaPlaybackRequiresUserAction()), callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView"), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void setTouchIgnoreZones(final String ignoreZones, final String callbackId) {
            DebugLog.debug("VRVSDK setTouchIgnoreZones");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef != null && adViewRef.get() != null) {
                        List<IgnoreZone> parsed;

                        try {
                            parsed = parseIgnoreZones(ignoreZones);
                            adViewRef.get().setTouchIgnoreZones(parsed);
                            executeStandardCallback(JsonResponses.resultJson(true), callbackId);
                        } catch (JSONException e) {
                            // A malformed zone list clears any earlier zones instead of keeping
                            // them.
                            adViewRef.get().setTouchIgnoreZones(new ArrayList<IgnoreZone>());
                            executeStandardCallback(JsonResponses.boolResultJson(e.getMessage(), false), callbackId);
                        }
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No instance of adView"), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void sendScrollDataEvent(final String callbackId) {
            DebugLog.debug("VRVSDK sendScrollDataEvent");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (lastScrollState != null) {
                        executeStandardCallback(lastScrollState, callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No last scroll state."), callbackId);
                    }
                }
            });
        }

        @Override
        public void onScrollDataEvent(final String scrollState) {
            if (scrollSubscribers > 0) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeScrollListener(scrollState);
                    }
                });
            }
        }

        @Override
        @JavascriptInterface
        public void getStyling(final String callbackId) {
            DebugLog.debug("VRVSDK getStyling");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adViewRef != null && adViewRef.get() != null) {
                        // The stored metadata string is wrapped by stylingJson before it is
                        // returned.
                        if(adViewRef.get().isStylingMetadataSet()) {
                            String json = adViewRef.get().getStylingMetadata();
                            executeStandardCallback(JsonResponses.stylingJson(json), callbackId);
                        } else {
                            executeStandardCallback(JsonResponses.errorJson("No style metadata set."), callbackId);
                        }
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No instance."), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void requestNewBounds(String rawBounds, String rawAttributes, final String callbackId) {
            // Both objects start empty, and parseFromJson fills them from the raw strings.
            final ResizeBounds bounds = new ResizeBounds();
            final ResizeAttributes attributes = new ResizeAttributes();

            DebugLog.debug("VRVSDK requestNewBounds");

            // The resize result can only be delivered through a callbackId, so nothing happens without one.
            if (!TextUtils.isEmpty(callbackId)) {
                // First, make sure we have the AdView
                if (adViewRef == null || adViewRef.get() == null) {
                    executeNewBoundsCallback(false, "AdView instance lost.", null, callbackId);
                } else {
                    // Then the AdResizeCallback.
                    if (!adViewRef.get().isAdResizeCallbackSet()) {
                        executeNewBoundsCallback(false, "AdResizeCallback not set.", null, callbackId);
                    } else {
                        // When both are available, try to parse JSON from params.
                        try {
                            bounds.parseFromJson(rawBounds);
                            attributes.parseFromJson(rawAttributes);
                        } catch (Throwable t) {
                            executeNewBoundsCallback(false, "Could not parse bounds or attributes.", null, callbackId);
                            return;
                        }

                        // Invoke the AdResizeCallback
                        adViewRef.get().invokeAdResizeCallback(bounds, attributes.isResizeAnimation(), callbackId);
                    }
                }
            }
        }

        @Override
        @JavascriptInterface
        public void subscribeScrollDataListener(final String callbackId) {
            DebugLog.debug("VRVSDK onSubscribeScrollDataListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The acknowledgement is posted, while the counter below changes immediately
                    // on the calling thread.
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // Each subscribe should be balanced by one unsubscribe, since the count alone decides
            // whether onScrollDataEvent pushes data.
            scrollSubscribers++;
        }

        @Override
        @JavascriptInterface
        public void unsubscribeScrollDataListener(final String callbackId) {
            DebugLog.debug("VRVSDK onUnsubscribeScrollDataListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // A scroll unsubscribe also stops the sensors when the device-attribute count is zero.
            scrollSubscribers--;

            // Sensors are only kept running while device attribute listeners exist.
            if (deviceAttributeSubscribers == 0) {
                deviceSensors.stop(getHostContext());
            }
        }

        @Override
        @JavascriptInterface
        public void subscribeDeviceAttributesListener(final String callbackId) {
            DebugLog.debug("VRVSDK subscribeDeviceAttributesListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            // Only the subscription that finds the count at zero adds the sensor listener. Going
            // from 0 to 1 adds it; going from 1 to 2 does not.
            if (deviceAttributeSubscribers == 0) {
                deviceSensors.addListener(getHostContext(), 3, new DeviceSensors.SensorListener() {
                    @Override
                    public void onChanged(int sensor, final float value) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The count is checked again on the main thread, so events that
                                // were posted before the last unsubscribe are dropped.
                                if (deviceAttributeSubscribers > 0) {
                                    // Every sensor change is sent to the page's device-attribute
                                    // listeners formatted by volumeJson.
                                    executeDeviceAttributesListener(JsonResponses.volumeJson(value));
                                }
                            }
                        });
                    }
                });
            }

            deviceAttributeSubscribers++;
        }

        @Override
        @JavascriptInterface
        public void unsubscribeDeviceAttributesListener(final String callbackId) {
            DebugLog.debug("VRVSDK unsubscribeDeviceAttributesListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            deviceAttributeSubscribers--;

            // Sensors stop only when the last subscriber leaves. Going from 2 to 1 keeps them
            // running; going from 1 to 0 stops them.
            if (deviceAttributeSubscribers == 0) {
                deviceSensors.stop(getHostContext());
            }
        }

        @Override
        @JavascriptInterface
        public void getDeviceAttributes(final String callbackId) {
            DebugLog.debug("VRVSDK getDeviceAttributes");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        float volume;
                        // A one-shot read of the same sensor id that the subscription uses. A
                        // SensorException turns into an error carrying its reason.
                        volume = DeviceSensors.readValue(getHostContext(), 3);
                        executeStandardCallback(JsonResponses.deviceAttributesJson(volume), callbackId);
                    } catch (DeviceSensors.SensorException e) {
                        executeStandardCallback(JsonResponses.errorJson(e.reason()), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void subscribeVisibilityChangeListener(final String callbackId) {
            DebugLog.debug("VRVSDK subscribeVisibilityChangeListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });

            visibilitySubscribers++;

            // start runs on every subscription, not only on the first one.
            if (visibilityCallback != null && visibilitySubscribers > 0) {
                visibilityCallback.start();
            }
        }

        @Override
        @JavascriptInterface
        public void unsubscribeVisibilityChangeListener(final String callbackId) {
            DebugLog.debug("VRVSDK unsubscribeVisibilityChangeListener");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeStandardCallback(JsonResponses.successJson(), callbackId);
                }
            });
            visibilitySubscribers--;

            // Checking below 1, rather than equal to 0, also stops tracking when unmatched
            // unsubscribes drive the count negative.
            if (visibilityCallback != null && visibilitySubscribers < 1) {
                visibilityCallback.stop();
            }
        }

        @Override
        @JavascriptInterface
        public void userLocation(final String callbackId) {
            DebugLog.debug("VRVSDK userLocation");

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (location != null) {
                        executeStandardCallback(location, callbackId);
                    } else {
                        executeStandardCallback(JsonResponses.errorJson("No location available."), callbackId);
                    }
                }
            });
        }

        @Override
        @JavascriptInterface
        public void share(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            DebugLog.debug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);

            // There are three branches. With nothing to share, an error is returned. With an
            // image, the AdView must be attached, and the path goes through either a permission
            // request or a download. With no image, the share intent starts directly: for example,
            // text only with service "mail".
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(text) && TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)) {
                        executeStandardCallback(JsonResponses.errorJson("No data to share."), callbackId);
                    } else if (!TextUtils.isEmpty(imageUrl)) {
                        Context context = getAdViewContext();

                        if (context == null) {
                            executeStandardCallback(JsonResponses.errorJson("AdView is not attached to window."), callbackId);
                        } else {
                            // Defaults to true on Android M and later. The SDK setting overrides
                            // the default when it can be read, and an exception leaves the default
                            // in place.
                            boolean permissionsHandled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

                            try {
                              permissionsHandled = VerveAdSDK.instance().handleStoragePermission();
                            } catch (Exception e) {}

                            // The permission is requested only when it is missing and the SDK
                            // handles permissions. In every other case the download starts right
                            // away.
                            if (!PermissionChecker.hasStoragePermission(context) && permissionsHandled) {
                                // Remember the share request until the permission result is broadcast.
                                registerPermissionReceiver();
                                shareTask.setService(service);
                                shareTask.setText(text);
                                shareTask.setAction(url);
                                shareTask.setImageUrl(imageUrl);
                                shareTask.setCallbackId(callbackId);
                                // The code 60003 is what PermissionReceiver matches. The answer
                                // arrives later as a broadcast, not as a return value.
                                PermissionChecker.requestPermission(getHostContext().getApplicationContext(), PermissionType.WRITE_STORAGE, 60003);
                            } else {
                                handleDownload(service, text, url, imageUrl, callbackId);
                            }
                        }
                    } else {
                        runShareIntent(service, text, url, null, callbackId);
                    }
                }
            });
        }

        @Override
        public void handleDownload(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            // The image is saved under the external Downloads directory. On success, the local
            // path given to onSuccess is shared. On failure, the share goes ahead without the
            // image.
            final ImageDownloadTask downloadTask = new ImageDownloadTask(imageUrl, new File(Environment.getExternalStorageDirectory(),
                    Environment.DIRECTORY_DOWNLOADS), new ImageDownloadTask.DownloadListener() {
                @Override
                public void onFailure(String s) {
                    DebugLog.debug("VRVSDK share - image download failed.");

                    runShareIntent(service, text, url, null, callbackId);
                }

                @Override
                public void onSuccess(String s) {
                    DebugLog.debug("VRVSDK share - image download successful.");
                    runShareIntent(service, text, url, s, callbackId);
                }

                @Override
                public void onProgress(DownloadProgress progress) {
                    // Progress is ignored once the dialog is gone, for example after
                    // runShareIntent or cancelProgressDialog has cleared it.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        double total, downloaded;

                        downloaded = progress.getDownloaded();
                        total = progress.getTotal();

                        // A negative downloaded or total value means the size is unknown, so the
                        // dialog switches to indeterminate.
                        if (downloaded < 0 || total < 0) {
                            progressDialog.setIndeterminate(true);
                        } else {
                            // For example, 512 of 2048 bytes gives 25. Math.min caps an overshoot
                            // at 100. A total of 0 gives 0/0, which is NaN, and the int cast turns
                            // that into 0.
                            int p = (int) (100 * (Math.min(downloaded, total) / total));

                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(p);
                            progressDialog.setMax(100);
                        }
                    }
                }
            });

            Context context = getAdViewContext();

            progressDialog = ProgressDialogs.create(context,
                    new ProgressDialogs.CancelListener() {
                        @Override
                        public void onCancel() {
                            DebugLog.debug("VRVSDK share - image download canceled.");
                            downloadTask.cancel(false);
                        }
                    }, "Preparing content. Please wait...",
                    "Cancel");

            // The dialog is shown before the task starts, because onProgress only updates a dialog
            // that is already showing.
            progressDialog.show();
            downloadTask.execute();
        }

        @Override
        public void runShareIntent(String service, String text, String url, String imageUrl, String callbackId) {
            Intent intent;

            // Clean up
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            progressDialog = null;

            // Create Intent from the given service option and data.
            if ("text".equalsIgnoreCase(service)) {
                intent = ShareIntents.createSmsIntent(getHostContext(), text, url, imageUrl);
            } else if ("mail".equalsIgnoreCase(service)) {
                intent = ShareIntents.createEmailIntent(getHostContext(), text, url, imageUrl);
            } else if ("twitter".equalsIgnoreCase(service)) {
                intent = ShareIntents.createTwitterIntent(getHostContext(), text, url, imageUrl);
            } else if ("facebook".equalsIgnoreCase(service)) {
                intent = ShareIntents.createFacebookIntent(getHostContext(), url, imageUrl);
            } else {
                // Any other non-null service is rejected. Only a null service falls back to the
                // generic share intent.
                if (service != null) {
                    executeStandardCallback(JsonResponses.errorJson("Service unknown."), callbackId);
                    return;
                } else {
                    intent = ShareIntents.createGenericShareIntent(text, url, imageUrl);
                }
            }

            // If no activity can be started, for instance because no app handles the intent, the
            // page receives "Service unavailable.".
            try {
                getHostContext().startActivity(intent);
                executeStandardCallback(JsonResponses.successJson(), callbackId);
            } catch (Exception e) {
                executeStandardCallback(JsonResponses.errorJson("Service unavailable."), callbackId);
            }
        }
    }

    /**
     * Expects a JSON array of objects with integer x, y, width and height keys. For example,
     * [{"x":0,"y":0,"width":100,"height":50}] gives one zone at (0,0) of size 100x50. An empty
     * array gives an empty list, and a missing key throws JSONException.
     */
    private List<IgnoreZone> parseIgnoreZones(String zones) throws JSONException {
        List<IgnoreZone> ignoreZones;
        JSONArray list = new JSONArray(zones);

        ignoreZones = new ArrayList<IgnoreZone>();

        for (int i=0; i<list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Point p = new Point(o.getInt("x"), o.getInt("y"));
            Size s = new Size(o.getInt("width"), o.getInt("height"));
            ignoreZones.add(new IgnoreZone(p, s));
        }

        return ignoreZones;
    }

    /**
     * Stops the sensors regardless of the subscriber counts. The counts themselves are left
     * unchanged.
     */
    public void stopDeviceSensors() {
        deviceSensors.stop(getHostContext());
    }

    /**
     * Keeps an {"notifications":[{"notifText","notifDate"}]} object under "ad_notifications" in
     * the "verveapi" preferences. Each call drops the stored entries whose date is not in the
     * future and then appends the new one.
     */
    private void storeLocalNotification(String message, String date) {
        Context context;
        SharedPreferences prefs;

        context = getHostContext();
        prefs = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        JSONObject stored;
        JSONArray notifs = new JSONArray();

        // Load existing notifications, keeping only those still in the future.
        if (prefs.contains("ad_notifications")) {
            String existing;

            existing = prefs.getString("ad_notifications", "");

            try {
                Date now = new Date();
                stored = new JSONObject(existing);
                JSONArray stored_notifs;
                stored_notifs = stored.getJSONArray("notifications");

                for (int i=0; i<stored_notifs.length(); i++) {
                    JSONObject notif = stored_notifs.getJSONObject(i);

                    Date d = AdUtils.parseDate(notif.getString("notifDate"));

                    // Entries whose date cannot be parsed, and entries dated now or earlier, are
                    // dropped.
                    if (d != null && d.getTime() > now.getTime()) {
                        notifs.put(notif);
                    }
                }
            } catch (Exception e) {
                DebugLog.debug("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
            }
        }

        // Append new message and date.
        try {
            JSONObject notif = new JSONObject();
            notif.put("notifText", message);
            notif.put("notifDate", date);
            // The new entry's date is not compared with now here. The caller has already confirmed
            // only that the date parses.
            notifs.put(notif);

            stored = new JSONObject();
            stored.put("notifications", notifs);
            // apply writes in the background, so a read that follows right away may not see the
            // new entry yet.
            prefs.edit().putString("ad_notifications", stored.toString()).apply();
        } catch(JSONException e) {
            DebugLog.debug("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // Always posts, even when called on the main thread. The runnable therefore runs on a
        // later loop pass, never inline.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    private static String jsStringContent(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            } else {
                // Four lowercase hex digits are enough for any Java char, since a char never
                // exceeds 0xFFFF.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * An inner class, so every instance belongs to one bridge. It holds the share arguments
     * between the permission request and the broadcast that answers it.
     */
    abstract class PendingShare extends ActionReceiver {
        protected String service, text, imageUrl, callbackId;

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }
}
