/*
 * Adapts the SDK's AdView to Google's CustomEventBanner mediation contract. requestBannerAd
 * validates the activity and extras, maps the requested size by exact width and height, and
 * registers this object on a new AdView and on the hosting activity, which is cast to
 * VerveAdHandler. It then requests an ad. Load results, clicks, MRAID state changes and leaving
 * the app are translated into CustomEventBannerListener calls until destroy clears the view,
 * handler and listener.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.VerveLog;

public class VerveCustomEventBanner extends VerveMediationBase
		implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener, OnLeaveApplicationListener, VerveActivityListener {
	/**
	 * Created per request; the load callbacks treat a null view as already destroyed and forward
	 * nothing.
	 */
	private AdView adView;

	private CustomEventBannerListener listener;

	/**
	 * The hosting activity, which keeps this object as its activity listener until destroy
	 * unregisters it.
	 */
	private VerveAdHandler adHandler;

	//protects from reporting a click twice: cleared when the ad leaves the default/loading MRAID state,
	//set again when it returns to one of them
	private boolean readyForClick = true;

	@Override
    public void requestBannerAd(CustomEventBannerListener customEventBannerListener,
                                Activity activity,
                                String label,
                                String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Object extra) {
		// Invalid input is logged under the tag "Verve ads" and rethrown, so the mediation caller
		// gets the exception rather than onFailedToReceiveAd.
		try {
			validateActivity(activity);
			validateExtras(extra);
        } catch (IllegalArgumentException ex) {
			Log.e("Verve ads", ex.getMessage());
			throw ex;
		}

		// The cast throws ClassCastException if extra is not a VerveExtras.
		VerveExtras extras = (VerveExtras) extra;

		String keyword = extras.getKeyword();

		com.garrotor.advert.AdSize verveAdSize = null;
		// Sizes are matched by dimensions, not identity, and checked in the order rectangle,
		// leaderboard, banner; any other size fails before the listener is stored, so no later
		// callback can reach it.
		if (isSameSize(adSize, AdSize.IAB_MRECT)) {
			verveAdSize = com.garrotor.advert.AdSize.TABLET_RECTANGLE;
		} else if (isSameSize(adSize, AdSize.IAB_LEADERBOARD)) {
			verveAdSize = com.garrotor.advert.AdSize.TABLET_BANNER;
		} else if (isSameSize(adSize, AdSize.BANNER)) {
			verveAdSize = com.garrotor.advert.AdSize.BANNER;
		} else {
			VerveLog.log("Google mediation: banner - not supported size " + adSize.toString());
			customEventBannerListener.onFailedToReceiveAd();
			return;
		}

		listener = customEventBannerListener;

		// The activity must implement VerveAdHandler, or this cast throws ClassCastException.
		adHandler = (VerveAdHandler) activity;
		adHandler.setActivityListener(this);

		adView = new AdView(activity);
		adView.setAdKeyword(keyword);
		adView.setAdSize(verveAdSize);
		adView.setAdListener(this);
		adView.setAdClickedListener(this);
		adView.setMraidListener(this);
		adView.setOnLeaveAppListener(this);

		adView.requestAd(extras.getRequestParams());
	}

	private boolean isSameSize(AdSize requiredAdSize, AdSize checkedAdSize) {
		// Only width and height are compared, so two 320x50 sizes match whichever constants they
		// come from.
		return requiredAdSize.getWidth() == checkedAdSize.getWidth() && requiredAdSize.getHeight() == checkedAdSize.getHeight();
	}

	@Override
	public void destroy() {
		VerveLog.log("Google mediation: destroy banner");
		if (adView != null) {
			// The request is cancelled and the AdListener detached so a late load result is not
			// forwarded; the click, MRAID and leave-app listeners stay set on the view.
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}

		if (adHandler != null) {
			adHandler.setActivityListener(null);
			adHandler = null;
		}

		listener = null;
	}

	@Override
	public void onAdError(AdError adError) {
		// Both checks make load results arriving after destroy a no-op.
		if (listener != null && adView != null) {
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (listener != null && adView != null) {
			listener.onFailedToReceiveAd();
		}
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		if (listener != null && adView != null) {
			// The AdView itself is handed to mediation as the banner view.
			listener.onReceivedAd(adView);
		}
	}

	@Override
	public void onAdPageFinished() {
	}

	@Override
	public boolean onAdClicked(Ad ad, Uri uri) {
		// readyForClick is not consulted here; it only gates clicks inferred from MRAID state
		// changes.
		reportClick();
		return false;
	}

	/**
	 * reports a banner click to the listener
	 */
	private void reportClick() {
		// After destroy the listener is null, so clicks are dropped silently.
		if (listener != null) {
			VerveLog.log("Google mediation: report banner click");
			listener.onClick();
		}
	}

	@Override
	public void onStateChange(MRAIDState mraidState) {
		// For example, LOADING, then a non-default state, then another non-default state, then
		// DEFAULT reports exactly one click, and the flag is ready again afterwards.
		if (readyForClick && mraidState != MRAIDState.DEFAULT && mraidState != MRAIDState.LOADING) {
			//stopped being readyForClick until back to default or loading state
			readyForClick = false;
			reportClick();
		} else if (!readyForClick && (mraidState == MRAIDState.DEFAULT || mraidState == MRAIDState.LOADING)) {
			//restore readiness for click
			readyForClick = true;
		}
	}

	@Override
	public void onClose(MRAIDState mraidState) {
	}

	@Override
	public void onLeaveApplication() {
		// Forwarded only while a listener is set, that is, between a successful size match and
		// destroy.
		if (listener != null) {
			VerveLog.log("Google mediation: banner - onLeaveApplication()");
			listener.onLeaveApplication();
		}
	}
}
