/*
 * Recognises links to image and video hosting services and maps a link to a RemoteImage holding a
 * thumbnail URL and a larger image URL. Links to Twitter's image hosts also get alternate URLs.
 * getPreviewImage tests the link against one service after another and builds both URLs from the
 * link's last path segment or a service-specific id. A null link, a non-positive width or a link
 * it cannot map gets the shared EMPTY_REMOTE_IMAGE. The is* methods are cheap prefix or substring
 * tests. deleteFilteredPreviewFromStorage removes filtered copies written next to a picked media
 * file.
 */
package com.lantator.helper;

import android.net.Uri;

import com.lantator.activity.SendTweet;

import java.io.File;

public class ImagePreviewHelper {
	
	/**
	 * Value object that only the private constructors here can build; callers read it through the
	 * getters. Fields that the chosen constructor does not set stay null.
	 */
	public static class RemoteImage {
		private String fileName;
		private String previewUrl;
		private String fullImageUrl;
		private String altPreviewUrl;
		private String altFullImageUrl;
		private String imgName;
		
		private RemoteImage() {}
	
		/**
		 * getPreviewImage uses this constructor. The alternate URLs are null for every service
		 * except Twitter's image hosts.
		 */
		private RemoteImage(String pictUrl, String bigPictUrl, String alternatePictUrl,String alternateBigPictUrl, String imagename) {
			this.previewUrl = pictUrl;
			this.fullImageUrl = bigPictUrl;
			this.altPreviewUrl = alternatePictUrl;
			this.altFullImageUrl = alternateBigPictUrl;
			this.imgName = imagename;
		}
		
		/**
		 * Leaves both alternate URLs null. EMPTY_REMOTE_IMAGE is built with it from empty strings.
		 */
		private RemoteImage(String pictUrl, String bigPictUrl, String imagename) {
			this.previewUrl = pictUrl;
			this.fullImageUrl = bigPictUrl;
			this.imgName = imagename;
		}
		private RemoteImage(String pictUrl, String bigPictUrl, String filename, String imagename) {
			this.previewUrl = pictUrl;
			this.fullImageUrl = bigPictUrl;
			this.imgName = imagename;
			this.imgName = filename;
		}
	
		
		public String getPreviewUrl() {
			return this.previewUrl;
		}
		public String getFullImageUrl() {
			return this.fullImageUrl;
		}
	
		public String getAlternatePreviewUrl() {
			return this.altPreviewUrl;
		}
		
		public String getAlternateFullImageUrl() {
			return this.altFullImageUrl;
		}
		
		public String getFileNamel() {
			return  this.fileName;
		}
		
		public String getImgName() {
			return  this.imgName;
		}
	}
	
	
	/************************************************************************************
	 * Constants *
	 ************************************************************************************/
	static final String TWEET_PHOTO_SIG1  	= "http://pic.gd/";
	static final String TWEET_PHOTO_SIG2 	= "http://www.pic.gd/";
	static final String TWEET_PHOTO_SIG3 	= "http://tweetphoto.com/";
	static final String TWEET_PHOTO_SIG4 	= "http://tweetpho.to/";
	static final String TWEET_PHOTO_SIG5 	= "http://dev.tweetphoto.com/";
	static final String TWEET_PHOTO_SIG6 	= "http://plixi.com/p/";
	static final String TWEET_PHOTO_SIG7 	= "http://lockerz.com/";
	static final String TWEET_PHOTO_SIG8 	= "http://uat.nonprodlockerz.com/s/";
	
	static final String MYPICT_SIG		 	= "http://mypict.me/";
	static final String MOBYPICTURE_SIG 	= "http://mobypicture.com/";
	static final String MOBYPICTURE_SIG2 	= "http://moby.to/";
	static final String MOBYPICTURE_SIG3 	= "http://api.mobypicture.com";
	
	static final String TWIT_PIC_SIG 		= "http://twitpic.com/";
	static final String TWIT_PIC_SIG2 		= "http://www.twitpic.com/";
	static final String TWIT_PIC_SIG_3		= "http://pbs.twimg.com/";
	
	static final String TWIT_VID_SIG 		= "http://twitvid.com/";
	
	static final String YFROG_SIG      		= "http://yfrog.com/";
	
	static final String TWITSNAP_SIG		= "http://twitsnap.com/";
	
	static final String FLICKR_PHOTO_SIG 		= "http://flic.kr/p/";
	
	static final String TWITGOO_SIG 		= "http://twitgoo.com/";
	
	static final String IMGUR_SIG 			= "http://i.imgur.com/";
	
	static final String INSTAGRAM_SIG		= "http://instagr.am/p/";
	static final String INSTAGRAM_SIG_NEW		= "http://instagram.com/p/";
	
	/**
	 * getPreviewImage returns this same instance for every link it cannot map, so callers can
	 * compare against it by reference.
	 */
	public final static RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "", "");
	
	/**
	 * Matches by exact prefix, so the scheme and host must appear exactly as listed; an https
	 * link, for example, returns false. A null url throws. Several accepted prefixes have no
	 * branch in getPreviewImage and still get EMPTY_REMOTE_IMAGE there.
	 */
	static public boolean isPicture(String url) {
		return url.startsWith(TWIT_PIC_SIG) || url.startsWith(TWIT_PIC_SIG_3) || url.startsWith(MYPICT_SIG) || url.startsWith(YFROG_SIG) ||
				url.startsWith(MOBYPICTURE_SIG3) || url.startsWith(TWIT_VID_SIG) || url.startsWith(TWEET_PHOTO_SIG1) || url.startsWith(TWEET_PHOTO_SIG2) ||
				url.startsWith(TWEET_PHOTO_SIG3) || url.startsWith(TWEET_PHOTO_SIG4) || url.startsWith(TWEET_PHOTO_SIG5) || url.startsWith(TWEET_PHOTO_SIG6) ||
				url.startsWith(TWEET_PHOTO_SIG7) ||	url.startsWith(TWEET_PHOTO_SIG8) ||
				url.startsWith(TWITSNAP_SIG) || url.startsWith(FLICKR_PHOTO_SIG) || url.startsWith(TWITGOO_SIG) || url.startsWith(IMGUR_SIG) ||
				url.startsWith(INSTAGRAM_SIG) || url.startsWith(INSTAGRAM_SIG_NEW);
	}
	
	static public boolean isYoutubeVideo(String url){
		return url.contains("youtube.com/watch") || url.contains("youtu.be/");
	}
	
	/**
	 * Only YouTube watch links and short links count as video.
	 */
	static public boolean isVideo(String url) {
		return  isYoutubeVideo(url);
	}
	
	/**
	 * These are substring tests, so any scheme or subdomain in front of these paths passes.
	 */
	static public boolean isFlickr(String url) {
		return url.contains("flic.kr/p/") || url.contains("flickr.com/photos/");
	}
	
	/**
	 * flic.kr/p/ID carries the photo id in Flickr's base 58; flickr.com/photos/USER/ID/ has it plain.
	 */
	static public String extractFlickrPhotoID(String url) {
		Uri uri = Uri.parse(url);
		if (url.contains("flickr.com/photos/")) {
			// In the long form the path segments are [photos, user, id], so index 2 holds the id.
			return uri.getPathSegments().get(2);
		}
		String id = uri.getLastPathSegment();
		String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
		long n = 0;
		// Each character's position in the alphabet is one digit, most significant first. For id
		// "21", '2' is at index 1 and '1' at index 0, giving 1*58+0 = 58. A character outside the
		// alphabet contributes -1.
		for (char c : id.toCharArray()) {
			n = n * 58 + alphabet.indexOf(c);
		}
		return String.valueOf(n);
	}
	
	public static void deleteFilteredPreviewFromStorage(SendTweet.MediaModel media) {
		// Filtered copies sit at the media's path plus its name with an "_f" suffix. Both the .jpg
		// and .png forms are tried, and missing files are skipped.
		String path = media.getPath() + media.getName();
		
		File preview = new File(path + "_f.jpg");
		if (preview.exists()) {
			preview.delete();
		}
		preview = new File(path + "_f.png");
		if (preview.exists()) {
			preview.delete();
		}
	}
	
	// TODO: Do we need to manage different versions of preview?
	public static RemoteImage getPreviewImage(String embeddedURL, int width) {
		if(embeddedURL==null){
			return EMPTY_REMOTE_IMAGE;
		}

		String previewURL = null;
		String bigPictURL = null;
		String alternatePreviewURL = null;
		String alternateBigPictURL = null;
		String imgName = null;

		// width is only checked for being positive; it plays no part in the URLs built below.
		if (width <= 0) return EMPTY_REMOTE_IMAGE;

		// By default the id is the link's last path segment; branches below may replace it.
		imgName = Uri.parse(embeddedURL).getLastPathSegment();
		
		// The tests are substring checks, and the first branch that matches wins. A link
		// containing markers for two services is handled by the earlier branch.
		if (embeddedURL.contains(ImagePreviewHelper.MYPICT_SIG)) {
			Uri uri = Uri.parse(embeddedURL);
			String id = uri.getQueryParameter("id");
			// A non-empty id query parameter takes precedence over the path segment.
			if (id != null && !id.equals("")) {
				imgName = id;
			}
			previewURL = "http://mypict.me/getthumb.php?id=" + imgName + "&size=100";
			bigPictURL = "http://mypict.me/getthumb.php?id=" + imgName + "&size=450";
		}else
		
		if (embeddedURL.contains("http://lockerz.com")) {
			// Links from this service use the last path segment as the photo id in the other
			// service's image API, with thumbnail and mobile sizes.
			previewURL = "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + imgName + "&size=thumbnail";
			bigPictURL= "http://api.plixi.com/api/tpapi.svc/imagefromurl?url=http://plixi.com/p/" + imgName + "&size=mobile";
		}else
			
		if (embeddedURL.contains("http://plixi")) {
			previewURL = "http://api.plixi.com/api/TPAPI.svc/imagefromurl?size=mobil&url=" + embeddedURL;
		}else
		
		if (embeddedURL.contains(ImagePreviewHelper.INSTAGRAM_SIG)) {
			// Both Instagram link forms map to the same media endpoint; size t gives the thumbnail
			// and size l the large image.
			previewURL = "http://instagr.am/p/" + imgName + "/media/?size=t";
			bigPictURL = "http://instagr.am/p/" + imgName + "/media/?size=l";
		}else
		
		if (embeddedURL.contains(ImagePreviewHelper.INSTAGRAM_SIG_NEW)) {
			previewURL = "http://instagr.am/p/" + imgName + "/media/?size=t";
			bigPictURL = "http://instagr.am/p/" + imgName + "/media/?size=l";
		}else
			
		if (embeddedURL.contains("http://twitpic.com")) {
			previewURL = "http://twitpic.com/show/thumb/" + imgName;
			bigPictURL = "http://twitpic.com/show/large/" + imgName;
		}else
			
		if (embeddedURL.contains("http://twitgoo.com")) {
			// The suffixes are appended to the link exactly as given, so anything already at its
			// end stays in front of them.
			previewURL = embeddedURL + "/thumb";
			bigPictURL = embeddedURL + "/img";
		}else
			
		if (embeddedURL.contains("http://yfrog.com")) { 

			// The size is chosen by a colon suffix on the image id, small for the preview and
			// iphone for the larger image.
			previewURL = "http://yfrog.com/" + imgName + ":small";
			bigPictURL = "http://yfrog.com/" + imgName + ":iphone";

		}else
			
		if (embeddedURL.contains("pbs.twimg.com")
				|| embeddedURL.contains("p.twimg.com")) {

			// The size is chosen by a colon suffix on the image URL itself.
			previewURL = embeddedURL + ":thumb";
			bigPictURL  = embeddedURL + ":medium";

			if (embeddedURL.contains("p.twimg.com")) {
				// For links on p.twimg.com, the primary URLs keep that host and the alternates use
				// the same path on pbs.twimg.com.
				String embeddedURL_medium = embeddedURL.replace("p.twimg.com", "pbs.twimg.com");

				alternatePreviewURL = embeddedURL_medium + ":thumb";
				alternateBigPictURL = embeddedURL_medium + ":medium";

			} else {
				// For links on pbs.twimg.com, the link without a suffix serves as the full image,
				// and the alternates move the same path to p.twimg.com.
				bigPictURL = embeddedURL;
				alternateBigPictURL = embeddedURL.replace("pbs.twimg.com", "p.twimg.com");
				alternatePreviewURL = alternateBigPictURL + ":thumb";
			}
		}else
			
		if (embeddedURL.contains("youtube.com/watch")) {
			// The id is taken from after the first "v=" and cut at '&' and then at '#'. For
			// example, "watch?v=abc123&t=10" gives "abc123".
			String videoId = embeddedURL.substring(embeddedURL.indexOf("v=") + 2);
			if(videoId.contains("&")){
				videoId = videoId.substring(0, videoId.indexOf("&"));
			}
			if(videoId.contains("#")){
				videoId = videoId.substring(0, videoId.indexOf("#"));
			}
			imgName = videoId;
			previewURL = "http://img.youtube.com/vi/" + videoId + "/default.jpg";
			bigPictURL = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
		}else
			
		if (embeddedURL.contains("youtu.be/")) {
			// The id follows ".be/" and is cut at '&', '?' and '#'. For example,
			// "youtu.be/abc123?t=5" gives "abc123".
			String videoId = embeddedURL.substring(embeddedURL.indexOf(".be/") + 4);
			if(videoId.contains("&")){
				videoId = videoId.substring(0, videoId.indexOf("&"));
			}
			if(videoId.contains("?")){
				videoId = videoId.substring(0, videoId.indexOf("?"));
			}
			if(videoId.contains("#")){
				videoId = videoId.substring(0, videoId.indexOf("#"));
			}
			imgName = videoId;
			previewURL = "http://img.youtube.com/vi/" + videoId + "/default.jpg";
			bigPictURL = "http://img.youtube.com/vi/" + videoId + "/0.jpg";
		}
		// A result is built only when both the preview URL and the full URL were set. A link
		// matching no branch, or a branch that sets just one of them, gets EMPTY_REMOTE_IMAGE.
		if (previewURL != null && bigPictURL != null) {
			return new RemoteImage(previewURL, bigPictURL, alternatePreviewURL, alternateBigPictURL, imgName);
		} else  {
			return EMPTY_REMOTE_IMAGE;
		}
	}
	

}
