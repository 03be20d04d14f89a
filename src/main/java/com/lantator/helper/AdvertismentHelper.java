/*
 * Picks the ad site key name from the device's mobile network operator code. A single compared
 * operator code gets its own site key, and in that case the shared analytics app key in
 * UberSocialCustomization is also changed. Any other operator code, or none, gets the default key.
 */
package com.lantator.helper;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lantator.UberSocialCustomization;

public class AdvertismentHelper {

	public static String getAdMarvelId(View view){
		return getNetworkOperator_AdMarvel_ID(view);
	}

	private static String getNetworkOperator_AdMarvel_ID(View view) {
		
		TelephonyManager tel = (TelephonyManager) view.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = tel.getNetworkOperator();
		String ret = "ADMARVEL_SITE_ID";
		if (networkOperator != null) {
			if(networkOperator.equals("310000")) { // Metro PCS gets its own AdMarvel ID and Flurry app key
			
				assignFlurryIdforMetroPCS();
				ret = "ADMARVEL_SITE_ID_METROPCS"; // MetroPCS
			}
			
		}
		return ret;

	}
	
	private static void assignFlurryIdforMetroPCS() {
		// Overwrites a static field, so the change lasts for the rest of the process.
		UberSocialCustomization.FLURRY_APP_KEY = "FLURRY_APP_KEY_METROPCS";
	}

}
