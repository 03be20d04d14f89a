package com.solronex;

import android.content.Context;
import android.util.Log;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import solronex.com.solronex.CBAdapterBannerView;
import solronex.com.solronex.CBListener;
import solronex.com.solronex.ClearBid;

/**
 * MoPub banner custom event that fills the slot from a ClearBid bid and relays clicks back to
 * MoPub.
 */
public class MoPubAdapter extends CustomEventBanner implements CBListener {

    private final String CLASS_TAG = "SolroNex";

    private CustomEventBanner.CustomEventBannerListener mBannerListener = null;

    //region Abstract Methods

    @Override
    protected void loadBanner(Context context, CustomEventBanner.CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        Log.d(CLASS_TAG, "MOPUB CUSTOM ADAPTER WAS CALLED");

        // Kept so onAdClicked can forward clicks to the listener that requested this banner.
        this.mBannerListener = listener;

        // Check for an ad unit to be passed in, if not, use default
        String newUnitId = "default_ad_unit";
        if (serverExtras.containsKey("ad_unit_id")) {
            newUnitId = serverExtras.get("ad_unit_id").toString();
        }
        Log.d(CLASS_TAG, "Ad Unit Received: " + newUnitId);

        // Bid for an ad
        CBAdapterBannerView banner = ClearBid.getAdapterBannerView(context, newUnitId, this);

        // Log the current bid
        Log.d(CLASS_TAG, "" + banner.CurrentBid);

        // Pick the winning bid
        if (banner.CurrentBid > 0) {
            // Any positive bid counts as a win; a bid of zero or below reports NO_FILL instead.
            listener.onBannerLoaded(banner);
            listener.onBannerExpanded();
        }
        else {
            listener.onBannerFailed(MoPubErrorCode.NO_FILL);
        }

        // Remove pending bid requests
        ClearBid.removeCacheAdPlacement(newUnitId);
    }

    @Override
    protected void onInvalidate() {

    }

    //endregion

    //region Banner Implementation

    @Override
    public void onAdClicked() {
        Log.d(CLASS_TAG, "onAdClicked");

        // Clicks arriving before loadBanner has run have no listener and are dropped.
        if(mBannerListener != null) {
            mBannerListener.onBannerClicked();
        }
    }

    //endregion

}
