/*
 * Talks to the Instapaper API using a login and password kept in SharedPreferences under the two
 * keys declared here. hasCredentials only checks that both are stored. verifyCredentials and
 * addUrl send them as form fields in an HTTPS POST and judge the result only by the HTTP status
 * that the transport records in an HttpReturnCode.
 */
package com.lantator.net.api;

import android.content.SharedPreferences;

import com.lantator.net.HttpTransport;

import java.util.Map;

public class InstapaperAPI {
	
	public static String PREF_INSTAPAPER_LOGIN 		= "instapaperlogin";
    public static String PREF_INSTAPAPER_PASSWORD 		= "instapaperpassword";
    
	/**
	 * Both values must be non-null, and an empty string still counts as present.
	 */
	public static boolean hasCredentials( SharedPreferences prefs ) {
		String login = prefs.getString( PREF_INSTAPAPER_LOGIN, null );
		String password = prefs.getString( PREF_INSTAPAPER_PASSWORD, null );
		
        return login != null && password != null ;
	}

	public static boolean verifyCredentials( SharedPreferences prefs ) throws Exception {
		
		// The credentials are read from preferences on every call rather than cached.
		Map <String,String> vars = HttpTransport.asMap("username", prefs.getString( PREF_INSTAPAPER_LOGIN, null ),
		        "password", prefs.getString( PREF_INSTAPAPER_PASSWORD, null ));

		final HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		HttpTransport.httpPost("https://www.instapaper.com/api/authenticate", vars, null, returnCode);
		// Any status other than 200 becomes an exception, so the method can only return true.
		if(returnCode.getReturncode()!=200)
		{
			throw new Exception("Invalid Username or Password");
		}
		return returnCode.getReturncode() == 200 ? true : false;
	}
	
	@SuppressWarnings("serial")
	public static boolean addUrl( SharedPreferences prefs, final String url ) throws Exception {
		
		Map <String,String> vars = HttpTransport.asMap("username", prefs.getString( PREF_INSTAPAPER_LOGIN, null ),"password", prefs.getString( PREF_INSTAPAPER_PASSWORD, null ),"url" , url );

		final HttpTransport.HttpReturnCode returnCode = new HttpTransport.HttpReturnCode();
		HttpTransport.httpPost("https://www.instapaper.com/api/add", vars, null, returnCode);
		if(returnCode.getReturncode()==200)
		{
			throw new Exception("Invalid Username or Password");
		}
		return returnCode.getReturncode() == 200 ? true : false;
	}
}
