/*
 * Registers the device with a remote check-in endpoint and stores the configuration it sends back.
 * checkIn first runs checkRemoteServerSwitches, then gathers account, device, carrier, location
 * and preference data into a form map and posts it. Each key of the returned JSON is written into
 * the app settings, except AD_INFO, which goes to a separate demographics preferences file.
 * getDemograpicsData later reads that file back as ad-targeting parameters, and getDeviceID
 * supplies the same id to both the check-in form and the purchase link.
 */
package com.lantator.net.legacytasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lantator.UberSocialApplication;
import com.lantator.UberSocialCustomization;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.DeviceHelper;
import com.lantator.helper.LocationHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.themes.UberSocialTheme;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UberSocialCheckInService {

	private static final String TAG = "UberSocialCheckInService";
	
    private static final String UBERSOCIAL_CHECKIN_API = "https://registration.example/do_reg.php";	

    /**
     * Name of the preferences file that checkIn fills from AD_INFO and getDemograpicsData reads.
     */
    public static final String SHARED_ADVERTISMENT_PREFS_NAME = "demographicsPrefs";

    /**
     * Key in the demographics data that getDemograpicsData extends with the package name and the
     * caller's keywords instead of copying it unchanged.
     */
    static final String KEYWORDS_TARGET_NAME = "keywords";
	
	/**
	 * Builds the purchase page link with the same device id that checkIn sends as bb_pin.
	 */
	public static Uri getPurchaseUrl(Context application) {
		String ID = UberSocialCheckInService.getDeviceID(application);
		return Uri.parse("http://purchase.example/android/purchase.php?bb_pin=" + ID);
	}

	public static String getDeviceID(Context app) {
        String deviceid = DeviceHelper.getUniqueDeviceId(app);
        return deviceid;
	}

	/**
	 * Reports whether an app with the given package name is installed: createPackageContext throws
	 * NameNotFoundException when it is not, which turns the flag false.
	 */
	private static boolean isPackageExist(Context ctx, String packageName) {
		boolean flag = true;
		try {
			ctx.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			flag = false;
		}
		return flag;
	}
	
	private static void fillValues() {}
    /**
     * Fetches the remote settings JSON over GET, and the status code comes back through the
     * HttpReturnCode holder rather than the return value. A transport failure surfaces as
     * TwitterException and is only logged, so the caller carries on.
     */
    public static void checkRemoteServerSwitches(UberSocialPreferences prefs) {
        String ANDROID_SETTINGS_FILE = "https://settings.example/app.json";
        
        HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
        
        try {
            UCLogger.d(TAG, "Get server settings");
            String networkResponse = HttpTransport.httpGetString(ANDROID_SETTINGS_FILE, null, returnCode);

            if(returnCode.getReturncode() == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(networkResponse)) {
                }
            }
        
        } catch (TwitterException e) {
            UCLogger.d(TAG, "Error checking for configuration");
            UCLogger.printStackTrace(e);
        }
    }

	public static void checkIn(
            Context application,
            TwitterApiPlus api,
            UberSocialPreferences prefs,
            String version_info) {
        // Runs in its own try so that a failure while fetching remote switches never stops the
        // check-in itself.
        try {
            checkRemoteServerSwitches(prefs);
        } catch(Exception e) {
            e.printStackTrace();
        }
		
        String deviceid = UberSocialCheckInService.getDeviceID(application);

		String carrier = "unknown";
        String cc = "unknown";

        TelephonyManager tel = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);

        // keep the defaults if the network information is unavailable
        try {
        	// A null manager or any exception from these calls is swallowed, so either value may
        	// still read unknown.
        	carrier = tel.getNetworkOperatorName();
        	cc = tel.getNetworkCountryIso();
        }
        catch(Exception ignored){
        	
        }
        
    	TwitterAccount account = api.getDefaultAccount();
    	
    	Location location = LocationHelper.getLocation(application);

        boolean theme = false;
        if(application.getApplicationContext() instanceof UberSocialApplication) {
            if(((UberSocialApplication) application.getApplicationContext()).getUberSocialTheme().getName() == null)
                theme = true;
        }

        // Pairs are passed as alternating key and value arguments. Without a location, lat and lon
        // are sent as 0.0. gps_on is YES only when the selected provider is exactly gps, and
        // platformversion carries Build.HARDWARE unless SDK_COMPAT_VERSION is below 8.
        Map<String,String> vars = HttpTransport.asMap("twitter_user", account.getUsername(), "product", "ubersocialandroid",
                "version", version_info, "bb_pin", deviceid, "model", Build.MODEL, "platformversion"
        		,String.valueOf(UberSocialCustomization.SDK_COMPAT_VERSION < 8? "UNSUPPORTED_IN_V7" : Build.HARDWARE)
        		,"swversion", String.valueOf(Build.VERSION.RELEASE), "tweets_sent", 0
                ,"gps_on", String.valueOf(prefs.getLocationProvider().equals("gps")?"YES":"NO")
                ,"is_auto", "YES"
                ,"is_verified", account.isVerified()?"YES":"NO"
        		,"carrier", carrier
        		,"country", cc
                ,"lat",String.valueOf(location==null? "0.0":location.getLatitude())
                ,"lon",String.valueOf(location==null? "0.0":location.getLongitude())
        		, "zip", prefs.getPostalCode()
                ,"in_app", "-1"
        		,"twitter_uid", account.getUser_id()
        		,"platform", "ANDROID_PH"
                ,"theme", UberSocialTheme.getThemeName(prefs.getSelectedTheme())
                ,"language",Locale.getDefault().getLanguage()
        		);
		
		boolean isPro = ((UberSocialApplication)application.getApplicationContext()).getPrefs().isEnablePremium();
		
		// When premium is off but the package com.ubersocialpropro is installed, the request is
		// tagged pro and premium is switched on in preferences, so later check-ins skip this
		// branch.
		if (!isPro && isPackageExist(application, "com.ubersocialpropro")){
			UCLogger.i(TAG,"PRO TAGGING");
			vars.put("pro","true");
			((UberSocialApplication)application.getApplicationContext()).getPrefs().setEnablePremium(true);
		}
		HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
        try {
			HttpTransport.httpPost(UBERSOCIAL_CHECKIN_API, vars, null, returnCode);
            // Only an HTTP 200 response is parsed. Any other status, a JSONException or any other
            // exception falls through to the default interval below.
            if(returnCode.getReturncode() == HttpURLConnection.HTTP_OK) {
                try {
                    SharedPreferences.Editor edit_settings = prefs.getSettings().edit();
                    JSONObject configuration = new JSONObject(returnCode.getResponse());
                    for(Iterator<String> it = configuration.keys(); it.hasNext();) {
                        String key = it.next();
                        // AD_INFO is written to the demographics preferences with its own editor
                        // and commit. Every other key is copied as a string into the main
                        // settings.
                        if(key.equals("AD_INFO")) {
                            SharedPreferences settings = application.getSharedPreferences(SHARED_ADVERTISMENT_PREFS_NAME,0);
                            SharedPreferences.Editor editor = settings.edit();
                            String values = configuration.getString(key);

                            // entries look like "key=>value" separated by "||"
                            if(values.indexOf("||") == 0) {
                                values = values.substring(2);
                            }
                            for(String keyValue : values.split("\\|\\|")) {
                                String[] tmp = keyValue.split("=>");
                                // An entry without => is stored with an empty value. When an entry
                                // has several =>, only the text between the first and second is
                                // kept, so a=>b=>c stores b under a.
                                if(tmp.length == 1) {
                                    editor.putString(tmp[0], "");
                                } else {
                                    editor.putString(tmp[0], tmp[1]);
                                }
                            }
                            editor.commit();
                        } else {
                            edit_settings.putString(key, configuration.getString(key));
                        }
                    }
                    edit_settings.commit();
                    // Returning here on success skips the fallback default below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        //hit an error make sure we have a default set
        SharedPreferences.Editor edit_settings = prefs.getSettings().edit();
        // 120 is the CALL_HOME_INTERVAL written whenever the check-in did not end with a parsed
        // 200 response.
        edit_settings.putString("CALL_HOME_INTERVAL", "120");
        edit_settings.commit();
    }
	
	/**
	 * Returns every string entry of the demographics preferences. The keywords value becomes the
	 * stored keywords (when present), the package name of UberSocialBaseActivity and
	 * additional_keywords, joined by commas. For example, stored sports and extra news give
	 * sports,com.lantator.activity,news. A null additional_keywords is appended as the text null.
	 */
	public static HashMap<String, Object> getDemograpicsData(Context ctx, String additional_keywords) {
        HashMap<String, Object> targetParams = new HashMap<String, Object>();
        SharedPreferences settings = ctx.getSharedPreferences(SHARED_ADVERTISMENT_PREFS_NAME,0);
        for(String k : settings.getAll().keySet()) {
            try {
                targetParams.put(k,settings.getString(k, ""));
            } catch (Exception e) {
                // value is not a string, skip it
            }
        }
		
        if(targetParams.containsKey(KEYWORDS_TARGET_NAME)) {
            targetParams.put(
                    KEYWORDS_TARGET_NAME,
                    targetParams.get(KEYWORDS_TARGET_NAME)
                        + ","
                        + UberSocialBaseActivity.class.getPackage().getName().toString()
                        + ","
                        + additional_keywords
            );
        } else {
		    targetParams.put(KEYWORDS_TARGET_NAME, UberSocialBaseActivity.class.getPackage().getName().toString() + "," + additional_keywords);
	    }

        return targetParams;
    }

}
