/*
 * Turns links found in posts into preview data: a thumbnail URL, a full-size URL, optional
 * alternates on a second host and an id. buildPreview tests the link against known hosts in a
 * fixed order, the first match fixing the URL pattern, and returns EMPTY unless both a thumbnail
 * and a full-size URL result. isVideoUrl builds on buildPreview, and Flickr links take their id
 * from getFlickrId.
 */
package com.galvibex.helper;

import android.net.Uri;

import com.galvibex.activity.SendTweet;
import com.galvibex.net.api.flickr.Base58Codec;

import java.io.File;

public class MediaUtils {

	/**
	 * Shared sentinel that callers test by reference; its alternate URLs stay null.
	 */
	public static final MediaPreview EMPTY = new MediaPreview("", "", "");

	/**
	 * Plain substring tests on the whole string, so the input must be non-null.
	 */
	public static boolean isYoutubeUrl(String postUrlString) {
		return postUrlString.contains("youtube.com/watch") || postUrlString.contains("youtu.be/") || postUrlString.contains("y2u.be/");
	}

	/**
	 * checks if the url is a video
	 */
	public static boolean isVideoUrl(String postUrlString) {
		if (isYoutubeUrl(postUrlString))
			return true;

		MediaPreview mediaPreview = buildPreview(postUrlString, 999);
		// A yfrog thumbnail with an id longer than 12 characters counts as video. Because && binds
		// tighter than ||, the twitvid.com test stands apart from the EMPTY check; it does not
		// throw for EMPTY, whose thumbnail is an empty string.
		boolean isVideo = mediaPreview != EMPTY && /* yfrog vids */(mediaPreview.getThumbUrl().contains("http://yfrog.com/") && mediaPreview.getId().length() > 12) /* twitvids */
				|| mediaPreview.getThumbUrl().contains("twitvid.com");
		return isVideo;
	}

	public static void deleteCachedFiles(SendTweet.MediaModel model) {
		// Directory and file name are joined with no separator added, so the directory must end
		// with one.
		String fullName = model.getDirectory() + model.getFileName();
		// check and delete as there could be both file types
		String fileJpg = fullName + "_f.jpg";
		File f1jpg = new File(fileJpg);
		if (f1jpg.exists()) {
			f1jpg.delete();
		}

		String filePng = fullName + "_f.png";

		File f1png = new File(filePng);
		if (f1png.exists()) {
			f1png.delete();
		}
	}

	/**
	 * Null input, a non-positive maxWidth or a link without a last path segment give EMPTY;
	 * maxWidth plays no other part.
	 */
	public static MediaPreview buildPreview(String postUrlString, int maxWidth) {
		String path;

		if (postUrlString == null) {
			return EMPTY;
		}

		if (maxWidth <= 0)
			return EMPTY;

		Uri postUri = Uri.parse(postUrlString);
		path = postUri.getLastPathSegment();

		if (path == null || path.length() == 0)
			return EMPTY;

		String videoId = path;
		String thumb = null;
		String pictureUrl = null;
		String altThumb = null;
		String altPicture = null;

		// thumb and fullSize Url's for MyPict.me

		if (postUrlString.contains("http://mypict.me/")) {
			/* mypict.me uses query parameter id instead */
			videoId = Uri.parse(postUrlString).getQueryParameter("id");
			if (videoId == null || "".equals(videoId)) {
				videoId = path;
			}

			thumb = "http://mypict.me/getthumb.php?id=" + videoId + "&size=100";
			pictureUrl = "http://mypict.me/getthumb.php?id=" + videoId + "&size=450";
		} else if (postUrlString.contains("http://lockerz.com")) {
			// thumb and fullSize Url's for LockerZ
			thumb = "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + path + "&size=thumbnail";

			pictureUrl = "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + path + "&size=mobile";

			videoId = path;
		} else if (postUrlString.contains("http://plixi")) {
			thumb = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobil&url=" + postUrlString;
		}
		// thumb and fullSize Url's for instagram
		else if (postUrlString.contains("http://instagr.am/p/")) {
			thumb = "http://instagr.am/p/" + path + "/media/?size=t";
			pictureUrl = "http://instagr.am/p/" + path + "/media/?size=l";
		} else if (postUrlString.contains("http://instagram.com/p/") || postUrlString.contains("https://instagram.com/p/")) {
			thumb = "http://instagr.am/p/" + path + "/media/?size=t";
			pictureUrl = "http://instagr.am/p/" + path + "/media/?size=l";
		}
		// thumb and fullSize Url's for Twitpic
		else if (postUrlString.contains("http://twitpic.com")) {
			thumb = "http://twitpic.com/show/thumb/" + path;
			pictureUrl = "http://twitpic.com/show/large/" + path;
		}
		// thumb and fullSize Url's for Twitgoo
		else if (postUrlString.contains("http://twitgoo.com")) {
			thumb = postUrlString + "/thumb";
			pictureUrl = postUrlString + "/img";
			// thumb and fullSize Url's for Yfrog
		} else if (postUrlString.contains("http://yfrog.com")) {
			// add suffixes to get the desired size
			thumb = "http://yfrog.com/" + path + ":small";
			// Ids longer than 12 characters get the ":frame" size, shorter ones ":iphone";
			// isVideoUrl uses the same length test.
			pictureUrl = "http://yfrog.com/" + path + (path.length() > 12 ? ":frame" : ":iphone");

			// thumb and fullSize Url's for Twitvid
		}
		else if (postUrlString.contains("telly.com")) {
			// Splits the first three characters of the path into directory levels, so a path
			// shorter than three characters makes charAt throw.
			thumb = pictureUrl = "http://llphotos.twitvid.com/twitvidthumbnails/" + path.charAt(0) + "/" + path.charAt(1) + "/" + path.charAt(2) + "/" + path + "_med.jpg";
		} else if (postUrlString.contains("p.twimg.com")) {
			thumb = postUrlString + ":thumb";
			pictureUrl = postUrlString + ":medium";
			// Alternates point at the pbs host with the same suffixes, so the p.twimg.com link
			// plus ":medium" becomes the pbs.twimg.com link plus ":medium".
			altPicture = postUrlString.replace("p.twimg.com", "pbs.twimg.com");
			altThumb = altPicture + ":thumb";
			altPicture = altPicture + ":medium";

		} else if (postUrlString.contains("pbs.twimg.com")) {
			thumb = postUrlString + ":thumb";
			// Here the full-size URL carries no suffix, and the alternates sit on the p host:
			// altThumb with ":thumb", altPicture unsuffixed.
			pictureUrl = postUrlString;
			altPicture = postUrlString.replace("pbs.twimg.com", "p.twimg.com");
			altThumb = altPicture + ":thumb";
		} else if (postUrlString.contains("ton.twitter.com/1.1/ton/data/dm")) {
			/* 私信圖片 */
			thumb = "" + postUrlString + ":small";
			pictureUrl = "" + postUrlString + "";
			altPicture = postUrlString;
			altThumb = "" + postUrlString + ":thumb";
		}
		// thumb and fullSize Url's for YouTube.com
		else if (postUrlString.contains("youtube.com/watch")) {
			// Takes everything after the first "v=", then cuts at "&" and "#":
			// "watch?v=abc12&t=30#x" gives "abc12". Without "v=", indexOf returns -1 and the
			// substring starts at index 1.
			String value = postUrlString.substring(postUrlString.indexOf("v=") + 2);
			// strip further query parameters
			if (value.contains("&")) {
				value = value.substring(0, value.indexOf("&"));
			}

			// strip the fragment
			if (value.contains("#")) {
				value = value.substring(0, value.indexOf("#"));
			}

			videoId = value;
			thumb = "http://img.youtube.com/vi/" + videoId + "/default.jpg";
			pictureUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";

		}
		// thumb and fullSize Url's for YouTube.be
		else if (postUrlString.contains("youtu.be/") || postUrlString.contains("y2u.be/")) {

			// Takes the text after ".be/" and cuts at "&", "?" and "#", so "youtu.be/abc12?t=5"
			// gives "abc12".
			String value = postUrlString.substring(postUrlString.indexOf(".be/") + 4);
			// strip further parameters
			if (value.contains("&")) {
				value = value.substring(0, value.indexOf("&"));
			}

			// strip the query
			if (value.contains("?")) {
				value = value.substring(0, value.indexOf("?"));
			}

			// strip the fragment
			if (value.contains("#")) {
				value = value.substring(0, value.indexOf("#"));
			}

			videoId = value;
			thumb = "http://img.youtube.com/vi/" + videoId + "/default.jpg";
			pictureUrl = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
		} else if (postUrlString.contains(".jpg") || postUrlString.contains(".png") || postUrlString.contains(".jpeg")) {
			thumb = pictureUrl = altPicture = altThumb = postUrlString;
		} else if (isFlickrUrl(postUrlString)) {
			// support for flickr url's
			try {
				// Any failure in decoding leaves an empty id while the thumbnail and full URLs
				// still point at the post link.
				videoId = getFlickrId(postUrlString);
			} catch (Exception e) {
				videoId = "";
			}
			thumb = pictureUrl = postUrlString;
		}

		MediaPreview mediaParser = null;
		// return only if proper links found
		if (thumb != null && pictureUrl != null) {
			mediaParser = new MediaPreview(thumb, pictureUrl, altThumb, altPicture, videoId);
		} else {
			mediaParser = EMPTY;
		}
		return mediaParser;
	}

	public static class MediaPreview {

		private MediaPreview() {
		}

		private MediaPreview(String thumb, String pictureUrl, String altThumb, String altPicture, String videoId) {
			this.thumbUrl = thumb;
			this.fullUrl = pictureUrl;
			this.altThumbUrl = altThumb;
			this.altFullUrl = altPicture;
			this.id = videoId;
		}

		private MediaPreview(String thumb, String pictureUrl, String videoId) {
			this.thumbUrl = thumb;
			this.fullUrl = pictureUrl;
			this.id = videoId;
		}
		private String altThumbUrl;
		private String altFullUrl;
		private String thumbUrl;
		private String fullUrl;
		private String id;

		public String getThumbUrl() {
			return thumbUrl;
		}

		public String getFullUrl() {
			return fullUrl;
		}

		public String getAltThumbUrl() {
			return altThumbUrl;
		}

		public String getAltFullUrl() {
			return altFullUrl;
		}

		public String getId() {
			return id;
		}
	}

	public static boolean isFlickrUrl(String postUrlString) {
		return postUrlString.startsWith("http://flic.kr/p/") || postUrlString.startsWith("https://flic.kr/p/") || postUrlString.contains("/flickr.com/");
	}

	/**
	 * Expects a link accepted by isFlickrUrl. Short links decode their final path segment; full
	 * links decode the "short" query parameter when present, otherwise take a segment from the
	 * path.
	 */
	public static String getFlickrId(String postUrl) {
		String flickrId;
		if (postUrl.contains("/flickr.com/")) {
			Uri ru = Uri.parse(postUrl);
			// short links carry the encoded id in the "short" parameter
			if (ru.getQueryParameter("short") != null) {
				flickrId = String.valueOf(Base58Codec.INSTANCE.decode(ru.getQueryParameter("short")));
			} else {
				// For "/photos/someuser/12345/in/set" the prefix removal leaves
				// "someuser/12345/in/set", the first cut "12345/in/set" and the second "12345".
				flickrId = ru.getPath().replace("/photos/", "");
				if (flickrId.contains("/")) {
					flickrId = flickrId.substring(flickrId.indexOf("/") + 1);
				}
				if (flickrId.contains("/")) {
					flickrId = flickrId.substring(0, flickrId.indexOf("/"));
				}
			}
		} else {
			flickrId = String.valueOf(Base58Codec.INSTANCE.decode(postUrl.substring(postUrl.lastIndexOf("/") + 1)));
		}
		return flickrId;
	}
}
