/*
 * Keeps an activity's requested orientation in line with the MRAID orientation properties of an
 * MraidController. The constructor registers this object as the controller's orientation listener.
 * On each update, a forced orientation takes priority; otherwise the activity is either unlocked
 * or locked to the orientation it currently shows.
 */
package com.garrotor.advert.mraid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

import com.garrotor.advert.mraid.properties.OrientationListener;
import com.garrotor.advert.mraid.properties.OrientationProperties;
import com.garrotor.advert.mraid.properties.OrientationProperties.ForceOrientation;

import java.lang.ref.WeakReference;

/**
 * {@link OrientationController} reads the MRAID orientation properties and changes the activity orientation.
 */
public class OrientationController implements OrientationApplier, OrientationListener {

    private final Activity activity;
    private final MraidController bridge;

    public OrientationController(Activity activity, MraidController bridge) {
        this.activity = activity;
        this.bridge = bridge;
        // Only a WeakReference is handed over, so the caller must keep this controller reachable
        // or orientation updates can stop arriving.
        bridge.setOrientationListener(new WeakReference<OrientationListener>(this));
    }

    @Override
    public void applyForcedOrientation() {
        // Reads the properties currently held by the bridge, not the object passed to
        // onOrientationChanged.
        ForceOrientation forcedOrientation = bridge.getCurrentOrientationProperties().getForceOrientation();
        switch (forcedOrientation) {
            case LANDSCAPE:
                AdLog.info("MRAID ExpandedAd force orientation LANDSCAPE");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case PORTRAIT:
                AdLog.info("MRAID ExpandedAd force orientation PORTRAIT");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            // NONE and any other value leave the requested orientation as it was.
            case NONE:
            default: {
                AdLog.info("MRAID ExpandedAd force orientation NONE");
                break;
            }
        }
    }

    @Override
    public void onOrientationChanged(OrientationProperties orientationProperties) {
        AdLog.info("MRAID ExpandedAd allow orientation: " + orientationProperties.isOrientationChangeAllowed()
                + ", force: " + orientationProperties.getForceOrientation());
        // A forced orientation wins even when orientation change is allowed.
        if (orientationProperties.getForceOrientation() != ForceOrientation.NONE) {
            applyForcedOrientation();
        } else if (orientationProperties.isOrientationChangeAllowed()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // Orientation change is not allowed, so the activity is locked to the orientation it
            // is showing now.
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final int rotationStart = display.getRotation();
            // The first pass treats ROTATION_90 as the normal side. If the display rotation then
            // differs from the start, a second pass treats ROTATION_270 as the normal side and
            // sets the orientation again.
            setOrientationForRotation(rotationStart, Surface.ROTATION_90);
            /*
             * If the rotation changed, then we have come from the wrong side, set the
             * orientation again to force the locking
             */
            if (activity.getWindowManager().getDefaultDisplay().getRotation() != rotationStart) {
                setOrientationForRotation(rotationStart, Surface.ROTATION_270);
            }
        }
    }

    /**
     * Locks the activity to its current orientation, using the reverse variant when the
     * start rotation is neither 0 nor {@code rotationEnd}.
     */
    private void setOrientationForRotation(final int rotationStart, final int rotationEnd) {
        // Example: a portrait configuration at ROTATION_180 with rotationEnd ROTATION_90 matches
        // neither 0 nor 90, so it locks to reverse portrait. In landscape, ROTATION_270 with
        // rotationEnd ROTATION_90 locks to reverse landscape.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotationStart == Surface.ROTATION_0 || rotationStart == rotationEnd) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                lockReversePortrait();
            }
        } else {
            if (rotationStart == Surface.ROTATION_0 || rotationStart == rotationEnd) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                lockReverseLandscape();
            }
        }
    }

    /**
     * The lint suppression covers the reverse-orientation constant, which is inlined at compile
     * time from a newer API level.
     */
    @SuppressLint("InlinedApi")
    private void lockReversePortrait() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    }

    @SuppressLint("InlinedApi")
    private void lockReverseLandscape() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }
}
