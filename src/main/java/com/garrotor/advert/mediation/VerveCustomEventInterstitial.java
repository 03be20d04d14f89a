/*
 * Adapts the SDK's InterstitialAd to Google's CustomEventInterstitial mediation contract.
 * requestInterstitialAd validates the extras, picks a tablet or phone fullscreen size from the
 * device, registers this object as listener and requests an ad, and onAdReady or onAdFailed
 * reports the load result. showInterstitial displays only a ready ad and then reports
 * onPresentScreen. Closing the ad reports onDismissScreen and calls destroy, which cleans up the
 * ad and drops the listener.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.util.Log;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.internal.DeviceUtils;
import com.garrotor.advert.internal.VerveLog;

public class VerveCustomEventInterstitial extends VerveMediationBase
		implements CustomEventInterstitial, InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener {
	private InterstitialAd interstitialAd;

	private CustomEventInterstitialListener listener;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener customEventInterstitialListener,
									  Activity activity,
									  String label,
									  String serverParameter,
									  MediationAdRequest mediationAdRequest,
									  Object extra) {

		// Only the extras are validated here; unlike the banner, the activity itself is not
		// checked.
		try {
			validateExtras(extra);
        } catch (IllegalArgumentException ex) {
			Log.e("Verve ads", ex.getMessage());
			throw ex;
		}

		VerveExtras extras = (VerveExtras) extra;

		String keyword = extras.getKeyword();

		// The size comes from the device type, not from the mediation request.
		FullscreenAdSize verveAdSize = DeviceUtils.isTablet(activity) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;

		// The listener is stored before the request so that onAdReady or onAdFailed can reach it.
		listener = customEventInterstitialListener;

		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdKeyword(keyword);
		interstitialAd.setInterstitialAdSize(verveAdSize);
		interstitialAd.setInterstitialAdListener(this);
		interstitialAd.setMraidListener(this);
		interstitialAd.setOnLeaveAppListener(this);

		interstitialAd.requestAd(extras.getRequestParams());
	}

	@Override
	public void showInterstitial() {
		// If the ad is missing, destroyed or not yet ready, the call does nothing and
		// onPresentScreen is not reported.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (listener != null) {
				VerveLog.log("Google mediation: interstitial onPresentScreen()");
				listener.onPresentScreen();
			}
		}
	}

	@Override
	public void destroy() {
		VerveLog.log("Google mediation: destroy interstitial ad");
		if (interstitialAd != null) {
			// cleanUp runs before the reference is cleared; afterwards showInterstitial does
			// nothing until a new request.
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		listener = null;
	}

	@Override
	public void onAdReady() {
		if (listener != null) {
			listener.onReceivedAd();
		}
	}

	@Override
	public void onAdFailed() {
		if (listener != null) {
			listener.onFailedToReceiveAd();
		}
	}

	/**
	 * MRAID state changes are ignored here; only closing is forwarded.
	 */
	@Override
	public void onStateChange(MRAIDState mraidState) {
	}

	@Override
	public void onClose(MRAIDState mraidState) {
		// Dismissal is reported before destroy clears the listener; after that, later callbacks
		// are silent.
		if (listener != null) {
			VerveLog.log("Google mediation: interstitial onDismissScreen()");
			listener.onDismissScreen();
		}
		destroy();
	}

	@Override
	public void onLeaveApplication() {
		if (listener != null) {
			VerveLog.log("Google mediation: interstitial onLeaveApplication()");
			listener.onLeaveApplication();
		}
	}
}
