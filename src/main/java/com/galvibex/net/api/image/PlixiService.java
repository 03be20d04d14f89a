package com.galvibex.net.api.image;

import android.util.Log;

import com.solronex.helper.AppLog;
import com.solronex.net.HttpRequester;
import com.solronex.net.ResponseInfo;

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
			
		ResponseInfo res = new ResponseInfo();
		String result = HttpRequester.request(url, headersMap, res);
		// Any status other than exactly 200, other 2xx codes included, counts as failure. The
		// response body is carried in the exception message.
		if(res.getStatusCode() != 200 ) {
			AppLog.error("LockerzService", "--------Error--------Response Status line code:"+ res.getStatusLine());
			AppLog.debug("LockerzService", "Response: "+result);

			throw new PlixiException("Service call returned status code"+res.getStatusCode()+"result: "+result);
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
		
		ResponseInfo res = new ResponseInfo(); 
		// Unlike callService this never throws on a bad status. The code is returned either way,
		// and callers compare it to 200 themselves.
		HttpRequester.delete(url, null, headersMap, res);
		if (res.getStatusCode() != 200) {
			AppLog.error("LockerzService", "ApiDelete <>200:" + res.getStatusLine());
			return res.getStatusCode();
	
		}
		else{
			return res.getStatusCode();
		}
	} 
		
		
	/***
	 * Delete a photo
	 * @param pm
	 * @return true if the service answered with status 200
	 */	
	 public static boolean deletePhoto(Header headers[], PhotoMetadata pm) {
		 // pm.id is appended as it stands, so it must already be usable as a path segment. A null
		 // pm throws here.
		 String url = "https://api.plixi.com/api//tpapi.svc/json/photos/"+pm.id;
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


}
