package com.valsalor.dvsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valsalor.dvsdk.managers.DVSDKServiceImpl;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * This is DV SDK main class.
 */

public class DVSDK {
    /**
     * Notification sent when the buckets array change
     */
    public static final String BUCKETS_ARRAY_CHANGED_NOTIFICATION = "BUCKETS_ARRAY_CHANGED_NOTIFICATION";
    /**
     * Notification sent when the viewability state change (viewable <-> non viewable)
     */
    public static final String VIEWABILITY_STATE_CHANGED_NOTIFICATION = "VIEWABILITY_STATE_CHANGED_NOTIFICATION";
    /**
     * Notification sent when the viewable percentage is changed.
     */
    public static final String VIEWABILITY_PCT_CHANGED_NOTIFICATION = "VIEWABILITY_PCT_CHANGED_NOTIFICATION";
    /**
     * Notification sent when a message is sent for the ad.
     */
    public static final String MESSAGE_SENT_NOTIFICATION = "MESSAGE_SENT_NOTIFICATION";

    /**
     * Indicates that the ad duration has changed.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adDurationChange(String idKey) {
        // Initialization is checked again on every call, not cached here. Before init, this and
        // every other event method drops the call with no error, exception or queue, so ad events
        // reported too early are lost.
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adDurationChange(idKey);
        }
    }

    /**
     * Indicates that the Ad was loaded.
     *
     * @param adView       - A view object that the ad is loaded into.
     * @param inputStream  - The inputStream that the ad is loaded from.
     * @param idKey        - The key that identifies the ad you want to measure.
     * @param dvCallback   - The callback that receives events for this ad.
     */
    public static void adLoaded(View adView, DVCallback dvCallback,
                                InputStream inputStream,
                                String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            // The arguments are forwarded in the declared order: view, callback, stream, key. Keep
            // this order in step with the service method's signature when changing either one.
            DVSDKServiceImpl.getInstance().adLoaded(adView, dvCallback,
                    inputStream, idKey);
        }
    }

    /**
     * Indicates that the ad linear field has changed.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adLinearChange(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adLinearChange(idKey);
        }
    }

    /**
     * Indicates that the ad is muted.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adMute(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adMute(idKey);
        }
    }

    /**
     * Indicates if an ad was paused.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adPaused(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adPaused(idKey);
        }
    }

    /**
     * Indicates that the Ad was Playing.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adPlaying(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adPlaying(idKey);
        }
    }

    /**
     * Indicates that the Ad was resumed.
     *
     * @param adView       - A view object that the ad is loaded into.
     * @param idKey        - The key that identifies the ad you want to measure.
     */
    public static void adResumed(View adView, String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adResumed(adView, idKey);
        }
    }

    /**
     * Indicates that the Ad was Started.
     *
     * @param adView       - A view object that the ad is loaded into.
     * @param idKey        - The key that identifies the ad you want to measure.
     */
    public static void adStarted(View adView, String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adStarted(adView, idKey);
        }
    }

    /**
     * Indicates that the Ad was Stopped.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adStopped(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adStopped(idKey);
        }
    }

    /**
     * Indicates that the Ad was completed.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adVideoComplete(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoComplete(idKey);
        }
    }

    /**
     * Indicates that the Ad had an event in its video.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     * @param params - A dictionary of additional parameters.
     * @param eventType - The type of event in this Ad.
     */
    public static void adVideoEvent(String idKey, Dictionary params,
                                    String eventType) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoEvent(idKey, params,
                    eventType);
        }
    }

    /**
     * Indicates that the Ad had a first quartile went through in its video.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adVideoFirstQuartile(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoFirstQuartile(idKey);
        }
    }

    /**
     * Indicates that the Ad midpoint went through in its video.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adVideoMidpoint(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoMidpoint(idKey);
        }
    }

    /**
     * Indicates that the Ad had a third quartile went through in its video.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adVideoThirdQuartile(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVideoThirdQuartile(idKey);
        }
    }

    /**
     * Indicates that the Ad volume changed.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adVolumeChange(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adVolumeChange(idKey);
        }
    }
    
    /**
     * Indicates that an impression of the ad has been registered.
     *
     * @param idKey - The key that identifies the ad you want to measure.
     */
    public static void adImpression(String idKey) {
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().adImpression(idKey);
        }
    }

    /**
     * Returns the DV SDK version number.
     *
     * @return The DV SDK version number.
     */
    public static float getVersion() {
        // This is a static lookup that never calls getInstance, so the version can be read before
        // init.
        return DVSDKServiceImpl.getVersion();
    }

    /**
     * Initialize the DV SDK for a placement.
     *
     * @param context     - The context making this call.
     * @param placementId - The placement id.
     */
    public static void init(Context context, String placementId) {
        // Unlike the event methods, init is not behind the isInitialized guard. It reaches the
        // service instance whatever the current state, and a repeated call is passed through too;
        // the service alone decides what a second init does.
        DVSDKServiceImpl.getInstance().init(context, placementId);
    }

    /**
     * Initialize the DV SDK for a placement, with a callback.
     *
     * @param context     - The context making this call.
     * @param placementId - The placement id.
     * @param callback    - The callback you want to add to the DV SDK.
     */
    public static void init(Context context, String placementId,
                            DVSDKInitCallback callback) {
        // This takes the same unguarded path as the two-argument init. The callback is handed to
        // the service, which decides when it fires.
        DVSDKServiceImpl.getInstance().init(context, placementId, callback);
    }

    /**
     * Checks for the existence of DV SDK initialization.
     *
     * @return True if the SDK is already initialized, False if not.
     */
    public static boolean isInitialized() {
        // This is a static query that does not call getInstance. Every guard in this class relies
        // on it, so it is the one place that decides whether event calls get through.
        return DVSDKServiceImpl.isInitialized();
    }

    /**
     * Checks whether the DV SDK is running.
     *
     * @return True if the SDK is running, False if not.
     */
    public static boolean isRunning() {
        // This is a static query answered by the service without getInstance. Running is reported
        // separately from initialized, so an initialized SDK is not assumed here to be running.
        return DVSDKServiceImpl.isRunning();
    }

    /**
     * Resumes tracking of the SDK.
     *
     * @param context     - The context making this call.
     * @param placementId - The placement id.
     * @param callback    - The callback you want to add to the DV SDK.
     */
    public static void resumeTracking(Context context, String placementId, DVSDKInitCallback callback) {
        if (DVSDKServiceImpl.isInitialized()) {
            // Because this is guarded, resumeTracking cannot stand in for init. Before
            // initialization it does nothing, and the callback passed in is dropped without ever
            // being called from here.
            DVSDKServiceImpl.getInstance().resumeTracking(context, placementId, callback);
        }
    }

    /**
     * Sets the appropriate instance of the logger according to given logger mode.
     *
     * @param mode The desired logger mode.
     */
    public static void setLoggerMode(LoggerMode mode) {
        // This goes to a static method on the service and skips the guard, so the logger mode can
        // be set before init, for example to capture init's own logging.
        DVSDKServiceImpl.setLoggerMode(mode);
    }

    /**
     * Starts viewability measurement for an Ad.
     * @param activity  - The activity making this call.
     * @param adView    - A view object that the ad is loaded into.
     */
    public static void startMeasuringAd(Activity activity, View adView) {
        if (DVSDKServiceImpl.isInitialized()) {
            // If init has not been called, measurement silently does not start. Callers must call
            // init first and only then register the ad view.
            DVSDKServiceImpl.getInstance().startMeasuringAd(activity, adView);
        }
    }

    /**
     * Stops viewability measurements for an Ad.
     * @param adViewToMeasure   - The adView that holds the ad you want to stop measuring.
     */
    public static void stopMeasuringAd(View adViewToMeasure){
        if (DVSDKServiceImpl.isInitialized()) {
            DVSDKServiceImpl.getInstance().stopMeasuringAd(adViewToMeasure);
        }
    }

    /**
     * Stops tracking the SDK.
     */
    public static void stopTracking() {
        if(DVSDKServiceImpl.isInitialized()) {
            // Before init, stopping is a no-op here and no error is raised.
            DVSDKServiceImpl.getInstance().stopTracking();
        }
    }
}
