package com.lantator.net.legacytasks;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lantator.helper.UberSocialPreferences;
import com.solronex.helper.LogHelper;
import com.lantator.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One location request for a single provider. It reports through OnLocationFixListener and ends on a
 * fix better than 20 m, on timeout, or on failure.
 */
public class GPSUpdateTask {

    public interface OnLocationFixListener {
        public static final String REASON_LOCATION_DISABLED = "LOCATION_DISABLED";
        public static final String REASON_LOCATION_FAILED = "LOCATION_FAILED";
        public abstract void onLocationFailed(GPSUpdateTask task, CharSequence reason);
        public abstract void onLocationFix(GPSUpdateTask task, Address address);
        public abstract void onApproxLocationFix(GPSUpdateTask task, Address address);
    }

    private Context context;
    private boolean stopped;
    private OnLocationFixListener listener;
    private GpsListener locationListener;
    private Handler handler;
    private final int accuracyThreshold = 20;
    private final String logTag = "GPSUpdateTask";
    private final int timeoutSeconds = 25;
    Timer timer = new Timer();
    private boolean cancelled = false;
    private volatile boolean fixReceived = false;
    UberSocialPreferences settings;
    protected final String provider;
    TimeoutTask timeoutTask;

    public GPSUpdateTask(final Context context, String provider, OnLocationFixListener listener) {

        this.listener = listener;
        this.context = context;
        this.stopped = false;

        settings = new UberSocialPreferences(context);
        this.provider = provider;
        this.handler = new Handler(Looper.getMainLooper());

        try {
            // Fails only when neither coarse nor fine location is granted. Either one alone is
            // enough.
            if (this.context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    this.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listener.onLocationFailed(this, OnLocationFixListener.REASON_LOCATION_DISABLED);
                stopService();
            } else {
                final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && provider.equals(LocationManager.GPS_PROVIDER))
                        || (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && provider.equals(LocationManager.NETWORK_PROVIDER))
                        ) {
                    listener.onLocationFailed(this, OnLocationFixListener.REASON_LOCATION_DISABLED);
                    // stopService() nulls the timer, so the schedule call below throws
                    // NullPointerException. That is caught, and the constructor returns without
                    // requesting updates.
                    stopService();
                }

                // Set Up Timeout Timer
                timeoutTask = new TimeoutTask();
                try {
                    // 25 * 1000 = 25,000 ms before TimeoutTask runs.
                    timer.schedule(timeoutTask, timeoutSeconds * 1000);
                } catch (NullPointerException e) {
                    return;
                }

                // Registered on the main thread, so listener callbacks arrive on its looper.
                // Updates are requested at most every 500 ms or 2 m of movement.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        locationListener = new GpsListener();

                        locationManager.requestLocationUpdates(provider, 500, 2, locationListener);
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here, such as from an unknown provider, is reported as a
            // plain failure message.
            listener.onLocationFailed(this, "Please enable GPS");
            stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopService() {
        LogHelper.logInfo(logTag, "stopService");

        try {
            cancelTimers();

            if (locationListener != null) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        stopped = true;
    }

    private class GpsListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // After the first fix, the timeout only ends updates and reports no failure. Every fix
            // is reported, and updates continue until accuracy drops below 20 m or the timeout.
            fixReceived = true;
            LogHelper.logInfo(logTag, "GPS Location changed:  " + location.getLatitude() + " / " + location.getLongitude());
            Address current_address = new Address(Locale.getDefault());
            current_address.setLatitude(location.getLatitude());
            current_address.setLongitude(location.getLongitude());
            listener.onLocationFix(GPSUpdateTask.this, current_address);

            if (location.hasAccuracy()) {
                LogHelper.logInfo(logTag, "Location Accuracy: " + location.getAccuracy());
                if (location.getAccuracy() < accuracyThreshold) {
                    stopService();
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogHelper.logInfo(logTag, "GPS Provider disabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogHelper.logInfo(logTag, "GPS Provider enabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogHelper.logInfo(logTag, "GPS Provider status changed");
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so it is nulled. The cancelled flag stops a
     * TimeoutTask that has already started.
     */
    private void cancelTimers() {
        cancelled = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
    
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (cancelled) return;
            if (fixReceived) {
                stopService();
                return;
            }

            // GPS only: on timeout, the last known location of the best enabled provider is
            // reported as an approximate fix instead of a failure.
            if (GPSUpdateTask.this.provider != null && GPSUpdateTask.this.provider.equals(LocationManager.GPS_PROVIDER)) {
                LocationManager locationMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                Location location = locationMan.getLastKnownLocation(locationMan.getBestProvider(criteria, true));

                if (location != null) {
                    Address current_address = new Address(Locale.getDefault());
                    current_address.setLatitude(location.getLatitude());
                    current_address.setLongitude(location.getLongitude());
                    listener.onApproxLocationFix(GPSUpdateTask.this, current_address);
                    stopService();
                    return;
                }
            }

            LogHelper.logInfo(logTag, "TIMEOUT!!! during get location. Failed to get location.");
            listener.onLocationFailed(GPSUpdateTask.this, context.getText(R.string.tweet_location_error));
            stopService();
        }
    }

}
