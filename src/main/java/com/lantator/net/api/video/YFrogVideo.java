/*
 * Base for the video uploaders: it builds on the YFrog photo uploader and adds video detection, a
 * default yfrog upload, XML reply parsing and a factory. isVideo either queries a URI's MIME type
 * or checks a URI string's path. uploadPhoto opens a stream on a content URI into the shared
 * inputstream field, builds form fields, resolves the filesystem path, and calls doUpload with a
 * URL chosen by whether an auth header is present. getInstance maps a service name to the matching
 * subclass, and those subclasses override the upload and parse steps.
 */
package com.lantator.net.api.video;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.net.api.image.PhotoProvider;
import com.lantator.net.api.image.YFrog;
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

public class YFrogVideo extends YFrog {

	private final String TAG = "YFrogVideoApi";

	private final String apikey = "YOUR_YFROG_API_KEY";

	/**
	 * Package-private, so subclasses in this package assign it too. It holds the open video stream
	 * from its creation until doUpload consumes it.
	 */
	ParcelFileDescriptor.AutoCloseInputStream inputstream;

	int increment;

	public YFrogVideo(TwitterAccount account) {
		super(account, 0);
	}

	public boolean requireFrontendTask() {
		return true;
	}

	public boolean needXMLSignature() {
		return true;
	}

	/**
	 * Returns true only when the first row's MIME type starts with "video/". For example,
	 * "video/mp4" gives true and "image/jpeg" gives false; a null cursor, no row or no such column
	 * gives false.
	 */
	static public boolean isVideo(Activity activity, Uri uri) {
		String[] filePathColumn = { MediaStore.MediaColumns.MIME_TYPE };

		// Get the cursor
		Cursor cursor = activity.getContentResolver().query(uri,
				filePathColumn, null, null, null);

		if (cursor == null) {
			return false;
		}

		boolean hasRow = cursor.moveToFirst();
		int idx = cursor.getColumnIndex(filePathColumn[0]);
		String mimeType = null;
		if (hasRow && idx >= 0) {
			mimeType = cursor.getString(idx);
		}

		// The cursor is closed before returning on every path that opened one.
		cursor.close();

		return (mimeType != null && mimeType.startsWith("video/"));
	}

	static public boolean isVideo(String photoFilename) {
		return photoFilename.contains("/video/media");
	}

	public String uploadPhoto(TwitterAccount account, String filename,
			Activity galvibexActivity, UberSocialPreferences prefs,
			Handler handler, String caption, Header[] header,
			PhotoProvider.OnPhotoUploadListener listener) throws TwitterException,
			IOException {

		Map<String, String> vars;

		UCLogger.i(TAG, "FileUrl: " + filename);

		// Only content: URIs are accepted, because the media row lookup below needs one.
		if (!filename.startsWith("content:")) {
			throw new TwitterException("RAW Files not support for video");
		}

		ParcelFileDescriptor filedescriptor = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		UCLogger.i(TAG, "Decode URI " + filedescriptor.describeContents());
		
		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(
				filedescriptor);

		// Without a header the account name and password go in the form; both branches send the
		// source, key and caption.
		if (header == null) {
			vars = asMap("username", name, "password", password, "source",
					"galvibex", "key", apikey, "message", caption);
		} else {
			vars = asMap("source", "galvibex", "key", apikey, "message",
					caption);
		}

		Cursor cursor = galvibexActivity.managedQuery(Uri.parse(filename), null, null, null, null);

		// Closing the stream before throwing releases the descriptor when the URI has no media
		// row.
		if (cursor == null || !cursor.moveToFirst()) {
			inputstream.close();
			throw new TwitterException("Video not found in Media Library");
		}
		
		String file = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)); 
		
		// A null header selects the plain upload endpoint and a header selects the xauth endpoint;
		// the filesystem path becomes the file name.
		doUpload(
				header == null ? "https://yfrog.com/api/upload"
						: "https://yfrog.com/api/xauth_upload", vars, "media",
				inputstream, "video/3gpp", file, header, listener);

		return null;
	}

	/**
	 * When "stat" on the first "rsp" element is not "ok", the first "err" element's "msg" and
	 * "code" go into a TwitterException, which the catch below wraps again.
	 */
	public String parseResponse(String response) {
		String mediaurl = null;
		try {

			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			InputSource insrc = new InputSource(new StringReader(response));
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

				// The last "mediaurl" child of "rsp" wins; the result stays null if there is none.
				for (int i = 0; i < elem.getLength(); i++) {
					Node n = elem.item(i);
					if (n.getNodeName().compareTo("mediaurl") == 0) {
						Node ntext = n.getFirstChild();
						mediaurl = ntext.getNodeValue();
					}
				}
				UCLogger.i(TAG, "::parseResponse: " + mediaurl);
			}
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}
		return mediaurl;
	}

	/**
	 * Matches names exactly and case-sensitively: "posterous" gives PosterousVideo, and any
	 * unmatched name, such as "Posterous", falls back to a plain YFrogVideo. A null name throws.
	 */
	public static YFrogVideo getInstance(TwitterAccount account,
			String servicename) {
		return servicename.equals("twitvidio") ? new TwitVidio(account)
				: servicename.equals("twitvidcom") ? new TwitVidcom(account)
						: servicename.equals("posterous") ? new PosterousVideo(
								account) : servicename.equals("tweetphoto") ? new TweetPhotoVideo(
								account)
								: new YFrogVideo(account);
	}

	public String getServiceName() {
		return "YFrog Video";
	}
}
