/*
 * Resolves an advertising identifier for the device on a background AsyncTask and hands it to an
 * AdIdListener on the main thread through onPostExecute. The task asks DeviceIdStore for the
 * Google advertising info. If that yields a non-empty id, the id and its limit-ad-tracking flag
 * are used; otherwise a fallback id read with the "verveapi" preferences is used, with source "v".
 * Each computed result is written to the "Settings.LatInfo" preferences, which loadLatInfo reads
 * back synchronously, so loadLatInfo returns defaults until some task has finished once.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.garrotor.advert.mraid.AdLog;
import com.garrotor.advert.mraid.DeviceIdStore;
import com.garrotor.advert.payload.AdIdInfo;

import java.util.concurrent.RejectedExecutionException;

public class AdIdProvider {

    /**
     * Computes the device's ad id in the background and passes it to the listener.
     * If the task cannot be executed, the listener receives an empty {@link AdIdInfo}.
     */
    public void fetchAdId(Context context, AdIdListener listener) {
        try {
            // executeOnExecutor puts the task on the shared thread pool, so lookups from several
            // calls may run in parallel.
            new AdIdTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // attempt to run on the thread pool
        } catch (RejectedExecutionException e) {
            AdLog.warn("Cannot Execute task: " + e.getMessage());
            // With a null listener a rejected task is only logged and no result is produced.
            if (listener!=null) {
                listener.onAdIdReady(new AdIdInfo());
            }
        }
    }

    /**
     * Overwrites all three keys on each call, so the most recent computation is what loadLatInfo
     * sees.
     */
    private void saveLatInfo(Context context, AdIdInfo adIdInfo) {
        SharedPreferences preferences = context.getSharedPreferences("Settings.LatInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LatEnabled", adIdInfo.latEnabled);
        editor.putString("LatSource", adIdInfo.source);
        editor.putString("LatDeviceId", adIdInfo.deviceId);
        editor.apply();
    }

    /**
     * Keys that were never written default to false and empty strings, so callers can receive an
     * empty id before any fetch has completed.
     */
    public static AdIdInfo loadLatInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Settings.LatInfo", Context.MODE_PRIVATE);
        AdIdInfo adIdInfo = new AdIdInfo();
        adIdInfo.latEnabled = preferences.getBoolean("LatEnabled", false);
        adIdInfo.source = preferences.getString("LatSource", "");
        adIdInfo.deviceId = preferences.getString("LatDeviceId", "");
        return adIdInfo;
    }

    private class AdIdTask extends AsyncTask<Void, Void, AdIdInfo> {
        private final Context context;
        private final AdIdListener listener;

        @Override
        protected AdIdInfo doInBackground(Void... args) {
            return computeAdInfo(args);
        }

        @Override
        protected void onPostExecute(AdIdInfo adIdInfo) {
            deliverResult(adIdInfo);
        }

        AdIdTask(Context context, AdIdListener listener) {
            this.context = context;
            this.listener = listener;
        }

        protected AdIdInfo computeAdInfo(Void... args) {
            DeviceIdStore deviceIdStore = new DeviceIdStore();
            AdvertisingIdClient.Info adInfo = deviceIdStore.fetchAdvertisingInfo(context);

            AdIdInfo adIdInfo = new AdIdInfo();
            // A non-null info with a null or empty id falls through to the fallback branch, just
            // like a null info.
            if (adInfo!=null && !TextUtils.isEmpty(adInfo.getId())) {
                adIdInfo.deviceId = adInfo.getId();
                adIdInfo.latEnabled = adInfo.isLimitAdTrackingEnabled();
                // Source is "gr" when limit ad tracking is on and "g" when it is off; for example,
                // a valid id with tracking limited gives "gr".
                adIdInfo.source = adIdInfo.latEnabled ? "gr" : "g";
            } else {
                adIdInfo.source = "v";
                // The flag is kept even when the id is unusable, so latEnabled can be true while
                // source is "v".
                if (adInfo!=null) {
                    // store if the user limit ad tracking even if the ad id has not been retrieved
                    adIdInfo.latEnabled = adInfo.isLimitAdTrackingEnabled();
                }
                SharedPreferences preferences = context.getSharedPreferences("verveapi", Context.MODE_PRIVATE);
                adIdInfo.deviceId = deviceIdStore.loadVerveId(context, preferences, true);
            }

            // Saved on the background thread before onPostExecute, so the listener runs after the
            // stored values have been updated.
            saveLatInfo(context, adIdInfo);
            return adIdInfo;
        }

        protected void deliverResult(AdIdInfo adIdInfo) {
            if (listener!=null) {
                listener.onAdIdReady(adIdInfo);
            }
        }
    }

    /**
     * A callback used to receive the device's ad id after it has been computed.
     */
    public interface AdIdListener {
        public void onAdIdReady(AdIdInfo adIdInfo);
    }
}
