/*
 * Direct message model built from Twitter API JSON and passed between components as a Parcelable.
 * The outbox flag decides which side is shown: sent messages present the recipient's name, screen
 * name, avatar and id, and received ones present the sender's. getMessages parses a JSON array
 * into a list through createFromJson, stamps each message with the given account id, and turns
 * error objects into TwitterException. Parcel fields follow the base class's id, createdAt and
 * text in a fixed order that the Parcel constructor and writeToParcel share.
 */
package com.lantator.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.JsonUtils;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectMessage extends CommunicationEntity implements Parcelable {
	private static final String TAG = "DirectMessage";
	public static final int DIRECTMESSAGE = 1;
	public static final int DIRECTMESSAGE_ID = 2;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.galvibex.directmessage";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.galvibex.directmessage";

	public static final String RECIPIENT_USERNAME = "target_username";
	public static final String RECIPIENT_SCREENNAME = "target_screenname";
	public static final String RECIPIENT_AVATAR = "target_avatar";
	public static final String RECIPIENT_ID = "target_user_id";
	public static final String OUTBOX = "is_outbox";
	/**
	 * Has the same value as the base class's ISINNERCIRCLE and hides it within this class.
	 */
	public static final String ISINNERCIRCLE = "is_inner_circle";
	// Full projection Array returns all table fields
	public static final String[] DIRECTMESSAGE_PROJECTION = new String[] { ID, SENDER_ID, MESSAGE,
			CREATED_AT, USERNAME, SCREENNAME, AVATAR, ACCOUNT, TYPE, READFLAG, ISINNERCIRCLE,
			RECIPIENT_ID, RECIPIENT_SCREENNAME, RECIPIENT_USERNAME, RECIPIENT_AVATAR, OUTBOX,
			SPANS };
	/**
	 * Rebuilds a message through the Parcel constructor, which reads the base fields first.
	 */
	public static final Parcelable.Creator<DirectMessage> CREATOR = new Parcelable.Creator<DirectMessage>() {
		@Override
		public DirectMessage createFromParcel(Parcel source) {
			return new DirectMessage(source);
		}

		@Override
		public DirectMessage[] newArray(int size) {
			return new DirectMessage[size];
		}
	};
	public String recipient_username;
	public long recipient_id;
	public String recipient_userscreenname;
	public String recipient_avatar;
	/**
	 * True for sent messages; every getDisplay* method and getFilterUserId use it to choose the
	 * recipient fields.
	 */
	public boolean outbox;

	public String getDisplayTitle(final boolean userealnames) {
		// Picks recipient or sender according to outbox, then real name or screen name according
		// to userealnames; if that value is null, it falls back to the real name. Example: a
		// received message with userealnames false and a null user_screenname returns user_name.
		final String dispTitle = this.outbox ? userealnames ? recipient_username
				: recipient_userscreenname : userealnames ? user_name : user_screenname;
		return dispTitle == null ? this.outbox ? recipient_username : user_name : dispTitle;
	}

	public String getDisplayUsername() {
		return this.outbox ? recipient_username : user_name;
	}

	public String getDisplayUserScreenName() {
		return this.outbox ? recipient_userscreenname : user_screenname;
	}

	public String getDisplayAvatar() {
		// Passes the chosen side's URL so that the resolution switch also applies to recipient
		// avatars.
		return getUserAvatarForResolution(getDisplayUserScreenName(), outbox ? recipient_avatar
				: user_avatar);
	}

	public long getFilterUserId() {
		// Returns the other party's id: the recipient's when sent, the sender's when received.
		return this.outbox ? recipient_id : sender_id;
	}

	public DirectMessage(final long id, final StringUrlSpan text, final long created_at,
			final String user_name, final String user_screenname, final String user_avatar,
			final long sender_id, final int account_id, final boolean readflag,
			final boolean isInnerCircleFlag, final boolean outbox,
			final String recipient_userscreenname, final long recipient_id,
			final String recipient_username, final String recipient_avatar) {
		super(id, created_at, text);
		this.user_name = user_name;
		this.user_screenname = user_screenname;
		this.user_avatar = user_avatar;
		this.sender_id = sender_id;
		// The int account id widens into the long field.
		this.account_user_id = account_id;
		this.isRead = readflag;
		this.isInnerCircleFlag = isInnerCircleFlag;
		this.outbox = outbox;
		this.recipient_userscreenname = recipient_userscreenname;
		this.recipient_id = recipient_id;
		this.recipient_username = recipient_username;
		this.recipient_avatar = recipient_avatar;
	}

	@Override
	public long getCreatedAt() {
		return createdAt;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getText() {
		return text.toString();
	}

	@Override
	public String toString() {
		return "from: " + user_screenname + " to: " + recipient_username + " : " + text;
	}

	@Override
	public String getAvatarHash() {
		// Uses the sender's avatar through the base getUserAvatarForResolution, not the displayed
		// side's, and prefixes the result with the sender's screen name.
		final String avatarUrl = getUserAvatarForResolution();
		if (TextUtils.isEmpty(avatarUrl)) return "";
		// indexOf only tests whether a dot exists; the extension starts at the last dot, so
		// ".../abc.png" gives ".png".
		final String extension = avatarUrl.indexOf(".") != -1 ? avatarUrl.substring(avatarUrl
				.lastIndexOf('.')) : null;
		String avatarHash = "";
		// A URL with no dot gives "". An extension longer than five characters, such as ".com/abc"
		// from a URL without a file extension, is replaced by ".jpg"; otherwise ".png" yields
		// screenname + "_" + md5 + ".png".
		if (TextUtils.isEmpty(extension))
			avatarHash = "";
		else if (extension.length() > 5)
			avatarHash = user_screenname + "_" + super.getAvatarHash() + ".jpg";
		else
			avatarHash = user_screenname + "_" + super.getAvatarHash() + extension;
		return avatarHash;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in the same order as writeToParcel, where recipient_avatar comes before
	 * recipient_username. Flags are stored as the ints 1 and 0.
	 */
	protected DirectMessage(Parcel parcel) {
		super(parcel);
		user_name = parcel.readString();
		user_screenname = parcel.readString();
		user_avatar = parcel.readString();
		sender_id = parcel.readLong();
		account_user_id = parcel.readLong();
		isRead = parcel.readInt() == 1;
		isInnerCircleFlag = parcel.readInt() > 0;
		recipient_userscreenname = parcel.readString();
		recipient_id = parcel.readLong();
		recipient_avatar = parcel.readString();
		recipient_username = parcel.readString();
		outbox = parcel.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Base fields go first so that the base Parcel constructor can read them before this
		// class's fields.
		super.writeToParcel(dest, flags);
		dest.writeString(user_name);
		dest.writeString(user_screenname);
		dest.writeString(user_avatar);
		dest.writeLong(sender_id);
		dest.writeLong(account_user_id);
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(isInnerCircleFlag ? 1 : 0);
		dest.writeString(recipient_userscreenname);
		dest.writeLong(recipient_id);
		dest.writeString(recipient_avatar);
		dest.writeString(recipient_username);
		dest.writeInt(outbox ? 1 : 0);

	}

	/**
	 * Requires "id", because getLong throws without it. "created_at" is parsed with the
	 * Date(String) constructor, which throws IllegalArgumentException, not JSONException, on an
	 * unparseable value.
	 */
	public static final DirectMessage createFromJson(final JSONObject obj) throws JSONException {
		final long id = obj.getLong("id");
		final String text = getTweetText(obj);
		final String created_at = JsonUtils.jsonGet("created_at", obj);

		final long createdAt = new Date(created_at).getTime();

		// The account id comes from the wrapper's current account; getMessages overwrites
		// account_user_id afterwards.
		final int account = TwitterApiWrapper.account.getAccountId();
		// outbox ends up true only when recipient_id is present and sender_id is absent, because a
		// sender_id resets it to false.
		boolean isOutbox = false;
		long recipientId = -1;
		if (obj.has("recipient_id")) {
			recipientId = obj.optLong("recipient_id", -1);
			isOutbox = true;
		}
		long senderId = -1;
		if (obj.has("sender_id")) {
			senderId = obj.optLong("sender_id", -1);
			isOutbox = false;
		}
		String senderName = null, senderScreenName = null, senderImageUrl = null;
		JSONObject tempObj = null;
		// Sender details come from "sender", or from "user" when "sender" is absent. When either
		// exists, its id replaces senderId, with -1 as the default.
		if (obj.has("sender")) {
			tempObj = obj.getJSONObject("sender");
		} else if (obj.has("user")) {
			tempObj = obj.getJSONObject("user");
		}

		if (tempObj != null) {
			senderName = getStringOrDefault(tempObj, "name", null);
			senderScreenName = getStringOrDefault(tempObj, "screen_name", null);
			senderId = getLongOrDefault(tempObj, "id", -1);
			senderImageUrl = getStringOrDefault(tempObj, "profile_image_url", null);

		}
		String recipientName = null, recipientScreenName = null, recipientImageUrl = null;
		// The recipient id is taken only from the top-level recipient_id, not from this object.
		if (obj.has("recipient")) {
			tempObj = obj.getJSONObject("recipient");
			recipientName = getStringOrDefault(tempObj, "name", null);
			recipientScreenName = getStringOrDefault(tempObj, "screen_name", null);

			recipientImageUrl = getStringOrDefault(tempObj, "profile_image_url", null);
		}
		// Read and inner-circle flags always start false for parsed messages.
		return new DirectMessage(
				id, new StringUrlSpan(text, null), createdAt, senderName, senderScreenName,
				senderImageUrl, senderId, account, false, false, isOutbox, recipientScreenName,
				recipientId, recipientName, recipientImageUrl);
	}

	public static List<DirectMessage> getMessages(String jsonstring, long account_user_id) throws TwitterException {
		List<DirectMessage> messages;
		// A null or blank string, or the literal "null", yields an immutable empty list, so
		// callers must not add to it.
		if(jsonstring!=null && !jsonstring.trim().equals("") && !jsonstring.trim().equals("null")) {
			try {
				messages = new ArrayList<DirectMessage>();
				JSONArray jArray = new JSONArray(jsonstring);
				// A malformed element is logged and skipped, and the remaining elements are still
				// parsed.
				for(int i =0; i<jArray.length(); i++){
					try {
						JSONObject Jobj = jArray.getJSONObject(i);
						DirectMessage u = createFromJson(Jobj);
						u.account_user_id = account_user_id;
						messages.add(u);
					} catch(JSONException e) {
						UCLogger.d(TAG, "JsonException in getMessages " + e.toString());
					}
				}
			} catch(JSONException e) {
				// Not an array: the response may be an error object
				try {
					// For Twitter error objects, the first entry of "errors" supplies the message,
					// otherwise the "error" string does. Text that is not a JSON object either
					// becomes a generic TwitterException.
					JSONObject json_error = new JSONObject(jsonstring);
					if(json_error.has("errors")) {
						json_error = json_error.getJSONArray("errors").getJSONObject(0);
						throw new TwitterException(json_error.getString("message"));
					}
					if(json_error.has("error")) {
						throw new TwitterException(json_error.getString("error"));
					}
				} catch (JSONException e1) {
					throw new TwitterException("Twitter error");
				}
				try {
					JSONObject json_error = new JSONObject(jsonstring);
					if(json_error.has("error")) {
						throw new TwitterException(json_error.getString("error"));
					}
				} catch (JSONException e1) {
					throw new TwitterException("Twitter error");
				}
				// A JSON object with neither error key ends here, and the exception wraps the
				// original array-parse failure.
				throw new TwitterException(e);
			}
		}
		else {
			messages = Collections.emptyList();
		}
		return messages;
	}

}
