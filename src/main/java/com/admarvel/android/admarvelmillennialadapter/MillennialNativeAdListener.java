/*
 * Turns the Millennial SDK's native ad callbacks into AdMarvel adapter events. When onLoaded
 * fires, populateNativeAd copies the loaded ad's views into a keyed map and hands it to
 * AdMarvelNativeAd.updateNativeAdFromAdapter, then the listener gets either onReceiveNativeAd or
 * onFailedToReceiveAd with code 205. onAdLeftApplication reports a click and fires the "open"
 * custom event pixel. Both collaborators come from the constructor and may be null, so each
 * callback checks them before use.
 */
package com.admarvel.android.admarvelmillennialadapter;

import android.graphics.drawable.BitmapDrawable;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.internal.util.Logging;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;
import com.admarvel.android.ads.nativeads.AdMarvelNativeMetadata;
import com.millennialmedia.NativeAd;

import java.util.HashMap;
import java.util.Map;

public class MillennialNativeAdListener implements NativeAd.d {

	/**
	 * Receives the receive, failure and click events; when null, the callbacks only log.
	 */
	final AdMarvelAdapterListener listener;
	/**
	 * Target that the copied fields are written into and that fires pixels; when null, nothing is
	 * populated.
	 */
	final AdMarvelNativeAd nativeAd;

	public MillennialNativeAdListener(AdMarvelAdapterListener listener, AdMarvelNativeAd nativeAd) {
		this.listener = listener;
		this.nativeAd = nativeAd;
	}
	
	/**
	 * Returns true only when a() is true and no exception escapes. If a() is false, or anything
	 * throws outside the inner try blocks, it returns false. For example, a drawable that is not a
	 * BitmapDrawable fails the cast and is caught below.
	 */
	private boolean populateNativeAd(NativeAd ad) {
		try {
			if (ad.a()) {
				String displayName = null;
				String fullMessage = null;
				String availabilityString = null;
				String mmRating = null;
				AdMarvelNativeImage icon = null;
				AdMarvelNativeImage image = null;
				AdMarvelNativeCta cta = null;
				boolean includeMillenMetadata = false;
				
				// The keys are read by updateNativeAdFromAdapter. campaignImage goes in wrapped in
				// a one-element Object array, while icon is stored bare.
				Map<String, Object> adMarvelData = new HashMap<String, Object>();
				
				
				if (nativeAd != null && ad != null) {
					Map<String, AdMarvelNativeMetadata> adMarvelMetadata = new HashMap<String, AdMarvelNativeMetadata>();
					
					if (ad.d() != null) {
						displayName = ad.d().getText().toString();
						adMarvelData.put("displayName", displayName);
					}
					if (ad.e() != null) {
						fullMessage = ad.e().getText().toString();
						adMarvelData.put("fullMessage", fullMessage);
					}
					if (ad.g() != null) {
						image = new AdMarvelNativeImage();
						image.setBitmap(((BitmapDrawable) ad.g().getDrawable()).getBitmap());
						adMarvelData.put("campaignImage", new Object[]{image});
					}
					if (ad.f() != null) {
						icon = new AdMarvelNativeImage();
						icon.setBitmap(((BitmapDrawable) ad.f().getDrawable()).getBitmap());
						adMarvelData.put("icon", icon);
					}
					// The call-to-action is added only when both h() and l() are non-null. Its own
					// try means a failure here drops only the cta and keeps the other fields.
					if (ad.h() != null && ad.l() != null) {
						try {
							cta = new AdMarvelNativeCta();
							cta.setTitle(ad.h().getText().toString());
							cta.setClickUrl(ad.l());
							adMarvelData.put("cta", cta);
						} catch (Exception e) {
							e.printStackTrace();
						} 	
					}
					// Each metadata entry is tagged with type "string". A failure drops only that
					// entry.
					if (ad.j() != null) {
						try {
							availabilityString = ad.j().getText().toString();
							AdMarvelNativeMetadata nativeAdMetadata = new AdMarvelNativeMetadata();
							nativeAdMetadata.setType("string");
							nativeAdMetadata.setValue(availabilityString);
							adMarvelMetadata.put("availabilityString", nativeAdMetadata);
							includeMillenMetadata = true;
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (ad.i() != null) {
						try {
							mmRating = ad.i().getText().toString();
							AdMarvelNativeMetadata nativeAdMetadata = new AdMarvelNativeMetadata();
							nativeAdMetadata.setType("string");
							nativeAdMetadata.setValue(mmRating);
							adMarvelMetadata.put("mmRating", nativeAdMetadata);
							includeMillenMetadata = true;
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// The metadatas key is added only if at least one entry succeeded, so an empty
					// metadata map is never passed on.
					if (includeMillenMetadata) {
						adMarvelData.put("metadatas", adMarvelMetadata);
					}
					
					nativeAd.updateNativeAdFromAdapter(adMarvelData);
				}
				
				
				// Reached even when nativeAd is null and nothing was copied, so a() alone decides
				// success in that case.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			 return false;
		}
		return false;
	}

	@Override
	public void onAdLeftApplication(NativeAd ad) {
		Logging.log("Millennial SDK Adapter - onAdLeftApplication  ");
		if (listener != null) {
			// The click is reported with an empty string argument.
			listener.onClickAd("");
			Logging.log("Millennial SDK : onAdLeftApplication");
		} else {
			Logging.log("Millennial SDK : onAdLeftApplication .. No listener Found");
		}
		
		if (nativeAd != null) {
			// Runs whether or not a listener exists, using the native ad's own context.
			nativeAd.firePixelOfCustomAdEvents("open", nativeAd.getmContext(), null);
		}
	}

	@Override
	public void onClicked(NativeAd ad, NativeAd.ComponentName componentName, int index) {
		Logging.log("Millennial SDK : onClicked");
		
	}

	@Override
	public void onExpired(NativeAd ad) {
		Logging.log("Millennial SDK Adapter - onExpired  ");
		
	}

	@Override
	public void onLoadFailed(NativeAd ad, NativeAd.c errorStatus) {

		if (listener != null) {
			// Uses the same code 205 as a failed populate in onLoaded; the SDK's b() value is only
			// logged.
			listener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
			Logging.log("Millennial SDK Adapter - onLoadFailed - " + errorStatus.b() );
		} else {
			Logging.log("Millennial SDK Adapter - onLoadFailed...no listener found  " + errorStatus.b());
		}
	}

	@Override
	public void onLoaded(NativeAd ad) {
		
		// With no listener, a successful and a failed populate both fall through to the last
		// branch, which only logs.
		boolean populateSuccessful = populateNativeAd(ad);
		if (populateSuccessful && listener != null) {
			Logging.log("Millennial SDK Adapter - onLoaded  " );
			listener.onReceiveNativeAd(nativeAd);
		} else if (!populateSuccessful && listener != null){
			Logging.log("Millennial SDK Adapter - onLoaded - ad loading failed ");
			listener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
		} else {
			Logging.log("Millennial SDK Adapter - onLoaded ...no listener found ");
		}
	}

}
