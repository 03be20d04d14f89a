/*
 * Models one entry of a friendship lookup: a user's id and names, with the connections list
 * reduced to two flags. The JSON constructor requires "id" and "connections", turns missing or
 * empty name fields into null, and reports any parse failure as TwitterException with code 4.
 * Connections scans the array once, and only the following and followed_by entries set flags.
 */
package com.lantator.model.twitter;

import android.os.Build;

import com.lantator.helper.UCLogger;
import com.lantator.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relationship of the authenticating user to another user, parsed from a
 * friendship lookup entry with its list of connections.
 */
public class FriendshipLookupStatus {
	public static class Connections {
		private boolean mIsFollowing = false;
		private boolean mIsFollowingBy = false;

		public boolean isFollowing() {
			return mIsFollowing;
		}

		public boolean isFollowingBy() {
			return mIsFollowingBy;
		}

		public Connections(JSONArray arr) throws JSONException {
			// A null array leaves both flags false. Unknown entries are ignored, and matching
			// ignores case, so "Following" counts.
			if (arr == null) return;
			for (int i = 0; i < arr.length(); i++) {
				final String key = arr.getString(i);
				if (key == null) continue;
				if (key.equalsIgnoreCase("following")) mIsFollowing = true;
				else if (key.equalsIgnoreCase("followed_by")) mIsFollowingBy = true;
			}
		}
	}

	private String mUserName;
	private long mId;
	private String mIdString;
	private String mUserScreenName;
	private Connections mConnections;

	public FriendshipLookupStatus(long id, String userName, String idString, String userScreenName,
			Connections connections) {
		mId = id;
		mUserName = userName;
		mIdString = idString;
		mUserScreenName = userScreenName;
		mConnections = connections;
	}

	public FriendshipLookupStatus(JSONObject obj) throws TwitterException {
		try {
			mUserName = jsonGet("name", obj);
			mIdString = jsonGet("id_str", obj);
			mId = obj.getLong("id");
			mConnections = new Connections(obj.getJSONArray("connections"));
			mUserScreenName = jsonGet("screen_name", obj);

		} catch (JSONException e) {
			UCLogger.printStackTrace(e);
			throw new TwitterException("Json parser failed in FriendshipStatus", 4);
		}
	}

	protected static String jsonGet(final String key, final JSONObject jsonObj) {
		// optString gives "" for a missing key, which becomes null; below SDK 9, non-empty values
		// are copied through a char array.
		final String val = jsonObj.optString(key);
		return "".equals(val) ? null : Build.VERSION.SDK_INT < 9 ? new String(val.toCharArray())
				: new String(val);
	}

	public String getUserName() {
		return mUserName;
	}

	public String getIdString() {
		return mIdString;
	}

	public long getId() {
		return mId;
	}

	public Connections getConnections() {
		return mConnections;
	}

	public String getUserScreenName() {
		return mUserScreenName;
	}

}
