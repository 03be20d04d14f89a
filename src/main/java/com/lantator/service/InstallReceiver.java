/*
 * Records an install-referral event with Flurry. It first starts a session with location reporting
 * off and coarse, low-power criteria. It then parses the "referrer" extra into a key/value map,
 * sends it as the "marketinstall" event and ends the session.
 */
package com.lantator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.lantator.UberSocialCustomization;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		FlurryAgent.setReportLocation(false);
		Criteria c = new Criteria();
		c.setPowerRequirement(Criteria.POWER_LOW);
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		FlurryAgent.setLocationCriteria(c);
		FlurryAgent.onStartSession(context, UberSocialCustomization.FLURRY_APP_KEY);
		
		try{
			String rawReferralData = intent.getStringExtra("referrer");
			Map<String,String> data = new HashMap<String, String>();
			
			if (rawReferralData != null) {
				// Removes the "referrer=" prefix and URL-decodes the rest. For example,
				// "utm_source=a&utm_medium=b" gives {utm_source=a, utm_medium=b}.
				rawReferralData = rawReferralData.replace("referrer=", "");
				rawReferralData = URLDecoder.decode(rawReferralData);
				
				String[] pairs = rawReferralData.split("&");
				for (String pair : pairs) {
					String[] vals = pair.split("=");
					// A later duplicate key overwrites the earlier one. A pair without "=" throws,
					// and the catch below then skips both the event and onEndSession.
					data.put(vals[0], vals[1]);
				}
			} 
			
			// With no referrer extra, the event is sent with an empty map.
			FlurryAgent.onEvent("marketinstall",data);
			FlurryAgent.onEndSession(context);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
