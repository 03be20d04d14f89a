/*
 * Calls a users service with OAuth-signed requests on behalf of one TwitterAccount. It can post
 * the user's email with device details, and it can fetch an application status whose fields are
 * saved into SharedPreferences. The constructor's account, preferences and OAuthKeys serve both
 * instance methods. Each Authorization header is generated for the exact method and URL sent, with
 * a timestamp in seconds. checkApplicationStatusIsError builds an instance from the application's
 * default account, refreshes the status, and may post a StatusMessageDialog to the UI thread.
 */
package com.lantator.net.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.lantator.UberSocialApplication;
import com.lantator.dialog.StatusMessageDialog;
import com.lantator.helper.DefaultEmailAddressCompatibilityWrapper;
import com.lantator.helper.UCLogger;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpTransport;
import com.lantator.net.oauth.Keys;
import com.lantator.net.oauth.OAuthKeys;

import org.json.JSONObject;

public class UberCoreAPI {

	public final boolean DISABLE_STATUS_CHECK = false;
	
	private static final String TAG = "UberCoreAPI";
	public final static String API_ENDPOINT = "https://sapi.users-service.example/users/v1";
	
	public final static String API_GET_USER = API_ENDPOINT + "/demographic/";
	
	public final static String API_GET_STATUS = "https://api.users-service.example/twitterclient/v1/status/Twidroyd?platform=Android";

	TwitterAccount account;
	SharedPreferences settings;
	OAuthKeys oAuthKeys;
	AsyncTask<Void, Void, Boolean> checkStatusAsync;
	
	public UberCoreAPI(TwitterAccount account,SharedPreferences settings,OAuthKeys oAuthKeys) {
		this.settings = settings;
		this.account = account;
		this.oAuthKeys = oAuthKeys;
	}


	/**
	 * If the wrapper class fails verification when it is loaded, an empty string is returned
	 * instead of letting the VerifyError propagate.
	 */
	public static String getDefaultEmailAddress( final Context ctx ) {
		try {
			return DefaultEmailAddressCompatibilityWrapper.getDefaultEmailAddress(ctx);
		} catch( VerifyError verify ) {
			return "";
		}
	}

	public boolean updateEmailAddress(String email, Context ctx) {

		HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		

		String device = Build.DEVICE;
		String os = "android";
		String osVer = Build.VERSION.RELEASE;
		String app = "ubersocial";
		// appVer stays "0" when the package lookup fails.
		String appVer = "0";
		try {
			 appVer = ctx.getPackageManager().getPackageInfo("com.lantator", PackageManager.GET_META_DATA).versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		// Only the email goes through Uri.encode; the other values enter the query as they are.
		// The signature below covers this full URL, query included, so the signed string must be
		// the one posted.
		String url = API_ENDPOINT + "/" + account.getUser_id() + "?email=" + Uri.encode(email) + 
				"&screenName="+ account.getUsername() + "&device="+ device+ "&os="+os+ "&osVer="+osVer+ "&app="+app+"&appVer="+ appVer;

		
		HttpTransport.httpPostString(url, null,
				HttpTransport.asMap("Content-Type", "application/json",
						"Accept", "application/json",
						"Authorization", oAuthKeys.generateAuthorizationHeader("POST", url, null,getCorrectedCurrentTimestamp(),account)),
						returnCode);
		// The body is null, so all data travels in the query. Only a 200 status counts as success.
		return returnCode.getReturncode() == 200;
	}
	
	
	
	
	public boolean checkApplicationStatus()
	{
		boolean success = false;
		try {
			HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		    String json = HttpTransport.httpGetString(
		    		API_GET_STATUS,
		            HttpTransport.asMap("Content-Type", "application/json", "Accept", "application/json", "Authorization", oAuthKeys.generateAuthorizationHeader("GET", API_GET_STATUS, null,getCorrectedCurrentTimestamp(),account)), returnCode);
		    if (returnCode.getReturncode()==200)
		    {
			    JSONObject applicationJ = new JSONObject(json);

				SharedPreferences.Editor edit_settings= settings.edit();  
				edit_settings.putString(PostUpService.IMPORANT_MESSAGE_TXT, applicationJ.getString("status"));
				edit_settings.putInt(PostUpService.IMPORANT_MESSAGE_REQFLAG, applicationJ.getInt("code"));
				if (applicationJ.has("webViewEnabled"))
				{
					// A webViewEnabled value of "false" is stored as null, which SharedPreferences
					// treats as removing the key; any other string is kept. Fields absent from the
					// reply leave earlier values in place.
					edit_settings.putString(PostUpService.WEB_VIEW_ENABLED, (applicationJ.getString("webViewEnabled").equals("false")) ? null : applicationJ.getString("webViewEnabled")  );
				}
				if (applicationJ.has("webViewUrl"))
				{
					edit_settings.putString(PostUpService.WEB_VIEW_URL, applicationJ.getString("webViewUrl"));
				}
				edit_settings.commit();
			    
			    
		    }
		    // Success means only that no exception was thrown, so a non-200 reply writes nothing
		    // yet returns true. A missing "status" or "code" field throws before commit, so none
		    // of the edits are saved.
		    success = true;
			} catch (Exception e) {
				UCLogger.e( TAG,"Getting status failed");
				success = false;
			}
			
			return success;

		
	}


	/**
	 * Plain Unix time in whole seconds, with no correction applied: 12,999 ms gives 12.
	 */
	public static long getCorrectedCurrentTimestamp() {	  
		return System.currentTimeMillis() / 1000;
	}

	public static boolean checkApplicationStatusIsError(final Activity context)
	{
		boolean ret=false;
		if (context!=null)
		{
			UberSocialApplication app = (UberSocialApplication)context.getApplication();
			// The Activity's Application must be an UberSocialApplication. The status request runs
			// on the calling thread.
			UberCoreAPI coreApi = new UberCoreAPI(app.getCachedApi().getDefaultAccount(),app.getPrefs().getPreferences(),new Keys(context));
			if (coreApi.checkApplicationStatus()==true)
			{
				// Show the status message dialog if there is a message to show
				if (context!=null&&app.getPrefs().getImportantMessage().length()>5&&app.getPrefs().canShowImportantMessageDialog())
				{
					// A message must be longer than five characters to qualify. It is marked as
					// shown before the dialog is posted, and ret becomes true only when a dialog
					// is scheduled.
					app.getPrefs().setShowImportantMessageShown();

					// runOnUiThread makes the dialog get built on the UI thread, whichever thread
					// called this method.
					context.runOnUiThread(new Runnable () {    
				        public void run() {
				        	StatusMessageDialog.create(context).show();
				        }
					});
					ret=true;
				}
			}
		}
	
		return ret;
	}



	
}
