/*
 * Holds both sides of a relationship lookup: the source and target screen names and ids, plus the
 * source's relationship flags. The JSON constructor requires "source" and "target" objects. Every
 * other field is optional and defaults to false or 0, and empty screen names become null. It also
 * derives followStatus from following and followed_by, whereas the field-wise constructor leaves
 * followStatus at 0. Parse failures surface as TwitterException with code 4.
 */
package com.lantator.model.twitter;

import android.os.Build;

import com.lantator.helper.UCLogger;
import com.lantator.net.api.twitter.TwitterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detailed information about the relationship between two users.
 */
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
	// 0 = none, 1 = following, 2 = followed by, 3 = both
	private int followStatus = 0;

	public FriendshipStatus(String sourceUser, String destUser, long sourceUserId, long destUserId,
			boolean isBlocking, boolean isMarkedSpam, boolean allReplies, boolean followedBy,
			boolean following, boolean canDm, boolean notificationsEnabled, boolean wantRetweets) {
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

	public FriendshipStatus(JSONObject obj) throws TwitterException {
		try {
			final JSONObject source = obj.getJSONObject("source");
			final JSONObject target = obj.getJSONObject("target");
			destUser = jsonGet("screen_name", target);
			destUserId = target.optLong("id");
			sourceUser = jsonGet("screen_name", source);
			sourceUserId = source.optLong("id");
			// Each flag describes the source user's relationship to the target, so the flags are
			// read only from the source object.
			isBlocking = source.optBoolean("blocking");
			isMarkedSpam = source.optBoolean("marked_spam");
			allReplies = source.optBoolean("all_replies");
			followedBy = source.optBoolean("followed_by");
			following = source.optBoolean("following");
			canDm = source.optBoolean("can_dm");
			notificationsEnabled = source.optBoolean("notifications_enabled");
			wantRetweets = source.optBoolean("want_retweets");
			// Example: following true and followed_by false gives 1, both true gives 3, and
			// neither leaves the initial 0.
			if (following && followedBy) followStatus = 3;
			else if (following) followStatus = 1;
			else if (followedBy) followStatus = 2;
		} catch (JSONException e) {
			UCLogger.printStackTrace(e);
			throw new TwitterException("Json parser failed in FriendshipStatus", 4);
		}
	}

	protected static String jsonGet(final String key, final JSONObject jsonObj) {
		// Same helper as in FriendshipLookupStatus: a missing or empty value becomes null.
		final String val = jsonObj.optString(key);
		return "".equals(val) ? null : Build.VERSION.SDK_INT < 9 ? new String(val.toCharArray())
				: new String(val);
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

	public int getFollowStatus() {
		return followStatus;
	}
}
