/*
 * Uploads a video from a content URI to twitvid and reads the media URL from its XML reply.
 * uploadPhoto builds the form fields first. If GPS is enabled in prefs, it adds coordinates taken
 * from the media row or from the last known location. It then looks up the video's filesystem path
 * to use as the uploaded file name. In OAuth mode the two header values are copied into form
 * fields and the header itself is dropped, so doUpload sends no auth header. parseResponse checks
 * the reply's status before extracting the URL.
 */
package com.lantator.net.api.video;

import android.app.Activity;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.image.PhotoProvider;
import com.lantator.net.api.twitter.TwitterException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TwitVidcom extends YFrogVideo {
	
	private static final String TAG = "TwitVidcom";
	
	private String TWIDVIDCOM_POST_URL = "http://im.twitvid.com/api/upload";


	public static final String TWIDVIDCOM_SCHEME = "telly://open-video";

	public TwitVidcom(TwitterAccount account){
		super(account);
	}

	public boolean needXMLSignature(){
		return false;
	}

	public String uploadPhoto(TwitterAccount account, String filename,
			Activity galvibexActivity, UberSocialPreferences prefs,
			Handler handler, String caption, Header[] header,
			PhotoProvider.OnPhotoUploadListener listener) throws TwitterException,
			IOException {

		Map<String, String> vars;
		
		if (!filename.startsWith("content:")) {
			throw new TwitterException("RAW Files not support for video");
		}

		ParcelFileDescriptor filedescriptor = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);
		
		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(filedescriptor);

		if (header == null) {
			vars = asMap("message", caption.length() == 0 ? filename : caption,
					"username", name, "password", password, "source",
					"twidroyd");
		} else {
			// Expects at least two headers: the first value becomes x_auth_service_provider and
			// the second x_verify_credentials_authorization.
			vars = asMap("message", caption.length() == 0 ? filename : caption,
					"source", "twidroyd", "x_auth_service_provider", header[0]
							.getValue(), "x_verify_credentials_authorization",
					header[1].getValue());
			// Setting header to null makes the doUpload call below send no auth header, so the
			// credentials travel only in the form.
			header = null;
		}
		// Coordinates are added only when GPS is enabled in the preferences.
		if(prefs.isEnableGPS()){
			Uri uri = Uri.parse(filename);
			Cursor cursor = galvibexActivity.getContentResolver().query(uri, null, null, null, null);
			if (cursor.getCount() > 0){
				UCLogger.i(TAG, "Image found in Media Library - using media library data ");
				cursor.moveToFirst();
				// Reads latitude and longitude from the first row of the media record; a column
				// with no stored value gives null, and null is put into the form.
				String latitude = cursor.getString(cursor.getColumnIndex(Images.Media.LATITUDE));
				String longitude = cursor.getString(cursor.getColumnIndex(Images.Media.LONGITUDE));
				vars.put("geo_latitude", latitude);
				vars.put("geo_longitude", longitude);
			}
			else {
				UCLogger.i(TAG, "Image NOT found in Media Library - using current location ");
				// If there is no best provider or no last known location, the exception is
				// swallowed, so the upload continues without geo fields.
				try{
					LocationManager lm = (LocationManager)galvibexActivity.getSystemService(galvibexActivity.LOCATION_SERVICE);
					Location currentLocation;
					Criteria criteria = new Criteria(); 
					String provider = lm.getBestProvider(criteria, true); 
					currentLocation = lm.getLastKnownLocation(provider);
					vars.put("geo_latitude", new Double(currentLocation.getLatitude()).toString());
					vars.put("geo_longitude",new Double(currentLocation.getLongitude()).toString());					
				}
				catch(Exception e){
				}
			}
			// This cursor comes from getContentResolver().query, not managedQuery, so it has to be
			// closed here.
			if(cursor!=null)cursor.close();
		}
		
		
		Uri uri=Uri.parse(filename); 
		// A second lookup, with managedQuery this time, so the activity owns this cursor's
		// lifecycle.
		Cursor cursor = galvibexActivity.managedQuery(uri, null, null, null, null); 
		// The stream is closed before throwing, so the descriptor is released when the media row
		// is missing.
		if (cursor == null || !cursor.moveToFirst()) {
			inputstream.close();
			throw new TwitterException("Video not found in Media Library");
		}
		//Get the path in filesystem. 
		String file = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)); 
		
		// The video's filesystem path is used as the upload's file name.
		doUpload(TWIDVIDCOM_POST_URL, vars, "media", inputstream,
				"video/3gpp", file, header, listener);

		return null;
	}

	/**
	 * When the "stat" attribute of the first "rsp" element is not "ok", the message and numeric
	 * code of the first "err" element go into a TwitterException. That exception is caught below
	 * and wrapped again.
	 */
	public String parseResponse(String xmlreponse) {
		String mediaurl = null;


		try {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			InputSource insrc = new InputSource(new StringReader(xmlreponse));
			Document doc = domparser.parse(insrc);

			NodeList rsp_elem = doc.getElementsByTagName("rsp");

			if (rsp_elem.item(0).getAttributes().getNamedItem("stat")
					.getNodeValue().compareTo("ok") != 0) {

				NodeList elem = doc.getElementsByTagName("err");

				int code = Integer.parseInt(elem.item(0).getAttributes()
						.getNamedItem("code").getNodeValue());

				throw new TwitterException(elem.item(0).getAttributes()
						.getNamedItem("msg").getNodeValue(), code);

			} else {
				NodeList elem = rsp_elem.item(0).getChildNodes();

				// Scans the direct children of "rsp"; the last "media_url" element wins, and the
				// result stays null if there is none.
				for (int i = 0; i < elem.getLength(); i++) {
					Node n = elem.item(i);
					if (n.getNodeName().compareTo("media_url") == 0) {
						Node ntext = n.getFirstChild();
						mediaurl = ntext.getNodeValue();
					}
				}
			}
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}

		return mediaurl;
	}

	public String getServiceName() {
		return "TwidVidcom";
	}
	
	/**
	 * @return service domain name
	 */
	public String getServiceDomainName(){
		// Returns only the bare domain, with no scheme or path.
		return "twitvid.com";
	}
}
