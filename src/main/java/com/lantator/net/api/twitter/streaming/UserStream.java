/*
 * Parses each JSON message from a user stream connection and passes the result to the listener
 * kept by the superclass. A message with a "friends" array becomes an array of numeric ids for
 * friendsList. A message with an "event" key becomes a UserStreamEvent, and its event type decides
 * what, if anything, is attached as the target object. Messages with neither key are dropped
 * without a callback. The host and endpoint strings reach the superclass through the two
 * overridden getters.
 */
package com.lantator.net.api.twitter.streaming;

import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class UserStream extends TwitterStream {

	public UserStream(TwitterAccount account) {
		super(account);
	}

	@Override
	public String getStreamAddress() {
		return "userstream.twitter.com";
	}

	@Override
	public String getApiEndpoint() {
		return "user.json";
	}

	@Override
	protected void parseJsonData(JSONObject data) throws JSONException {
		// The "friends" check comes first, so a message carrying both keys is handled only as a
		// friends list; the ids are parsed only when a listener exists to receive them.
		if (data.has("friends")) {
			if (mListener != null) {
				long[] friends = parseFriendsIds(data.getJSONArray("friends"));
				mListener.friendsList(friends);
			}
		} else if (data.has(("event"))) {
			parseUserStreamEvent(data);
		}
	}
	
	private void parseUserStreamEvent(JSONObject data) throws JSONException {
		// Upper-casing with Locale.ROOT maps "list_member_added" to LIST_MEMBER_ADDED on any
		// device locale; an event name with no matching constant makes valueOf throw
		// IllegalArgumentException.
		UserStreamEvents event = UserStreamEvents.valueOf(data.getString("event").toUpperCase(Locale.ROOT));
		// Both users are required for every event type, because getJSONObject throws JSONException
		// when "target" or "source" is absent.
		User target = new User(data.getJSONObject("target"));
		User source = new User(data.getJSONObject("source"));
		UserStreamEvent streamEvent;
		switch (event) {
		case FAVORITE:
		case UNFAVORITE:
			// For favorite events the "target_object" is parsed as the tweet that was favorited or
			// unfavorited.
			streamEvent = new UserStreamEvent(event, target, source, Tweet.createFromJson(data.getJSONObject("target_object")));
			break;
		case LIST_CREATED:
		case LIST_DESTROYED:
		case LIST_UPDATED:
		case LIST_MEMBER_ADDED:
		case LIST_MEMBER_REMOVED:
		case LIST_USER_SUBSCRIBED:
		case LIST_USER_UNSUBSCRIBED:
			// For list events the same key is parsed as a list, built with the stream's account.
			streamEvent = new UserStreamEvent(event, target, source, new TwitterList(data.getJSONObject("target_object"), mAccount));
			break;
		default:
			// Every other event type carries no target object.
			streamEvent = new UserStreamEvent(event, target, source);
			break;
		}
		
		if (mListener != null) {
			mListener.onUserStreamEvent(streamEvent);
		}
		
	}

    private long[] parseFriendsIds(JSONArray inputArray) throws JSONException {
        long[] ids;
        // A null array yields an empty id array rather than null, so callers can iterate the
        // result without a check.
        if (inputArray == null) {
            ids = new long[0];
        } else {
            int length = inputArray.length();
            ids = new long[length];
            for (int i = 0; i < length; i++) {
                ids[i] = inputArray.getLong(i);
            }
        }
        return ids;
    }

}
