/*
 * Holds preference keys, URLs and timing constants shared with other API classes, and posts log or
 * suggestion text to a remote endpoint. submitStackTraceToRemoteGogleDoc packs the text and
 * username into form fields and hands them to logRequest2. logRequest2 runs logRequestNotThreaded
 * on a new thread, so the caller does not wait on the network. logRequestNotThreaded sends a POST
 * with a fixed User-Agent; the status it collects is not examined.
 */
package com.lantator.net.api;

import android.os.Environment;

import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.HttpTransport;
import com.lantator.net.oauth.OAuthKeys;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;

public class PostUpService {
	
    public static final String CONSUMER_KEY			   		       = "consumerKey2";
    public static final String CONSUMER_SECRET			   			   = "consumerSecret2";
    public static final String TWIDROYD_USER_AGENT             = "Twidroyd for Android";
	/**
	 * These message and web view keys are filled by UberCoreAPI.checkApplicationStatus from its
	 * status reply.
	 */
	public static final String IMPORANT_MESSAGE_TXT            = "importantmessage";
	public static final String IMPORANT_MESSAGE_REQFLAG        = "importantmessage_flag";
	public static final String WEB_VIEW_ENABLED                =  "web_view_enabled_flag";
	public static final String WEB_VIEW_URL                    =  "web_view_url";
	public static final String PREF_ACTIVE			   			   = "ubermediaapiactive";		
	public static final String PREF_LOGGER_ACTIVE	   	   = "ubermediaapiactive_logger";
	private static final String TAG                           = "DroidTalk";
	public static final String POSTUP_ICON_PREFIX_CONFIGURATION = "http://api.client-service.example/tweetupintro/channels/";
	
	/**
	 * 60000*60*4 evaluates to 14,400,000, which is four hours when read as milliseconds.
	 */
	public static final long POSTUP_ADS_CONFIGURATION_UPDATE_INTERVAL = 60000*60*4;
	
	/**
	 * Computed once, when the class is first loaded, from the external storage path at that
	 * moment, and ends with a slash.
	 */
	public static String POSTUP_CONFIGURATION_STORAGE_LOCATION  = Environment.getExternalStorageDirectory().toString() + "/data/vendor/configuration/";

	

	public static String getPromoText(String alternativeText)
	{
		return alternativeText;
	}

    private static final String LOG_FEATURE_SUGGESTION         = "http://api.client-service.example/suggest/";
    private static final String LOG_CHANNEL_FEEDBACK           = "http://api.client-service.example/suggest/channel_feedback.php";


	public static void submitStackTraceToRemoteGogleDoc(String logData,String username)
	{
		
		// The user id and service fields are fixed; only the username and text change per call.
		final  Map<String, String> upstream = HttpTransport.asMap(
					 					"user_id", "00000",
					 					"username", username,
					 					"service", "twidroyd",
					 					"text", logData );
	    logRequest2(LOG_FEATURE_SUGGESTION,upstream,null,null);

	}



    /**
     * The httpclient argument is not passed on. Every call starts its own Thread, so several calls
     * mean several requests running at once. Any exception is caught and printed inside run and
     * never reaches the caller.
     */
    private static void logRequest2(final String uri,final Map<String, String> vars,final HttpClient httpclient,final OAuthKeys oAuthKeys) {

        new Thread (new Runnable() {
        	
			public void run() {

                try {
					logRequestNotThreaded(uri,vars,oAuthKeys);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
                
			}
        	
        }).start();

    }



    @Deprecated
    private static void logRequest(final String uri,final  Map<String, String> vars,final  HttpClient httpclient,TwitterAccount account,final OAuthKeys oAuthKeys) {
    	return;
	}

    
    /**
     * Blocks until HttpTransport.httpPost returns and lets IOException through to the caller. The
     * only header set is User-Agent.
     */
    public static void logRequestNotThreaded(final String uri,final Map<String, String> vars,final OAuthKeys oAuthKeys) throws IOException {

  	  long timestampSeconds = System.currentTimeMillis() / 1000;
		
		String newuri=uri;
		
        String ua=TWIDROYD_USER_AGENT;
      
	        Map<String,String> headers = new HashMap<String,String>();	
	        headers.put("User-Agent",ua);
	        
	        HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
	

	        HttpTransport.httpPost(newuri, vars,headers,returnCode);
    }

    private static String encode(Object x) {
        return URLEncoder.encode(String.valueOf(x));
    }    

	
	
}
