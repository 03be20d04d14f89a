/*
 * Uploads a picture to Flickr and turns the reply into a flic.kr short link. upload scales the
 * image through the inherited loadBitmap and saveToTempFile, signs the api_key, auth_token and
 * format fields with createApiSignature, and streams a multipart POST that reports percent
 * progress to the listener. parseMediaUrl reads the XML reply and either raises the service's
 * error code and message or Base58-encodes the returned photo id. The fileSize field is shared
 * with the progress callback, which divides by it. getPhotoSizeUrl separately looks up the image
 * URLs of an existing photo.
 */
package com.galvibex.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.galvibex.UberSocialApplication;
import com.galvibex.helper.AppPreferences;
import com.galvibex.model.twitter.TwitterAccount;
import com.solronex.helper.LogHelper;
import com.solronex.net.HttpRequestBuilder;
import com.solronex.net.HttpTransport;
import com.solronex.net.MultipartBody;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Base58Codec extends SampleSizeCalculator {

	private String apiSecret = "";
	private String apiKey = "";
	/**
	 * Starts at 1 rather than 0. upload replaces it with the temp file's length before the body is
	 * written, and the progress callback divides by it.
	 */
	long fileSize = 1;

	public  Base58Codec(TwitterAccount account, int kind, String apiSecret, String apiKey){
		super(account,kind);
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	/**
	 * Orders keys by their lower-cased form, so "Format" and "format" compare equal and a TreeMap
	 * using this comparator holds a single entry for both.
	 */
	public static class CaseInsensitiveComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return this.compareIgnoreCase((String) o1, (String) o2);
		}

		public int compareIgnoreCase(String first, String second){
			return first.toLowerCase().compareTo(second.toLowerCase());
		}
	}


	public static class Base58Encoder {

		protected static String ALPHABET = "123456789" + "abcdefghijkm" +  "nopqrstuvwxyz" + "ABCDEFGHJKLMNPQRSTUVWXYZ";
		protected static char[] ALPHABET_CHARS = ALPHABET.toCharArray();
		protected static int ALPHABET_LENGTH = ALPHABET_CHARS.length;

		/**
		 * Repeatedly divides by 58 and prepends the remainder's character, so 58 becomes "21":
		 * remainder 0 gives '1', then quotient 1 gives '2'. Zero or a negative number yields the
		 * empty string, because it passes neither test.
		 */
		public static String encode(long num) {
			String encoded = "";
			while (num >= ALPHABET_LENGTH) {
				long div = num / ALPHABET_LENGTH;
				int mod = (int)(num - (ALPHABET_LENGTH * div));
				encoded = ALPHABET_CHARS[mod] + encoded;
				num = div;
			}
			if (num > 0) {
				encoded = ALPHABET_CHARS[(int)num] + encoded;
			}
			return encoded;
		}

		/**
		 * Reads characters from the right, adding each one's alphabet index times a place value
		 * that grows by 58 at each step. "21" gives 0*1 + 1*58 = 58, and the empty string gives 0.
		 */
		public static long decode(String encoded) {
			long decoded = 0;
			long multi = 1;
			while (encoded.length() > 0) {
				String digit = encoded.substring(encoded.length() - 1);
				decoded += multi * ALPHABET.lastIndexOf(digit);
				multi = multi * ALPHABET_LENGTH;
				encoded = encoded.substring(0, encoded.length() - 1);
			}
			return decoded;
		}

	}

	/**
	 * Fetches the size list for a photo id and returns the source URL of the first entry labelled
	 * "Original" when safe is true, or "Large Square" when it is false, comparing labels
	 * case-insensitively. A reply with no matching label ends in JSONException, and so does a
	 * missing sizes or size key.
	 */
	public static String getPhotoSizeUrl(String resourceData, boolean safe) throws JSONException,NullPointerException{
		String sizesUrl = "https://api.flickr.com/services/rest/?method=flickr.photos.getSizes&api_key=YOUR_FLICKR_API_KEY&format=json&nojsoncallback=1&photo_id="+ resourceData;
		String sizesResponse = HttpTransport.get(sizesUrl, null, null);
		JSONObject sizesObject = new JSONObject(sizesResponse);

		for(int i = 0; i < sizesObject.getJSONObject("sizes").getJSONArray("size").length(); i++) {
			JSONObject thisJsonObject = sizesObject.getJSONObject("sizes").getJSONArray("size").getJSONObject(i);
			if (!safe && thisJsonObject.getString("label").equalsIgnoreCase("Large Square")) {
				return thisJsonObject.getString("source");
			} else if(safe && thisJsonObject.getString("label").equalsIgnoreCase("Original")){
				return thisJsonObject.getString("source");
			}
		}
		throw new org.json.JSONException("No sizes dat aavailable for this resource ID");
	}

	/**
	 * Builds secret + key1 + value1 + key2 + value2 and so on, in the map's iteration order, so
	 * the signature depends on the map's comparator. It returns the MD5 of that string as 32
	 * lower-case hex digits; %032x keeps the leading zeros that the BigInteger would drop.
	 */
	public static String createApiSignature(TreeMap<String, String> params, String apiSecret) {
		StringBuilder toSign = new StringBuilder();
		toSign.append(apiSecret);

		if (params == null) {
			return toSign.toString();
		}

		for (String key: params.keySet()) {
			toSign.append(key);
			toSign.append(params.get(key));
		}

		try {
			MessageDigest digest = null;
			digest = MessageDigest.getInstance("MD5");
			digest.update(toSign.toString().getBytes(), 0, toSign.toString().length());
			BigInteger signed = new BigInteger(1, digest.digest());
			return String.format("%032x", signed);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return toSign.toString();
	}

	@Override
	public String upload(final TwitterAccount account, String pictureUri, Activity activity, AppPreferences appPreferences,
						 Handler handler, String pictureMessage, Map<String, String> headers, final UploadListener listener)
			throws TwitterException, IOException, IllegalStateException {

		if (listener != null) {
			listener.onProgress(0);
		}

		HttpRequestBuilder builder = new HttpRequestBuilder("https://up.flickr.com/services/upload/");
		MultipartBody body = null;
		HttpURLConnection connection = null;
		HttpTransport.ResponseStatus status = null;

		// Sorted case-insensitively, so the signature covers api_key, auth_token and format in
		// that order. api_sig is added after signing and so is not part of its own input.
		TreeMap<String, String> imageParams = new TreeMap(new Base58Codec.CaseInsensitiveComparator());
		imageParams.put("api_key", apiKey);
		imageParams.put("auth_token", UberSocialApplication.from(activity).getPrefs().getFlickrKey());
		imageParams.put("format", "json");
		imageParams.put("api_sig", Base58Codec.createApiSignature(imageParams, apiSecret));


		builder.addHeaders(headers);
		builder.setRequestMethod("POST");
		builder.setChunkSize(2048);

		// The connection is opened before the image is prepared. The finally block below
		// disconnects it on every later path, including a failed bitmap load.
		connection =  builder.openConnection2();
		connection.setDoOutput(true);
		connection.setDoInput(true);

		File cacheFile = null;
		try {
		// A null bitmap and an out-of-memory error while decoding both surface as
		// TwitterException.
		try{
			Bitmap bitmap = loadBitmap(activity, pictureUri, kind);

			LogHelper.logDebug("PhotoProvider", "compressing image...");
			if(bitmap == null) {
				throw new TwitterException("Image preprocessing failed.");
			}
			cacheFile = saveToTempFile(activity, bitmap);
			// The bitmap is released as soon as its JPEG is written, since only the temp file is
			// sent.
			bitmap.recycle();
		}catch(OutOfMemoryError e){
			LogHelper.logErrorWithThrowable("PhotoProvider", "", e);
			throw new TwitterException(e.getMessage());
		}

		fileSize = cacheFile.length();
		ProgressListener progressListener = new ProgressListener() {
			@Override
			public void onBytesWritten(long bytePosition) {
				if (listener != null) {
					// Example: 512 bytes written of a 2048-byte file reports 25. The float cast
					// avoids integer division, which would report 0 until the end.
					int percent = (int) (((float) bytePosition / fileSize) * 100f);
					listener.onProgress(percent);
				}
			}
		};

		body = new MultipartBody(connection, progressListener);

		body.begin();
		body.addFile(cacheFile, "photo", "image/jpeg");

		// Fields go out in the map's sorted order, which now includes api_sig: api_key, api_sig,
		// auth_token, format.
		for (String param : imageParams.keySet()) {

			body.addField(imageParams.get(param), param);
		}

		body.finish();


		status = new HttpTransport.ResponseStatus();
		status.setResponseCode(connection.getResponseCode());
		status.setResponseMessage(connection.getResponseMessage());
		// getInputStream throws IOException for an HTTP error status. Otherwise parseMediaUrl
		// judges success from the reply body.
		String response = readString(connection.getInputStream());
		String mediaUrl = parseMediaUrl(response);
		if (listener != null) {
			listener.onProgress(100);
			listener.onSuccess("");
		}
		return mediaUrl;
		} finally {
		// Deletes the temp JPEG and closes the connection whether the upload succeeded or threw.
		if (cacheFile != null)
			cacheFile.delete();
		connection.disconnect();
		}
	}

	@Override
	public String upload(TwitterAccount account, String imageFile, Activity activity, AppPreferences appPreferences,
						 Handler handler, String pictureMessage, Map<String, String> headers, UploadListener listener, boolean fetchLocation, double latitude, double longitude, String garbage, long timestamp)
			throws TwitterException, IOException, IllegalStateException {
		// The location, timestamp and extra string arguments are ignored, so this upload is the
		// same as the shorter overload.
		return upload(account, imageFile, activity, appPreferences, handler, pictureMessage, headers, listener);
	}

	@Override
	public String parseMediaUrl(String response) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				// With DOCTYPE declarations rejected, a reply containing one fails to parse and
				// ends as TwitterException. A parser that lacks this feature skips the setting and
				// parses as usual.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(response)));
			NodeList nl = doc.getElementsByTagName("rsp");

			// The reply counts as a success when the rsp element's stat or status attribute is
			// exactly "ok". Otherwise the err element's code and msg become the exception. A
			// missing rsp or err element raises NullPointerException, which the catch below also
			// wraps.
			if ((nl.item(0).getAttributes().getNamedItem("stat") == null || nl.item(0).getAttributes().getNamedItem("stat").getNodeValue().compareTo("ok") != 0)  && (nl.item(0).getAttributes().getNamedItem("status") == null || nl.item(0).getAttributes().getNamedItem("status").getNodeValue().compareTo("ok") != 0) ) {
				NodeList nl2 = doc.getElementsByTagName("err");
				int errorCode = Integer.parseInt(nl2.item(0).getAttributes().getNamedItem("code").getNodeValue());
				String errorMessage = nl2.item(0).getAttributes().getNamedItem("msg").getNodeValue();
				throw new TwitterException(errorMessage, errorCode);
			} else {
				// If several photoid children appear, the last one wins. With none, photo_id stays
				// null, Long.parseLong fails, and the catch turns that into TwitterException.
				NodeList nl2 = nl.item(0).getChildNodes();
				String photo_id = null;
				for(int i = 0; i < nl2.getLength(); i++)
				{
					if (nl2.item(i).getNodeName().compareTo("photoid") == 0)
						photo_id = nl2.item(i).getFirstChild().getNodeValue();
				}
				LogHelper.logInfo("PhotoProvider", "::parseResponse: " + photo_id);
				String id = Base58Encoder.encode(Long.parseLong(photo_id));
				return "https://flic.kr/p/" + id;
			}

		}catch(Exception e) {
			// Every failure, including the TwitterException thrown above, is wrapped in a new
			// TwitterException. When the reply mentions "Invalid auth token", the stored Flickr
			// key is blanked first.
			if(response != null && response.contains("Invalid auth token")) {
				// invalid auth token: clear the stored Flickr key
				UberSocialApplication.getInstance().getPrefs().setFlickrKey("");
			}
			throw new TwitterException(e);
		}
	}

}
