/*
 * Holds one Facebook news-feed entry so that Android can pass it between components as a
 * Parcelable. It keeps the author, message, picture addresses in several sizes, link details, like
 * and comment counts, type, story text and creation time. Callers fill it through setters, and a
 * timestamp string can be parsed with stringToDate, which the comment model also uses.
 * getStyledLinkDescription builds a formatted link preview, and setNewsModel copies some fields
 * from another entry. The parcel write and read methods must list the fields in the same order.
 */
package com.lantator.model.facebook;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FacebookNewsModel implements Parcelable {
	/**
	 * Graph host address and the path suffix for a square profile picture.
	 */
	public final static String FACEBOOK_HOST = "http://graph.facebook.com/";
	public final static String PROFILE_IMAGE_TYPE_SQUARE = "/picture?type=square";
	
	private String id;
	private String fromId;
	private String fromName;
	private String message;
	private String pictureUrl;
	private String thumbnailPictureUrl;
	private String normalPictureUrl;
	private String albumPictureUrl;
	private String link;
	private String linkName;
	private String linkDescription;
	private String linkCaption;
	private int commentsCount;
	private int likesCount;
	private String type;
	/**
	 * Creation time in epoch milliseconds, 0 until set.
	 */
	private long createdTime;

	/**
	 * story, e.g. a status change notice
	 */
	private String story;

	public FacebookNewsModel(){
		
	}
	
	/**
	 * Rebuilds an entry from a parcel that writeToParcel produced.
	 */
	public FacebookNewsModel(Parcel in)
	{
		this();
		readFromParcel(in);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String userId) {
		this.fromId = userId;
	}
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String userName) {
		this.fromName = userName;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}
	
	public long getCreatedTime() {
		return createdTime;
	}
	
	/**
	 * Unparseable text makes stringToDate return null, and getTime on null throws
	 * NullPointerException.
	 */
	public void setCreatedTime(String created) {
		this.createdTime = stringToDate(created).getTime();
	}

	public void setCreatedTime(long created) {
		this.createdTime = created;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
	
	public String getThumbnailPictureUrl() {
		return thumbnailPictureUrl;
	}

	public void setThumbnailPictureUrl(String pictureUrl) {
		this.thumbnailPictureUrl = pictureUrl;
	}

	public String getNormalPictureUrl() {
		return normalPictureUrl;
	}

	public void setNormalPictureUrl(String pictureUrl) {
		this.normalPictureUrl = pictureUrl;
	}

	public String getAlbumPictureUrl() {
		return albumPictureUrl;
	}

	public void setAlbumPictureUrl(String pictureUrl) {
		this.albumPictureUrl = pictureUrl;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName( String linkName ) 
	{
		this.linkName = linkName;
	}

	public String getLinkDescription() {
		return linkDescription;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLinkCaption() {
		return linkCaption;
	}

	public void setLinkCaption(String linkCaption) {
		this.linkCaption = linkCaption;
	}

	public String getStory() {
		return story;
	}

	public void setStory(String story) {
		this.story = story;
	}
	
	/**
	 * Builds a small-font link preview. The link name comes first, bold and in linkColor, on its
	 * own line. The description follows, or the caption when the description is null.
	 */
	public SpannableStringBuilder getStyledLinkDescription(int linkColor) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		 if (linkName != null) {
			// The trailing newline is inside this string, so the color and bold spans cover it as
			// well.
			SpannableString ss = new SpannableString(linkName + "\n");
			
			// link color
			ss.setSpan(new ForegroundColorSpan(linkColor), 0, ss.length(),
			              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			// bold font
			ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
			sb.append(ss);			
		}
		
		if (linkDescription != null) {			
			SpannableString ss = new SpannableString(linkDescription);
			sb.append(ss);
			
			
		} else if (linkCaption != null) {			
			SpannableString ss = new SpannableString(linkCaption);
			sb.append(ss);
			
		}
		
		// small font
		sb.setSpan(new RelativeSizeSpan(0.8f), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return sb;

	}

	public void setLinkDescription( String linkDescription ) 
	{
		this.linkDescription = linkDescription;
	}
	
	/**
	 * Sets a value to current model from model passed as parameter 
	 */
	public void setNewsModel(FacebookNewsModel model) {
		// Only the counts, time, author id, id, link, message and pictureUrl are copied. Author
		// name, the other picture addresses, link texts, type and story keep their current values.
		this.commentsCount = model.commentsCount;
		this.createdTime = model.createdTime;
		this.fromId = model.fromId;
		this.id = model.id;
		this.likesCount = model.likesCount;
		this.link = model.link;
		this.message = model.message;
		this.pictureUrl = model.pictureUrl;
	}
	
	/**
	 *  Method converts String representation of date to Date object
	 *  
	 *  @param stringDate - String representation of date in format "yyyy-MM-dd'T'HH:mm:ssZ"
	 */
	public static Date stringToDate(String stringDate){
		Date date = null;
		// facebook style
		String stringDateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		// A new formatter is made on each call and fixed to the US locale, so parsing month and
		// zone text does not depend on device settings. The Z pattern expects numeric offsets such
		// as +0000.
		SimpleDateFormat format = new SimpleDateFormat(stringDateFormat, Locale.US);
		try {		
			// Parse failures are printed and leave date null, and that null is returned to the
			// caller.
			date = format.parse(stringDate);

		} catch (ParseException e) {
						
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
		}
		return date;
	}
	

	/**
	 * Joins author name and id with an underscore: name "x" and id "42" give "x_42". A null name
	 * appears as "null".
	 */
	public String getAvatarHash() 
	{
		return fromName + "_" + fromId;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields in a fixed order that readFromParcel mirrors, with type, linkCaption
		// and story after createdTime in both.
		dest.writeString(id);
		dest.writeString(fromId);
		dest.writeString(fromName);
		dest.writeString(message);
		dest.writeString(pictureUrl);
		dest.writeString(thumbnailPictureUrl);
		dest.writeString(normalPictureUrl);
		dest.writeString(albumPictureUrl);
		dest.writeString(link);
		dest.writeString(linkName);
		dest.writeString(linkDescription);
		dest.writeInt(commentsCount);
		dest.writeInt(likesCount);
		dest.writeLong(createdTime);
		dest.writeString(type);
		dest.writeString(linkCaption);
		dest.writeString(story);
	}

	private void readFromParcel(Parcel in) {
		id = in.readString();
		fromId = in.readString();
		fromName = in.readString();
		message = in.readString();
		pictureUrl = in.readString();
		thumbnailPictureUrl = in.readString();
		normalPictureUrl = in.readString();
		albumPictureUrl = in.readString();
		link = in.readString();
		linkName = in.readString();
		linkDescription = in.readString();
		commentsCount = in.readInt();
		likesCount = in.readInt();
		createdTime = in.readLong();
		type = in.readString();
		linkCaption = in.readString();
		story = in.readString();
	}

	/**
	 * Lets Android recreate single entries and arrays of entries from parcels.
	 */
	public static final Parcelable.Creator<FacebookNewsModel> CREATOR = new Parcelable.Creator<FacebookNewsModel>() 
	{
		public FacebookNewsModel[] newArray(int size) {
			return new FacebookNewsModel[size];
		}
		
		public FacebookNewsModel createFromParcel(Parcel in) {
			return new FacebookNewsModel(in);
		}
	};

	private static final String TAG = "com.uberbocial.FBNews";
	
	
}
