/*
 * Uploads a video from a content URI to the TweetPhoto API and reads the media URL back from its
 * XML reply. uploadPhoto checks the URI, opens a stream through the inherited descriptor helper,
 * builds the form fields, and calls doUpload on a single URL for both auth modes. It returns null.
 * The stream field declared here hides the one in YFrogVideo, so uploadPhoto assigns this class's
 * copy.
 */
package com.lantator.net.api.video;

import android.app.Activity;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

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
import org.xml.sax.InputSource;

public class TweetPhotoVideo extends YFrogVideo {

	private final String TAG = "TweetPhotoVideo";

	private final String UPLOAD_URL = "http://tweetphotoapi.com/api/upload.aspx";

	/**
	 * Sent in both auth branches as the "api_key" form field.
	 */
	private final String apikey = "YOUR_TWEETPHOTO_API_KEY";

	/**
	 * Hides the field of the same name in YFrogVideo; code in YFrogVideo that reads inputstream
	 * sees its own field, not this one.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;

	int increment;

	public TweetPhotoVideo(TwitterAccount account) {
		super(account);
	}

	public boolean needXMLSignature() {
		return true;
	}

	public String uploadPhoto(TwitterAccount account, String filename,
			Activity galvibexActivity, UberSocialPreferences prefs,
			Handler handler, String caption, Header[] header,
			PhotoProvider.OnPhotoUploadListener listener) throws TwitterException,
			IOException {

		UCLogger.i(TAG, "FileUrl: " + filename);
		
		if (!filename.startsWith("content:")) {
			throw new TwitterException("RAW Files not support for video");
		}

		ParcelFileDescriptor filedescriptor = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		UCLogger.i(TAG, "Decode URI " + filedescriptor.describeContents());
		
		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(
				filedescriptor);
		
		Map<String, String> vars;
		// Without a header the credentials go in the form; with one, the form instead carries
		// "isoauth" set to "true".
		if (header == null) {
			vars = asMap("username", name, "password", password, "message",
					caption, "api_key", apikey);
		} else {
			vars = asMap("message", caption, "api_key", apikey, "isoauth",
					"true");
		}
		
		// The same URL serves both auth modes; only the form fields and the header differ.
		doUpload(UPLOAD_URL, vars, "media", inputstream,
				"video/3gpp", "video.3gp", header, listener);

		return null;
	}

	/**
	 * Returns the text of the first child of the first "MediaUrl" element. Any parse error or
	 * missing node is rethrown as a TwitterException.
	 */
	public String parseResponse(String xmlreponse) {
		String mediaurl;

		try {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			InputSource insrc = new InputSource(new StringReader(xmlreponse));
			Document doc = domparser.parse(insrc);

			mediaurl = doc.getElementsByTagName("MediaUrl").item(0)
					.getChildNodes().item(0).getNodeValue();

		} catch (Exception ex) {
			throw new TwitterException(ex);
		}

		return mediaurl;
	}

	public String getServiceName() {
		return "YFrog Video";
	}
}
