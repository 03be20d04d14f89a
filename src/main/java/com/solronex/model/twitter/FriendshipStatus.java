/*
 * Parses the relationship between a source and a target user from JSON holding "source" and
 * "target" objects. Only the target's screen name and id come from target; every flag comes from
 * source. The JSON constructor then folds following and followed_by into one STATUS value, and
 * turns any JSONException into a TwitterException with code 4 after logging it.
 */
package com.solronex.model.twitter;

import android.os.Build;

import com.solronex.helper.LogHelper;
import com.solronex.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendshipStatus {

	private String sourceUser;
	private String destUser;
	private long sourceUserId;
	private long destUserId;
	private boolean isBlocking;
	private boolean isMarkedSpam;
	private boolean allReplies;
	private boolean followedBy;
	private boolean following;
	private boolean canDm;
	private boolean notificationsEnabled;
	private boolean wantRetweets;
	/**
	 * Stays NOT_FOLLOWING when neither following nor followed_by is set, because the JSON
	 * constructor assigns it only in its three positive branches.
	 */
	private STATUS followStatus = STATUS.NOT_FOLLOWING;
	
	public FriendshipStatus(String sourceUser, String destUser,
			long sourceUserId, long destUserId, boolean isBlocking,
			boolean isMarkedSpam, boolean allReplies, boolean followedBy,
			boolean following, boolean canDm, boolean notificationsEnabled,
			boolean wantRetweets) {
		super();
		this.sourceUser = sourceUser;
		this.destUser = destUser;
		this.sourceUserId = sourceUserId;
		this.destUserId = destUserId;
		this.isBlocking = isBlocking;
		this.isMarkedSpam = isMarkedSpam;
		this.allReplies = allReplies;
		this.followedBy = followedBy;
		this.following = following;
		this.canDm = canDm;
		this.notificationsEnabled = notificationsEnabled;
		this.wantRetweets = wantRetweets;
	}


	public FriendshipStatus(JSONObject jsonObject) throws TwitterException {
		try {
			// source and target are the only required keys, and a missing one throws here. Every
			// other field uses opt lookups, so a missing key gives null for names, 0 for ids and
			// false for flags.
			JSONObject source = jsonObject.getJSONObject("source");
			JSONObject target = jsonObject.getJSONObject("target");
	
			destUser = jsonGet("screen_name", target);
			destUserId = target.optLong("id");
			sourceUser = jsonGet("screen_name", source);
			sourceUserId = source.optLong("id");
			isBlocking = source.optBoolean("blocking");
			isMarkedSpam = source.optBoolean("marked_spam");
			allReplies = source.optBoolean("all_replies");
			followedBy = source.optBoolean("followed_by");
			following = source.optBoolean("following");
			canDm = source.optBoolean("can_dm");
			notificationsEnabled = source.optBoolean("notifications_enabled");
			wantRetweets = source.optBoolean("want_retweets");
			// The combined case must be tested first or FOLLOWING would absorb it: following and
			// followed_by both true gives FRIENDS, following alone FOLLOWING, followed_by alone
			// FOLLOWED.
			if (following && followedBy) {
				followStatus = STATUS.FRIENDS;
			}
			else if (following) {
				followStatus = STATUS.FOLLOWING;
			}
			else if (followedBy) {
				followStatus = STATUS.FOLLOWED;
			}
		} catch (JSONException tdE) {
			LogHelper.logException(tdE);
			throw new TwitterException("Json parser failed in FriendshipStatus", 4);
		}
	}

	/**
	 * Same mapping as in FriendshipLookupStatus: missing or empty values become null, any other
	 * value a new String copy.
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

	public String getSourceUser() {
		return sourceUser;
	}

	public String getDestUser() {
		return destUser;
	}


	public long getSourceUserId() {
		return sourceUserId;
	}


	public long getDestUserId() {
		return destUserId;
	}


	public boolean isBlocking() {
		return isBlocking;
	}


	public boolean isMarkedSpam() {
		return isMarkedSpam;
	}


	public boolean isAllReplies() {
		return allReplies;
	}


	public boolean isFollowedBy() {
		return followedBy;
	}


	public boolean isFollowing() {
		return following;
	}


	public boolean isCanDm() {
		return canDm;
	}


	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}


	public boolean isWantRetweets() {
		return wantRetweets;
	}

	public STATUS getFollowStatus() {
		return followStatus;
	}


	/**
	 * FOLLOWED is set when only followed_by is true, FRIENDS when both following and followed_by
	 * are.
	 */
	public enum STATUS {
		NOT_FOLLOWING,
		FOLLOWING,
		FOLLOWED,
		FRIENDS,
	}

}
