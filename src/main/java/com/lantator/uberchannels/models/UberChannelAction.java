/*
 * Holds one action parsed from a JSON object, a type code plus text and account fields, and passes
 * it to a listener on demand. The constructor maps the "type" string to one of four constants, or
 * -1 when unknown, and copies whichever optional keys exist. getChannels builds one action per
 * array element. peformAction calls the listener method matching the type and does nothing without
 * a listener or for type -1.
 */
package com.lantator.uberchannels.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberChannelAction {
	
	public static final int ACTION_TWEET = 1;
	public static final int ACTION_FOLLOW = 2;
	public static final int ACTION_FOLLOW_LIST = 3;
	public static final int ACTION_STATICTEXT = 4;
	
	/**
	 * Filled with replaceAll on "%s", not String.format.
	 */
	String STR_FOLLOW = "Follow %s";

	public int type = -1;
	public String title;
	String body;
	String screen_name;
	String list_name;
	String name;
	long id;

	OnUberChannelActionListener channelActionsListener;

	public UberChannelAction(JSONObject obj) {
		try {
			// A missing "type" throws here and the catch skips every other field, leaving type at
			// -1.
			type = parseType(obj.getString("type"));
			if (obj.has("tweet")) {
				body = obj.getString("tweet");
			}
			if (obj.has("call_to_action")) {
				title = obj.getString("call_to_action");
			}
			if (obj.has("screen_name")) {
				screen_name = obj.getString("screen_name");
			}
			if (obj.has("name")) {
				name = obj.getString("name");
			}
			if (obj.has("id")) {
				id = obj.getLong("id");
			}
			// Read after "call_to_action", so "title" wins when both exist. Likewise "body"
			// overrides "tweet".
			if (obj.has("title")) {
				title = obj.getString("title");
			}
			if (obj.has("list_name")) {
				list_name = obj.getString("list_name");
			}
			if (obj.has("body")) {
				body = obj.getString("body");
			}

			// Defaults apply only to follow types. For example, screen_name "abc" gives "Follow
			// @abc", and with list_name "news" the list type gives "@abc/news".
			if (title == null) {
				if (type == ACTION_FOLLOW) {
					title = STR_FOLLOW.replaceAll("%s", "@"+screen_name);
				}
				if (type == ACTION_FOLLOW_LIST) {
					title = "@"+screen_name+"/"+list_name;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An element that is not an object is logged and skipped, so the result can be shorter than
	 * the array.
	 */
	public static ArrayList<UberChannelAction> getChannels(JSONArray channelsJ) {
		ArrayList<UberChannelAction> channels = new ArrayList<UberChannelAction>();
		for (int i = 0; i < channelsJ.length(); i++) {
			try {
				channels.add(new UberChannelAction(channelsJ.getJSONObject(i)));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return channels;
	}

	/**
	 * Matching is exact and case-sensitive. Any other string yields -1.
	 */
	private static int parseType(String type) {
		return type.equals("tweet")? ACTION_TWEET :
			type.equals("follow") ? ACTION_FOLLOW :
				type.equals("follow_list") ? ACTION_FOLLOW_LIST :
					type.equals("static_text") ? ACTION_STATICTEXT :
						-1;
	}

	public void setOnUberChannelActionListener(OnUberChannelActionListener listener) {
		channelActionsListener = listener;
	}

	public void peformAction() {
		if (channelActionsListener != null) {
			// Type -1 matches no case, so nothing is called.
			switch (type) {
			case ACTION_FOLLOW:
				channelActionsListener.onFollow(screen_name, name, id);
				break;
			case ACTION_FOLLOW_LIST:
				channelActionsListener.onFollowList(screen_name, name, id, list_name);
				break;
			case ACTION_TWEET:
				channelActionsListener.onTweet(title, body);
				break;
			case ACTION_STATICTEXT:
				channelActionsListener.onStaticText(title, body);
				break;
			}
		}
	}

	/**
	 * Subclasses must implement all four callbacks.
	 */
	public abstract static class OnUberChannelActionListener {
		public abstract void onFollow(String screen_name, String name, long id);
		public abstract void onFollowList(String screen_name, String name, long id, String list_name);
		public abstract void onTweet(String title, String body);
		public abstract void onStaticText(String title, String body);
	}
}
