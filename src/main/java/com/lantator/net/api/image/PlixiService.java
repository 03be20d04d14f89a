package com.lantator.net.api.image;

import android.util.Log;

import com.lantator.helper.UCLogger;
import com.lantator.net.HttpTransport;
import com.lantator.net.HttpTransport.HttpReturnCode;
import com.lantator.net.api.twitter.TwitterException;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Lockerz (Plixi) photo service
 * 
 */

public class PlixiService {
	
	/**
	 * Checked wrapper for both service errors and JSON parse errors, so callers deal with one
	 * exception type.
	 */
	public static class PlixiException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public PlixiException(String msg){
			super(msg);
		}
		
		public PlixiException(Exception e) {			
			super(e);
		}
		
	}

	/**
	 * Sends a request with the service headers and returns the response body.
	 * Throws if the status code is not 200.
	 * 
	 * @param headers
	 * @param url
	 * @return the response body
	 */
	public static String callService(Header[] headers, String url) throws PlixiException {
		// A null headers array throws NullPointerException here, before any request is made.
		Map<String, String> headersMap = new HashMap<String, String>(); 
		for(Header header : headers) {
			headersMap.put( header.getName(), header.getValue() );
		}
		// The fixed service headers go in after the caller's headers, so they replace any caller
		// header with the same name.
		headersMap.put("TPISOAUTH", "True");
		headersMap.put("TPSERVICE", "Twitter");
		headersMap.put("TPAPIKEY", "YOUR_PLIXI_API_KEY"); 
			
		HttpReturnCode res = new HttpReturnCode();
		String result;
		try {
			result = HttpTransport.httpGetString(url, headersMap, res);
		} catch (TwitterException e) {
			throw new PlixiException(e);
		}
		// Any status other than exactly 200, other 2xx codes included, counts as failure. The
		// response body is carried in the exception message.
		if(res.getReturncode() != 200 ) {
			UCLogger.e("LockerzService", "--------Error--------Response Status line code:"+ res.getReturncode());
			UCLogger.d("LockerzService", "Response: "+result);

			throw new PlixiException("Service call returned status code"+res.getReturncode()+"result: "+result);
		}
		
		return result;		
	}


	/***
	 * Send a http DELETE request
	 * 
	 * @param url
	 *            The URL to send to
	 * @return the status code of the response
	 */
	public static int sendDelete(Header[] headers, String url) {

		Map<String, String> headersMap = new HashMap<String, String>(); 
		for(Header header : headers) {
			headersMap.put( header.getName(), header.getValue() );
		}
		headersMap.put("TPISOAUTH", "True");
		headersMap.put("TPSERVICE", "Twitter");
		headersMap.put("TPAPIKEY", "YOUR_PLIXI_API_KEY");
		
		HttpReturnCode res = new HttpReturnCode(); 
		// Unlike callService this never throws on a bad status. The code is returned either way
		// (0 when the host can't be reached), and callers compare it to 200 themselves.
		try {
			HttpTransport.httpDelete(url, null, headersMap, res);
		} catch (TwitterException e) {
			UCLogger.printStackTrace(e);
		}
		if (res.getReturncode() != 200) {
			UCLogger.e("LockerzService", "ApiDelete <>200:" + res.getResponse());
			return res.getReturncode();
	
		}
		else{
			return res.getReturncode();
		}
	} 
		
		
	/***
	 * Delete a photo
	 * @param id the photo id, from getDetailsFromUrl
	 * @return true if the service answered with status 200
	 */	
	 public static boolean deletePhoto(Header headers[], String id) {
		 // id is appended as it stands, so it must already be usable as a path segment.
		 String url = "https://api.plixi.com/api//tpapi.svc/json/photos/"+id;
		 Log.i("LockerzService" , "Delete photo: "+url);

		int res = sendDelete(headers, url);
		
		if (res==200) return true;
		return false;
	}
	
	
	 /***
	  * Get photo metadata by URL
	  * @param url
	  * @return
	  */
	public static PhotoMetadata getMetadataFromUrl(Header[] headers, String url) throws PlixiException{
		// The target url goes into the query string as given. Characters such as '&' or '#' must
		// already be encoded by the caller.
		String urlRequest = "https://api.plixi.com/api//tpapi.svc/json/metadatafromurl?url="+url;
		String resultString = callService(headers, urlRequest);
		JSONObject jsonObject;

		try {
			// A body that is not a JSON object surfaces as PlixiException, never as JSONException.
			jsonObject = new JSONObject(resultString);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PlixiException(e);
		}
				
		return new PhotoMetadata(jsonObject);
	}

	/***
	 * Get the id of the photo at the given URL
	 */
	public static String getDetailsFromUrl(Header[] headers, String url) throws PlixiException {
		return getMetadataFromUrl(headers, url).id;
	}


}
