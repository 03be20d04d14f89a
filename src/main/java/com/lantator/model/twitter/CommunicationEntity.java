/*
 * Shared base for Twitter messages: holds the id, creation time, text with link spans, sender and
 * owning-account fields, plus read and inner-circle flags. Subclasses add their own fields and
 * extend the Parcel layout, which starts with the id, createdAt and text that the base writes.
 * compareTo puts newer items first, while equals and hashCode compare the same set of fields.
 * Static helpers read JSON values with defaults so that subclasses can parse API responses.
 */
package com.lantator.model.twitter;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantator.helper.util.SimpleMD5;
import com.lantator.ui.StringUrlSpan;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommunicationEntity implements Parcelable, Comparable<CommunicationEntity>{
	/**
	 * Global switch read on every avatar lookup; when true, URLs containing "_normal" are
	 * rewritten to the "_bigger" variant.
	 */
	public static boolean USE_HIGH_RESOLUTION_AVATARS = false;
	
	public static final int MESSAGE_TYPE_TWEET = 0;
	public static final int MESSAGE_TYPE_RETWEET = 1;
	public static final int MESSAGE_TYPE_MENTION = 2;
	public static final int MESSAGE_TYPE_DIRECT = 3;
	/**
	 * String keys shared with subclass column lists such as DirectMessage's projection.
	 */
	public static final String USERNAME = "user_name";
	public static final String SCREENNAME = "user_screenname";
	public static final String AVATAR = "user_avatar";
	public static final String ID = "id";
	public static final String MESSAGE = "message";
	public static final String SPANS = "spans";
	public static final String CREATED_AT = "created_at";
	public static final String SENDER_ID = "sender_id";
	public static final String ACCOUNT = "account";
	public static final String READFLAG = "readflag";
	public static final String ISINNERCIRCLE = "is_inner_circle";
	public static final String TYPE = "type";
	public static final String DELETED = "deleted";
	
	/**
	 * Set once in the constructors; createdAt drives ordering, and both take part in equality.
	 */
	public final long createdAt;
	public final long id;
	public long account_user_id;
	public StringUrlSpan text;
	public String user_name;
	public String user_screenname;
	public String user_avatar;
	public long sender_id;
	public boolean isRead = false;
	public boolean isInnerCircleFlag = false;


	protected String getUserAvatarForResolution(final String userScreenName,
			final String avatarUrl) {
		// Example: ".../abc_normal.png" becomes ".../abc_bigger.png" when the switch is on, and a
		// URL without "_normal" passes through unchanged. A null avatarUrl throws only when the
		// switch is on.
		return USE_HIGH_RESOLUTION_AVATARS? avatarUrl.replace("_normal", "_bigger") : avatarUrl;
	}

	public String getUserAvatarForResolution() {
		return getUserAvatarForResolution(this.user_screenname, this.user_avatar);
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getUser_screenname() {
		return user_screenname;
	}

	public void setUser_screenname(String user_screenname) {
		this.user_screenname = user_screenname;
	}

	public String getUser_avatar() {
		return user_avatar;
	}

	public void setUser_avatar(String user_avatar) {
		this.user_avatar = user_avatar;
	}

	public long getSender_id() {
		return sender_id;
	}

	public void setSender_id(long sender_id) {
		this.sender_id = sender_id;
	}

	public long getAccount_user_id() {
		return account_user_id;
	}

	public void setAccount_user_id(long account_user_id) {
		this.account_user_id = account_user_id;
	}

	public boolean isReadflag() {
		return isRead;
	}

	public void setReadflag(boolean readflag) {
		this.isRead = readflag;
	}

	public boolean isInnerCircle() {
		return isInnerCircleFlag;
	}

	public void setIsInnerCircle(boolean isInnerCircleFlag) {
		this.isInnerCircleFlag = isInnerCircleFlag;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getId() {
		return id;
	}

	/**
	 * Throws NullPointerException when text is null; getDisplayText returns the span object itself
	 * instead of a string.
	 */
	public String getText() {
		return text.toString();
	}

	public StringUrlSpan getDisplayText() {
		return text;
	}

	public void setText(StringUrlSpan text) {
		this.text = text;
	}

	public CommunicationEntity(long id, long createdAt, StringUrlSpan text) {
		this.createdAt = createdAt;
		this.id = id;
		this.text = text;
	}

	/**
	 * Reads id, createdAt and text in exactly the order writeToParcel writes them; subclasses must
	 * call this first and then read their own fields.
	 */
	protected CommunicationEntity(Parcel parcel) {
		id = parcel.readLong();
		createdAt = parcel.readLong();
		text = parcel.readParcelable(StringUrlSpan.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(createdAt);
		dest.writeParcelable(text, 0);
	}

	@Override
	public int compareTo(CommunicationEntity another) {
		// Descending by createdAt: an entity created at 200 sorts before one created at 100, so
		// sorted lists show the newest first. Equal times compare as 0 regardless of id.
		return (createdAt > another.createdAt) ? -1 : ((createdAt == another.createdAt) ? 0 : 1);
	}

	public String getAvatarHash() {
		// String.valueOf turns a null URL into "null", so a hash is still produced.
		return SimpleMD5.MD5(String.valueOf(getUserAvatarForResolution()));
	}

	@Override
	public int hashCode() {
		// Folds each long as x ^ (x >>> 32) and counts each nullable field as 0 when null. The
		// field set matches equals, and isInnerCircleFlag takes part in neither.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (account_user_id ^ (account_user_id >>> 32));
		result = prime * result + (int) (createdAt ^ (createdAt >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + (isRead ? 1231 : 1237);
		result = prime * result + (int) (sender_id ^ (sender_id >>> 32));
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((user_avatar == null) ? 0 : user_avatar.hashCode());
		result = prime * result + ((user_name == null) ? 0 : user_name.hashCode());
		result = prime * result + ((user_screenname == null) ? 0 : user_screenname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a DirectMessage never equals an instance of another
		// subclass that has the same field values.
		if (getClass() != obj.getClass())
			return false;
		CommunicationEntity other = (CommunicationEntity) obj;
		if (account_user_id != other.account_user_id)
			return false;
		if (createdAt != other.createdAt)
			return false;
		if (id != other.id)
			return false;
		if (isRead != other.isRead)
			return false;
		if (sender_id != other.sender_id)
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (user_avatar == null) {
			if (other.user_avatar != null)
				return false;
		} else if (!user_avatar.equals(other.user_avatar))
			return false;
		if (user_name == null) {
			if (other.user_name != null)
				return false;
		} else if (!user_name.equals(other.user_name))
			return false;
		if (user_screenname == null) {
			if (other.user_screenname != null)
				return false;
		} else if (!user_screenname.equals(other.user_screenname))
			return false;
		return true;
	}

	public static final String getStringOrDefault(final JSONObject json, final String key,
			String def) throws JSONException {
		// Falls back to def when the object is null, the key is missing, its value is JSON null,
		// or the string is empty.
		if (json == null || !json.has(key) || json.isNull(key))
			return def;
		final String retVla = json.getString(key);
		// Below SDK 9 the result is copied through a new char array; otherwise the parsed string
		// is returned as is.
		if (Build.VERSION.SDK_INT < 9) {
			if (!TextUtils.isEmpty(retVla))
				def = new String(retVla.toCharArray());
		} else if (!TextUtils.isEmpty(retVla)) def = retVla;
		return def;
	}

	public static final long getLongOrDefault(final JSONObject json, final String key,
			final long def) throws JSONException {
		// Same fallback rules as getStringOrDefault, except that there is no empty-value check;
		// getLong can still throw on a non-numeric value.
		return json == null || !json.has(key) || json.isNull(key) ? def : json.getLong(key);
	}

	/**
	 * Returns a new copy of s1 if it is non-empty, else a copy of s2 if that is non-empty, else s3
	 * unchanged. For example, ("", "bob", "x") gives "bob" and ("", null, "x") gives "x".
	 */
	public static final String getNotEmptyString(final String s1, final String s2, String s3) {
		if (Build.VERSION.SDK_INT < 9) {
			if (TextUtils.isEmpty(s1)) {
				if (!TextUtils.isEmpty(s2)) {
					s3 = new String(s2.toCharArray());
				}
			} else {
				s3 = new String(s1.toCharArray());
			}
		} else {
			if (TextUtils.isEmpty(s1)) {
				if (!TextUtils.isEmpty(s2)) {
					s3 = new String(s2);
				}
			} else {
				s3 = new String(s1);
			}
		}
		return s3;
	}

	public static final String getTweetText(final JSONObject obj) throws JSONException {
		// A missing, null or empty "text" value yields "" rather than null.
		return getStringOrDefault(obj, "text", "");
	}
	
	

}
