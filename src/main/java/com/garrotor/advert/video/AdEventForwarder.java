package com.garrotor.advert.video;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;

import java.lang.ref.WeakReference;

/** Forwards ad events and errors to a weakly referenced listener */
public class AdEventForwarder implements AdErrorEvent.AdErrorListener, com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener {
	/**
	 * Weak so the forwarder does not keep the target alive; events that arrive after it is
	 * collected are dropped.
	 */
	final WeakReference<com.integralads.avid.library.verve.g.a> target;

	public AdEventForwarder(com.integralads.avid.library.verve.g.a target) {
		this.target = new WeakReference<com.integralads.avid.library.verve.g.a>(target);

	}

	@Override
	public void onAdEvent(com.google.ads.interactivemedia.v3.api.AdEvent adEvent) {
		// Events without an ad are ignored; event types not listed fall through the switch without
		// a call.
		if (target == null || target.get() == null || adEvent.getAd() == null) {
			return;
		}
		switch (adEvent.getType()) {
		case LOADED:
			target.get().n_();
			break;
		case SKIPPED:
			target.get().j();
			break;
		case STARTED:
			target.get().m_();
			break;
		case PAUSED:
			target.get().h();
			break;
		case RESUMED:
			target.get().i();
			break;
		case FIRST_QUARTILE:
			target.get().e();
			break;
		case MIDPOINT:
			target.get().f();
			break;
		case THIRD_QUARTILE:
			target.get().g();
			break;
		case COMPLETED:
			target.get().o_();
			break;
		case CLICKED:
			target.get().l_();
			break;

		}

	}

	@Override
	public void onAdError(AdErrorEvent adErrorEvent) {
		if (target == null || target.get() == null) {
			return;
		}
		// Used when the event or its error is null.
		String errorText = "Unknown Error";
		if (adErrorEvent != null && adErrorEvent.getError() != null) {
			errorText = adErrorEvent.getError().getMessage();
		}
		target.get().a(errorText);
	}

}
