/*
 * Builds OAuth 1.0 HMAC-SHA1 Authorization headers, with subclasses supplying the consumer key and
 * secret. generateAuthorizationHeader collects the oauth_* parameters and merges them with the
 * request parameters and any query string parameters. It then sorts and percent-encodes them into
 * a signature base string, signs that with generateSignature, and appends the signature to the
 * header. The signing key is cached on the OauthClient once it is derived. Static helpers parse
 * form-encoded token responses and query strings into parameter lists, and a reversible
 * XOR-plus-Base64 transform is offered for strings.
 */
package com.lantator.net.oauth;

import android.net.Uri;

import com.lantator.helper.util.Base64;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.net.HttpParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OAuthKeys {
	private static final String TAG = "OAuthHelper";

    public static final String REQUEST_SECRET = "request_secret";
	public static final String REQUEST_TOKEN = "request_token";
    public static final String USER_TOKEN = "user_token";
	public static final String USER_SECRET = "user_secret";

	public static final String TWITTER_REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	public static final String TWITTER_AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	public static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";

	private static final String HMAC_SHA1 = "HmacSHA1";
	
	public static final Uri CALLBACK_URI = Uri.parse("echofon-app://twitt");
	
	/**
	 * One shared instance is added to every header's parameter list; nothing here mutates it.
	 */
	private static final HttpParameter OAUTH_SIGNATURE_METHOD = new HttpParameter("oauth_signature_method", "HMAC-SHA1");
	
	/**
	 * Shared by all instances and threads; java.util.Random instances may be used concurrently.
	 */
	private static Random RAND = new Random();

    public abstract String getConsumerKey();

    public abstract String getConsumerSecret();

    /**
     * Generates an OAuth Authorization header.
     *
     * @param method the HTTP method
     * @param url the request URL, possibly with query parameters
     * @param params the request parameters
     * @param timestamp the OAuth timestamp
     * @param oauth the client holding the user token and secret, may be null
     * @return the header value, starting with "OAuth "
     */
	public String generateAuthorizationHeader(String method, String url, HttpParameter[] params, long timestamp, OauthClient oauth) {
		
		// A null array is treated as empty so that the length and containsFile checks below work.
		if (null == params) {
			params = new HttpParameter[0];
		}
		// The nonce is the timestamp plus a random int, so it can be below the timestamp (1000
		// plus -5 gives 995); it is then passed through SimpleMD5.MD5.
		long nonce = timestamp + RAND.nextInt();
		List<HttpParameter> oauthHeaderParams = new ArrayList<HttpParameter>(5);
		oauthHeaderParams.add(new HttpParameter("oauth_consumer_key", this.getConsumerKey()));
		oauthHeaderParams.add(OAUTH_SIGNATURE_METHOD);
		oauthHeaderParams.add(new HttpParameter("oauth_timestamp", timestamp));
		oauthHeaderParams.add(new HttpParameter("oauth_nonce", SimpleMD5.MD5(Long.toString(nonce))));
		oauthHeaderParams.add(new HttpParameter("oauth_version", "1.0"));
		
		// oauth_token is added only when the client has a token; otherwise the header carries just
		// the five base parameters.
		if(oauth != null){			
			if(oauth.getOAUTHToken() != null) oauthHeaderParams.add(new HttpParameter("oauth_token", oauth.getOAUTHToken()));
		}
		
		// A separate list is used because request parameters must be signed but must not appear in
		// the header itself.
		List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>(oauthHeaderParams.size() + params.length);
		signatureBaseParams.addAll(oauthHeaderParams);
		/* Add all parameters-except multi-part parameters- to the list of signature base parameters */
		if (!HttpParameter.containsFile(params)) {
			// If any parameter is a file, none of the body parameters are signed; only the oauth
			// and query parameters are.
			signatureBaseParams.addAll(toParamList(params));
		}
		// Query parameters are decoded and signed even though they stay in the URL.
		parseGetParameters(url, signatureBaseParams);
		StringBuffer base = new StringBuffer(method).append("&")
				.append(encode4OAuth(constructRequestURL(url))).append("&");
		base.append(encode4OAuth(normalizeRequestParameters(signatureBaseParams)));

		String oauthBaseString = base.toString();
		String signature = generateSignature(oauthBaseString, oauth);

		// The signature is added only after signing, so it is never part of what it signs.
		oauthHeaderParams.add(new HttpParameter("oauth_signature", signature));
		return "OAuth " + encodeParameters(oauthHeaderParams, ",", true);
	}
	
	/**
	 * The key is encode(consumerSecret) + "&" + encode(tokenSecret), with an empty token part when
	 * there is no client or no token secret.
	 */
	private String generateSignature(String data, OauthClient oauth) {
		byte[] byteHMAC = null;
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			SecretKeySpec spec;

			if(oauth == null || oauth.getOAUTHSecret() == null){
				//generate oauth consumer key
				String oauthSignature = encode4OAuth(this.getConsumerSecret()) + "&";
				//create a spec out of it
				spec = new SecretKeySpec(oauthSignature.getBytes(), HMAC_SHA1);
			} else {

                // A spec cached on the client by an earlier call is reused, which skips building
                // the key string again.
                spec = oauth.getSecretKeySpec();

                //try to recycle the secret key so that signing is easier
                if(spec == null){
                    String oauthSignature = encode4OAuth(this.getConsumerSecret()) 
                            + "&" + encode4OAuth(oauth.getOAUTHSecret());
                    //create a spec out of it
                    spec = new SecretKeySpec(oauthSignature.getBytes(), HMAC_SHA1);
                    oauth.setSecretKeySpec(spec);
                }
			}
			mac.init(spec);
			byteHMAC = mac.doFinal(data.getBytes());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException ignore) {

		}
		// Base64 of the 20-byte HMAC-SHA1 digest.
		String signature = Base64.encode(byteHMAC);
		return signature;
	}
	
	private static String constructRequestURL(String url) {
		int index = url.indexOf("?");
		if (-1 != index) {
			url = url.substring(0, index);
		}
		index = url.indexOf("/", 8);
		String baseURL = url.substring(0, index).toLowerCase();
		int port = baseURL.indexOf(":", 8);
		if (-1 != port) {
			if (baseURL.startsWith("http://") && baseURL.endsWith(":80")) {
				baseURL = baseURL.substring(0, port);
			} else if (baseURL.startsWith("https://") && baseURL.endsWith(":443")) {
				baseURL = baseURL.substring(0, port);
			}
		}
		baseURL += url.substring(index);
		return baseURL;
	}
	
	private static List<HttpParameter> toParamList(HttpParameter[] params) {
		List<HttpParameter> paramList = new ArrayList<HttpParameter>(params.length);
		paramList.addAll(Arrays.asList(params));
		return paramList;
	}
	
	private static String normalizeRequestParameters(HttpParameter[] params) {
		return normalizeRequestParameters(toParamList(params));
	}
	
	/**
	 * Sorts the caller's list in place using HttpParameter's natural ordering.
	 */
	private static String normalizeRequestParameters(List<HttpParameter> params) {
		Collections.sort(params);
		return encodeParameters(params);
	}
	
	private static String normalizeAuthorizationHeaders(List<HttpParameter> params) {
		Collections.sort(params);
		return encodeParameters(params);
	}
	
	public static String encodeParameters(List<HttpParameter> httpParams) {
		return encodeParameters(httpParams, "&", false);
	}
	
	/**
	 * File parameters are skipped. With quot, [(a,1),(b,2)] and "," give a="1",b="2", and the
	 * closing quote of each value is written before the next splitter. Without quot the result is
	 * a=1&b=2.
	 */
	private static String encodeParameters(List<HttpParameter> httpParams, String splitter, boolean quot) {
		StringBuffer buf = new StringBuffer();
		for (HttpParameter param : httpParams) {
			if (!param.isFile()) {
				if (0 != buf.length()) {
					if (quot) {
						buf.append("\"");
					}
					buf.append(splitter);
				}
				buf.append(encode4OAuth(param.getName())).append("=");
				if (quot) {
					buf.append("\"");
				}
				buf.append(encode4OAuth(param.getValue()));
			}
		}
		if (buf.length() != 0) {
			if (quot) {
				buf.append("\"");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Turns URLEncoder output into OAuth percent-encoding: "a b*~" becomes "a+b*%7E" from
	 * URLEncoder, then a%20b%2A~ here.
	 */
	private static String encode4OAuth(String str) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		}
		StringBuffer buf = new StringBuffer(encoded.length());
		for (int i = 0; i < encoded.length(); i++) {
			char focus = encoded.charAt(i);
			if (focus == '*') {
				buf.append("%2A");
			} else if (focus == '+') {
				buf.append("%20");
			} else if (focus == '%' && (i + 1) < encoded.length() && encoded.charAt(i + 1) == '7'
					&& encoded.charAt(i + 2) == 'E') {
				buf.append('~');
				i += 2;
			} else {
				buf.append(focus);
			}
		}
		return buf.toString();
	}
	
	/**
	 * "oauth_token=abc&flag" adds (oauth_token, abc) and (flag, ""). Any piece that does not split
	 * into exactly two parts keeps only its first part, so "k=a=b" gives (k, "").
	 */
	public static void decodeTokenParameters(String str, List<HttpParameter> params) {
		String[] keyValues = str.split("&");
		try {
			for (String keyValue : keyValues) {
				String[] keyValueStr = keyValue.split("=");
				if(keyValueStr.length == 2){
					params.add(new HttpParameter(URLDecoder.decode(keyValueStr[0], "UTF-8"), URLDecoder.decode(
									keyValueStr[1], "UTF-8")));
				} else {
					// some responses do not have a value
					params.add(new HttpParameter(URLDecoder.decode(keyValueStr[0], "UTF-8"),""));
				}
			}
		} catch (java.io.UnsupportedEncodingException ueex) {
		}
	}
	
	/**
	 * Only the text after the first '?' is parsed, with the same splitting rules as
	 * decodeTokenParameters. Without a '?' the list is left unchanged.
	 */
	public static void parseGetParameters(String url, List<HttpParameter> params) {
		int index = url.indexOf("?");
		if (-1 != index) {
			String[] keyValues = url.substring(index + 1).split("&");
			try {
				for (String keyValue : keyValues) {
					String[] keyValueStr = keyValue.split("=");
					if(keyValueStr.length == 2){
						params.add(new HttpParameter(URLDecoder.decode(keyValueStr[0], "UTF-8"), URLDecoder.decode(
										keyValueStr[1], "UTF-8")));
					} else {
						params.add(new HttpParameter(URLDecoder.decode(keyValueStr[0], "UTF-8"), ""));
					}
				}
			} catch (java.io.UnsupportedEncodingException ueex) {
			}
		}
	}

    /**
     * XORs the text with the key and Base64-encodes the result.
     */
	public static String encryptString(String text, String keyString){
		
		// A null text or key returns null, and so does any exception raised inside the try block.
		if(text != null && keyString != null){
			try{
				char[] keys = keyString.toCharArray();
				char[] plainText = text.toCharArray();
				
			     int plainTextLength = plainText.length;
			     int keyLength = keys.length;
			     char[] encryptedText = new char[plainText.length];
			     	     
			     for (int i = 0; i < plainTextLength; i++) {
			    	 // The key repeats cyclically, so with a 3-char key index 4 uses keys[1]. An
			    	 // empty key with non-empty text makes i % 0 throw ArithmeticException, which
			    	 // yields null.
			    	 encryptedText[i] = (char) (plainText[i] ^ keys[i % keyLength]);
			     }
			     
			     String st = new String(encryptedText);
			     // The XORed chars are converted to bytes with the platform default charset before
			     // Base64 encoding.
			     st = new String(Base64.encode(st.getBytes()));
			     
			     return st;
			    
				
			} catch(Exception e){
				return null;
			}
		}
		return null;
		
	}
	
	/**
	 * Base64-decodes the text and XORs it with the key.
	 */
	public static String decryptString(String text, String keyString){
		
		if(text != null && keyString != null){
			try{
				char[] keys = keyString.toCharArray();
		
				// Reverses encryptString: Base64-decode first, then apply the same XOR, since XOR
				// with the same key undoes itself.
				String decodestr = new String(Base64.decode(text));
				char[] plainText = decodestr.toCharArray();
				
				int plainTextLength = plainText.length;
			    int keyLength = keys.length;
			    char[] encryptedText = new char[plainText.length];
			     	     
			    for (int i = 0; i < plainTextLength; i++) {
			    	encryptedText[i] = (char) (plainText[i] ^ keys[i % keyLength]);
			    }
			     
			    String st = new String(encryptedText);
			    
			    return st;
			    
			} catch(Exception e){
				return null;
			}
		}
		return null;
		
	}

}
