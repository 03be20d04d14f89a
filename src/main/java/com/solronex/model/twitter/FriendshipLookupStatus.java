/*
 * Parses one user entry of a friendship lookup reply into id, id string, name, screen name and a
 * Connections object that reduces the connections list to two flags. The JSON constructor logs any
 * JSONException and rethrows it as a TwitterException with code 4, so callers handle one exception
 * type.
 */
package com.solronex.model.twitter;

import android.os.Build;

import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendshipLookupStatus {
	
	
	public FriendshipLookupStatus(long id, String userName, String idString,
			String userScreenName, Connections connections) {
		mId = id;
		mUserName = userName;
		mIdString = idString;
		mUserScreenName = userScreenName;
		mConnections = connections;
	}


	public FriendshipLookupStatus(JSONObject jsonObject) throws TwitterException {
		try {
			// name, id_str and screen_name are optional and come back null when missing or empty,
			// while id and connections are required and throw if absent.
			mUserName = jsonGet("name", jsonObject);
			mIdString = jsonGet("id_str", jsonObject);
			mId = jsonObject.getLong("id");
			mConnections = new Connections(jsonObject.getJSONArray("connections"));
			mUserScreenName = jsonGet("screen_name", jsonObject);
		}  catch (JSONException tdE) {
			LogHelper.logException(tdE);
			throw new TwitterException("Json parser failed in FriendshipStatus", 4);
		}
	}

	/**
	 * optString yields an empty string for a missing key, so missing and empty both map to null;
	 * any other value is returned as a new String, built from a char array below API level 9.
	 */
	protected static String jsonGet(String key, JSONObject jsonObj) {
		String forRet = jsonObj.optString(key);
		if ("".equals(forRet)) {
			forRet = null;
		} else {
			if(Build.VERSION.SDK_INT < 9) {
				forRet = new String(forRet.toCharArray());
			} else {
				forRet = new String(forRet);
			}
		}
		return forRet;
	}
	
	private long mId;
	private String mUserName;
	private String mIdString;
	private String mUserScreenName;
	private Connections mConnections;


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


	public static class Connections {
		private boolean mIsFollowing;
		public boolean isFollowing() {
			return mIsFollowing;
		}

		public boolean isFollowingBy() {
			return mIsFollowingBy;
		}

		private boolean mIsFollowingBy;
		/**
		 * Matches entries case-insensitively and ignores any other value; a null array leaves both
		 * flags false, and ["following", "blocking"] sets only isFollowing.
		 */
		public Connections(JSONArray jsonArray) throws JSONException {
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					String status = jsonArray.getString(i);
					if (status != null) {
						if (status.equalsIgnoreCase("following")) {
							mIsFollowing = true;
						} else if (status.equalsIgnoreCase("followed_by")) {
							mIsFollowingBy = true;
						}
					}
				}
			}
		}
	}
	
}
