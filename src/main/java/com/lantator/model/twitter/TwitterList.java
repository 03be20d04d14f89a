/*
 * Models a list, identified by owner and name, that can be built from an API JSON object, from a
 * "/owner/name" URI, from plain values, or as a bare label, and saved as a row of the
 * subscribedlists table. getLists parses a response that is either a cursored object holding a
 * "lists" array or a bare array, and builds each element with the JSON constructor. That
 * constructor splits the "uri" field into owner and name with the two URI helpers, and getUri
 * joins them back. equals and hashCode look only at owner and name, so the same list under two
 * accounts compares equal. cacheTwitterList fetches one list through the API wrapper and hands it
 * to saveList2DB, which writes it with account -1.
 */
package com.lantator.model.twitter;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterList {

    public static final String LISTS_TABLE = "subscribedlists";

    public String listname;
    /**
     * Set only by the label constructor; label instances have no owner or account.
     */
    public boolean isLabel;
    public String listowner;
    public boolean is_public;
    private int account;
    public String descriptiveName;
    public String imageUserUri;
    private int subscriber_count;
    private int member_count;
    /**
     * Static and shared by every caller, so it always holds the next_cursor of the most recent
     * cursored response parsed, whichever account it came from.
     */
    static long current_cursor = -1;
    public boolean isMyList;
    
    @Override
    public int hashCode() {
        // Uses the same two fields as equals so that equal lists hash alike; a null field
        // contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((listname == null) ? 0 : listname.hashCode());
        result = prime * result
                + ((listowner == null) ? 0 : listowner.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TwitterList other = (TwitterList) obj;
        // Null-safe comparison: two null names match, while null against non-null does not.
        if (listname == null) {
            if (other.listname != null)
                return false;
        } else if (!listname.equals(other.listname))
            return false;
        if (listowner == null) {
        	if (other.listowner != null)
        		return false;
        } else if (!listowner.equals(other.listowner))
            return false;
        return true;
    }

    /**
     * Returns an empty list for blank input or "[]"; data must not be null because trim is called
     * on it.
     */
    public static List<TwitterList> getLists(String data, TwitterAccount account) throws TwitterException {
		List<TwitterList> lists = new ArrayList<TwitterList>();
		if (data.trim().equals("[]") || data.trim().equals(""))
			return lists;

		try {
			JSONArray arr = null;
			JSONObject pobj = null;
			lists.clear();
			// A substring test chooses the format: a body containing a "lists" key is parsed as a
			// cursored wrapper object, anything else as a bare JSON array.
			if (data.contains("\"lists\":")) {
				pobj = new JSONObject(data);
        // If "lists" is missing or is not an array, an empty list is returned and current_cursor
        // keeps its old value.
        try {
  				arr = pobj.getJSONArray("lists");
        } catch (Exception e) {
          return lists;
        }
				// A missing next_cursor throws JSONException, which the outer catch turns into a
				// TwitterException.
				current_cursor = pobj.getLong("next_cursor");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					TwitterList u = new TwitterList(obj, account);
					lists.add(u);
				}
			} else {
				arr = new JSONArray(data);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					TwitterList u = new TwitterList(obj, account);
					lists.add(u);
				}
			}
		} catch (JSONException e) {
			// Any parse failure becomes a TwitterException; a body containing the rate-limit text
			// gets the dedicated message with code 2, otherwise the JSONException is wrapped.
			throw (data.contains("Rate limit exceeded.")) ? new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.", 2) : new TwitterException(e);
		}
		return lists;
	}
    
    public String toString() {
        return "@" + listowner + "/" + listname;
    }
    
    /**
     * Expects "/owner/name". For "/alice/friends" the search from index 3 finds the slash at 6,
     * and substring(7) gives "friends"; any remaining slashes are removed.
     */
    public static String getListNameFromUri(String listUri) {
    	int index = listUri.indexOf("/", 3);
    	return listUri.substring(index + 1).replace("/", ""); 
    }
    
    /**
     * For "/alice/friends" the first slash at or after index 2 is at 6, so substring(1, 6) gives
     * "alice".
     */
    public static String getListOwnerFromUri(String listUri) {
    	int index = listUri.indexOf("/", 2);
    	return listUri.substring(1, index).replace("/", "");
    }

    public TwitterList(String listowner, String listname, boolean is_public, int accountId) {
        this.listname = listname;
        this.listowner = listowner;
        this.is_public = is_public;
        this.setAccount(accountId);
    }
    
    public TwitterList(String listowner, String listname, boolean is_public, int accountId, String imageUserUri, int subscriber_count, int member_count) {
        this.listname = listname;
        this.listowner = listowner;
        this.is_public = is_public;
        this.setAccount(accountId);
        this.imageUserUri = imageUserUri;
        this.subscriber_count = subscriber_count;
        this.member_count = member_count;
    }
    
    /**
     * Creates a label: only the name is set, so owner stays null and account stays 0.
     */
    public TwitterList(String labelName) {
        this.listname = labelName;
        isLabel = true;
    }
    
	/**
	 * The inverse of the two URI helpers: owner "alice" and name "friends" give "/alice/friends".
	 */
	public String getUri() {
		return "/" + listowner + "/" + listname;
	}
	
	/**
	 * Owner "Alice" and name "Friends" give "alice-friends.png".
	 */
	public String getImageHash() {
		return (listowner + "-" + listname).toLowerCase() + ".png";
	}
	
	/**
	 * The side string is prepended to listname with no separator, and ".png" is appended.
	 */
	public String getImageUri(String side) {
		return "http://api.vendor.example/tweetupintro/channels/" + side + listname + ".png"; 
	}
	
	public String getImageUserUri() {
		return imageUserUri;
	}
	
    /**
     * Only owner, name and visibility are set; account and both counts stay 0.
     */
    public TwitterList(String listUri, boolean is_public) {
    	this.listname = getListNameFromUri(listUri);
    	this.listowner = getListOwnerFromUri(listUri);
    	this.is_public = is_public;
    }
    
    /**
     * Every key read here is required, and a missing one throws JSONException; is_public is true
     * only when mode equals "public" exactly, and the image URI comes from the nested user object.
     */
    public TwitterList(JSONObject obj, TwitterAccount account) throws JSONException {
		String listUri = obj.getString("uri");
    	this.listname = getListNameFromUri(listUri);
    	this.listowner = getListOwnerFromUri(listUri);
		this.is_public = obj.get("mode").equals("public") ? true : false;
		this.setAccount(account.getAccountId());
		this.descriptiveName = obj.getString("full_name");
		this.subscriber_count = obj.getInt("subscriber_count");
		User user = new User(obj.getJSONObject("user"));
		imageUserUri = user.getProfileImageUrl();
		this.member_count = obj.getInt("member_count");
	}
    
    public static void cacheTwitterList(String listUri, TwitterApiWrapper twitter, SQLiteDatabase db) {
    	final TwitterList list = twitter.getList(listUri, false);
    	// A null result from the wrapper skips the save; passing a null account stores the row
    	// with account -1.
    	if (list != null) saveList2DB(list, null, db);
    }

    public static void saveList2DB(TwitterList list, TwitterAccount account, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("uri", list.getUri());
    	values.put("listowner", list.getListowner());
		values.put("listname", list.getListname());
		values.put("imageurl", list.getImageUserUri());
		values.put("is_public", list.is_public());
		// Each saved row starts with notifications disabled.
		values.put("enablenotification", false);
    	values.put("subscriber_count", list.subscriber_count);
		values.put("member_count", list.member_count);
		if (account != null) values.put("account", account.getAccountId());
		else values.put("account", -1);
		// A failed insert, such as a constraint violation, is caught and only printed, so the
		// caller is never told.
		try {
			db.insertOrThrow(LISTS_TABLE, null, values);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
	public String getListname() {
		return listname;
	}

	public void setListname(String listname) {
		this.listname = listname;
	}

	public String getListowner() {
		return listowner;
	}

	public void setListowner(String listowner) {
		this.listowner = listowner;
	}

	public boolean is_public() {
		return is_public;
	}

	public void setIs_public(boolean is_public) {
		this.is_public = is_public;
	}

	/**
	 * Alias for getAccount, kept in step with setAccountId.
	 */
	public int getAccountId() {
		return getAccount();
	}

	public void setAccountId(int accountId) {
		this.setAccount(accountId);
	}

    public int getSubscriber_count() {
		return subscriber_count;
	}

	public void setSubscriber_count(int subscriber_count) {
		this.subscriber_count = subscriber_count;
	}

	public int getMember_count() {
		return member_count;
	}

	public void setMember_count(int member_count) {
		this.member_count = member_count;
	}

	public void setAccount(int account) {
		this.account = account;
	}

	public int getAccount() {
		return account;
	}
}
