/*
 * Uploads a video from a content URI to Posterous, using the upload and file-descriptor helpers it
 * inherits through YFrogVideo. uploadPhoto opens a stream on the video, picks the form fields and
 * the URL by whether an auth header is given, and hands both to doUpload. It returns null rather
 * than a URL. parseResponseOAUTH pulls the media URL out of the XML reply.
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

public class PosterousVideo extends YFrogVideo {

	/**
	 * Used when no header is passed; the api2 URL below is used when a header is present.
	 */
	protected static String yfrog_POST_URL = "http://posterous.com/api/upload";

	protected static String TWITPIC_UPLOAD_URL_OAUTH = "http://posterous.com/api2/upload.xml";

	static String TAG = "Posterous";

	public PosterousVideo(TwitterAccount account) {
		super(account);
	}

	@Override
	public boolean needXMLSignature() {
		return false;
	}

	public String uploadPhoto(TwitterAccount account, String filename,
			Activity galvibexActivity, UberSocialPreferences prefs,
			Handler handler, String caption, Header[] header,
			PhotoProvider.OnPhotoUploadListener listener) throws TwitterException,
			IOException {

		Map<String, String> vars;
		// Only content: URIs are accepted, so a plain file path is rejected before any stream is
		// opened.
		if (!filename.startsWith("content:")) {
			throw new TwitterException("RAW Files not support for video");
		}

		ParcelFileDescriptor filedescriptor = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		UCLogger.i(TAG, "Decode URI " + filedescriptor.describeContents());
		
		// Assigns the stream field declared in YFrogVideo; closing this stream also closes the
		// file descriptor.
		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(
				filedescriptor);

		// With no header, the account name and password travel as form fields along with the
		// caption; the header branch sends only the source field.
		if (header == null) {
			vars = asMap("username", name, "password", password, "source",
					"galvibex", "message", caption);
		} else {
			vars = asMap("source", "galvibex");
		}

		// The part is always named "video.3gp" with type video/3gpp, whatever the real file.
		doUpload(header == null ? yfrog_POST_URL
				: TWITPIC_UPLOAD_URL_OAUTH, vars, "media", inputstream,
				"video/3gpp", "video.3gp", header, listener);

		return null;
	}

	/**
	 * Returns the text of the first "url" element in the reply. A missing element or empty node
	 * causes an exception, which is wrapped in a TwitterException.
	 */
	public String parseResponseOAUTH(String xmlreponse) {
		String mediaurl;
		try {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			InputSource insrc = new InputSource(new StringReader(xmlreponse));
			Document doc = domparser.parse(insrc);

			mediaurl = doc.getElementsByTagName("url").item(0).getFirstChild()
					.getNodeValue();
			
			UCLogger.i(TAG, "mediaurl: " + mediaurl);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new TwitterException(ex);
		}

		return mediaurl;
	}

	public String getServiceName() {
		return "Posterous";
	}

}
