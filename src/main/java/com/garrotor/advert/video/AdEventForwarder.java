/*
 * Translates IMA SDK ad events and errors into calls on a target held by a weak reference, so the
 * forwarder never keeps the target alive. Each listed event type maps to one target method, and an
 * error arrives as a message string.
 */
package com.garrotor.advert.video;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;

import java.lang.ref.WeakReference;

/** Forwards ad events and errors to a weakly referenced listener */
public class AdEventForwarder implements AdErrorEvent.AdErrorListener, com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener {
	/**
	 * Cleared once nothing else holds the target. Both callbacks then return without doing
	 * anything.
	 */
	final WeakReference<com.integralads.avid.library.verve.g.a> target;

	public AdEventForwarder(com.integralads.avid.library.verve.g.a target) {
		this.target = new WeakReference<com.integralads.avid.library.verve.g.a>(target);

	}

	@Override
	public void onAdEvent(com.google.ads.interactivemedia.v3.api.AdEvent adEvent) {
		com.integralads.avid.library.verve.g.a listener = target == null ? null : target.get();
		// Events with no ad attached are dropped as well.
		if (listener == null || adEvent.getAd() == null) {
			return;
		}
		// Any event type not listed falls through the switch and makes no call.
		switch (adEvent.getType()) {
		case LOADED:
			listener.n_();
			break;
		case SKIPPED:
			listener.j();
			break;
		case STARTED:
			listener.m_();
			break;
		case PAUSED:
			listener.h();
			break;
		case RESUMED:
			listener.i();
			break;
		case FIRST_QUARTILE:
			listener.e();
			break;
		case MIDPOINT:
			listener.f();
			break;
		case THIRD_QUARTILE:
			listener.g();
			break;
		case COMPLETED:
			listener.o_();
			break;
		case CLICKED:
			listener.l_();
			break;

		}

	}

	@Override
	public void onAdError(AdErrorEvent adErrorEvent) {
		com.integralads.avid.library.verve.g.a listener = target == null ? null : target.get();
		if (listener == null) {
			return;
		}
		// Used when the event or its error is null.
		String errorText = "Unknown Error";
		if (adErrorEvent != null && adErrorEvent.getError() != null) {
			errorText = adErrorEvent.getError().getMessage();
		}
		listener.a(errorText);
	}

}
