/*
 * Picks an ad publisher id from the device's mobile network operator, and reads the advertising id
 * and the limit-ad-tracking flag from Google Play services. The publisher lookup uses the View
 * only to reach its Context. A match on one operator code also writes the ad API key into AdConfig
 * as a side effect. The two Play services getters each make their own blocking query and swallow
 * its failures, returning null or false instead.
 */
package com.galvibex.helper;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.galvibex.AdConfig;
import com.solronex.helper.LogHelper;

import java.io.IOException;

public class AdIdentifiers {

    /**
     * Public entry point; it passes the view straight to resolvePublisherId.
     */
    public static String getAdPublisherId(View root) {
        return resolvePublisherId(root);
    }

    private static String resolvePublisherId(View root) {
        // getNetworkOperator gives the registered network's MCC+MNC digits. With no network it is
        // an empty string, which fails the equals check and falls to the default id.
        String myOperator = ((TelephonyManager) root.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        String publisherId;
        if (myOperator != null && myOperator.equals("310000")) {
            // The key is written only on this branch, so on every other operator AdConfig.apiKey
            // keeps whatever value it already had.
            applyAdApiKey();
            publisherId = "YOUR_CARRIER_PUBLISHER_ID";
        } else {
            publisherId = "YOUR_PUBLISHER_ID";
        }
        return publisherId;
    }

    private static void applyAdApiKey() {
        AdConfig.apiKey = "YOUR_AD_API_KEY";
    }

    public static String getAdvertisingId(Context ctx) {
        String appId = null;
        try {
            // getAdvertisingIdInfo blocks on Google Play services and must run off the main
            // thread. Any of the three caught failures leaves appId null.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            if (adInfo != null)
                appId = adInfo.getId();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
        return appId;
    }

    public static boolean isAdTrackingLimited(Context ctx) {
        boolean limited = false;
        try {
            // This is a query separate from getAdvertisingId. On failure limited stays false, so a
            // caller cannot tell an error from tracking being allowed.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
            if (adInfo != null)
                limited = adInfo.isLimitAdTrackingEnabled();
        } catch (IOException e) {
            LogHelper.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            LogHelper.logException(e);
        } catch (GooglePlayServicesRepairableException e) {
            LogHelper.logException(e);
        }

        return limited;
    }


}
