/*
 * Uploads a video from a content URI to vid.ly over HTTPS and reads the media URL back from the
 * XML reply. uploadPhoto follows the same steps as YFrogVideo: check the URI, open a stream, build
 * the form, find the filesystem path through managedQuery, then call doUpload. The header is
 * passed through unchanged, and the method returns null. parseResponse expects a "response" root
 * with a "status" attribute and either an "error" element or a "url" child.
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

public class TwitVidio extends YFrogVideo {
	private final String TAG = "TwitVideoApi";
	/**
	 * A single endpoint serves both auth modes; only the form fields and the header differ.
	 */
	private final String TwitVidioUrl = "https://api.vid.ly/0.1/upload.xml"; 
	public TwitVidio(TwitterAccount account) {
		super(account);
	}

	public String uploadPhoto(TwitterAccount account, String filename,
			Activity galvibexActivity, UberSocialPreferences prefs,
			Handler handler, String caption, Header[] header,
			PhotoProvider.OnPhotoUploadListener listener) throws TwitterException,
			IOException {

		Map<String, String> vars;

		UCLogger.i(TAG, "FileUrl: " + filename);

		if (!filename.startsWith("content:")) {
			throw new TwitterException("RAW Files not support for video");
		}

		ParcelFileDescriptor filedescriptor = getFileDescriptorWithHeroWorkaround(galvibexActivity, filename);

		UCLogger.i(TAG, "Decode URI " + filedescriptor.describeContents());
		
		inputstream = new ParcelFileDescriptor.AutoCloseInputStream(
				filedescriptor);
		
		// OAuth accounts send the signed header instead of a user name and password.
		if (header == null) {
			vars = asMap("username", name, "password", password,
					"source", "twidroyd");
		} else {
			vars = asMap("source", "twidroyd");
		}

		// The caption is added after the branch, so both auth modes carry it; this relies on asMap
		// returning a map that can be changed.
		vars.put("message", caption);
		
		// Looks up the media row to get the video's filesystem path, which becomes the upload's
		// file name.
		Cursor cursor = galvibexActivity.managedQuery(Uri.parse(filename), null, null, null, null);

		// Closing the stream before throwing releases the file descriptor that was opened above.
		if (cursor == null || !cursor.moveToFirst()) {
			inputstream.close();
			throw new TwitterException("Video not found in Media Library");
		}
		
		String file = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)); 
		
		// The header is passed on unchanged, so in OAuth mode doUpload sends it with the request.
		doUpload(TwitVidioUrl, vars, "media", inputstream,
				"video/3gpp", file, header, listener);

		return null;
	}

	/**
	 * A status other than "ok" raises a TwitterException with the "msg" and "code" of the first
	 * "error" element, and the catch below wraps that exception again. Otherwise the last "url"
	 * child of the first "response" element gives the result, or null if there is none.
	 */
	public String parseResponse(String xmlreponse) {
		String mediaurl = null;


		try {
			UCLogger.i(TAG, xmlreponse);
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			dbfactory.setNamespaceAware(true);
			DocumentBuilder domparser = dbfactory.newDocumentBuilder();
			InputSource insrc = new InputSource(new StringReader(xmlreponse));
			Document doc = domparser.parse(insrc);

			NodeList rsp_elem = doc.getElementsByTagName("response");

			if (rsp_elem.item(0).getAttributes().getNamedItem("status")
					.getNodeValue().compareTo("ok") != 0) {

				NodeList elem = doc.getElementsByTagName("error");

				int code = Integer.parseInt(elem.item(0).getAttributes()
						.getNamedItem("code").getNodeValue());

				throw new TwitterException(elem.item(0).getAttributes()
						.getNamedItem("msg").getNodeValue(), code);

			} else {
				NodeList elem = rsp_elem.item(0).getChildNodes();

				for (int i = 0; i < elem.getLength(); i++) {
					Node n = elem.item(i);
					if (n.getNodeName().compareTo("url") == 0) {
						Node ntext = n.getFirstChild();
						mediaurl = ntext.getNodeValue();
					}
				}
				UCLogger.i(TAG, "::parseResponse: "+mediaurl);
			}
		} catch (Exception ex) {
			throw new TwitterException(ex);
		}

		return mediaurl;
	}
	public String getServiceName() {
		return "Vid.ly";
	}
}
