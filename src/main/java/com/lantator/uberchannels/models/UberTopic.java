/*
 * Builds a tree of topics from a JSON array and keeps each topic's raw JSON and screen density so
 * it can be rebuilt from a Parcel. The public getLists turns a JSON string into root topics, and
 * the constructor recursively parses each topic's subtopics through the package-level getLists.
 * That helper links each kept child to its parent and calls setLevel, which sets depths and raises
 * maxLevelDown on every ancestor. Tree queries such as getRoot, getPath and isSubTopic rely on
 * these parent links and levels.
 */
package com.lantator.uberchannels.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UberTopic implements Parcelable {
	private static final String TAG = "UberTopic";

	public int level;
    public int maxLevelDown;
    public String name;
    public String title;
    public int id;
    public String description;
    public String category;
    public ArrayList<UberChannelAction> actions;
    public UberChannelTheme theme;
    public ArrayList<UberTopic> subtopics;
    UberTopic parent;
    /**
     * Children whose count is 0 or less are dropped during parsing.
     */
    int tweet_count = 0;
    private int density;
    /**
     * The unmodified JSON this topic was built from, written out in writeToParcel.
     */
    private final JSONObject source;
    
    /**
     * Leaves subtopics, theme and the text fields null, so hasChildren and the theme getters fail
     * on such a topic.
     */
    public UberTopic() {
    	super();
    	source = new JSONObject();
        maxLevelDown = level = 0;
        density = 0;
    }
    
    public UberTopic(JSONObject obj, int screenDensity) throws JSONException {
    	
    	super();
    	source = obj;
    	density = screenDensity;
        name = obj.getString("name");
        title = obj.getString("title");
        id = obj.getInt("id");
        description = obj.getString("description");
        category = obj.getString("category");
        if (obj.has("actions"))
        actions = UberChannelAction.getChannels(obj.getJSONArray("actions"));
        // Subtopics are parsed while this topic's level is still the field default 0, so each kept
        // subtopic gets level 1 for now; setLevel moves them down once this topic gets a parent.
        subtopics = getLists(this, obj.getJSONArray("subtopics"), screenDensity);

        if(obj.has("droid2"))
        	theme = new UberChannelTheme(obj.getJSONObject("droid2"), screenDensity);
        else if(obj.has("droid"))
            theme = new UberChannelTheme(obj.getJSONObject("droid"), screenDensity);
        
        // A missing "tweet_count" or "subtopics" key makes the getter throw JSONException, so the
        // whole topic is rejected.
        tweet_count = obj.getInt("tweet_count");
        // maxLevelDown was already raised by the subtopics and is kept
        level = 0;
	}
    
    
	/**
     * Convenience static parser method for parsing many topics.
     * 
     * @param list_json
     *            a topic array formatted as a JSON string
     * @return a List of topic objects
     * @throws TwitterException if the topics can't be parsed
     */
    public static List<UberTopic> getLists(String list_json, int screen_density) throws TwitterException {
        List<UberTopic> lists = new ArrayList<UberTopic>();
        // Blank input yields an empty list rather than an error.
        if (!(list_json.trim().equals(""))) {
            try {
                JSONArray arrAll = new JSONArray(list_json.replaceAll("\\n", ""));

                for (int i = 0; i < arrAll.length(); i++) {
                    JSONObject obj = arrAll.getJSONObject(i);
                    UberTopic u = new UberTopic(obj, screen_density);
                    lists.add(u);
                }
            } catch (Exception e) {
                Log.e(TAG, "UberTopic::getLists() Can't parse topics: " + e.getMessage());
                e.printStackTrace();
            	throw new TwitterException(e);
            }
        }
        return lists;
    }

    static ArrayList<UberTopic> getLists(UberTopic parent, JSONArray arr, int screen_density) throws TwitterException {
        ArrayList<UberTopic> lists = new ArrayList<UberTopic>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                UberTopic u = new UberTopic(arr.getJSONObject(i), screen_density);
                // The parent must be set before setLevel, because setLevel walks the parent chain
                // to raise maxLevelDown.
                if (u.tweet_count > 0) {
                	u.setParent(parent);
                    u.setLevel(parent.level+1);
                	lists.add(u);
                }
            }
    		return lists;
        } catch (JSONException e) {
			e.printStackTrace();
            throw new TwitterException(e);
        }
    }
    
    

    /**
     * For root A, child B and grandchild C: C first gets level 1 inside B's constructor, which
     * sets B.maxLevelDown to 1. When A links B, B.setLevel(1) raises A.maxLevelDown to 1 and
     * recurses with C.setLevel(2), raising both B and A to 2.
     */
    private void setLevel(int l) {
        level = l;
        // Raises maxLevelDown on every ancestor and moves already parsed subtopics down with this topic.
        for (UberTopic p = parent; p != null; p = p.parent) if (p.maxLevelDown<l) p.maxLevelDown = l;
        if (subtopics != null) for (UberTopic s : subtopics) s.setLevel(l+1);
    }

    private void setParent(UberTopic p) {
        parent = p;
    }
    
    @Override
    public String toString() {
    	return title;
    }

    /**
     * Returns everything after the last '/' in this Twitter list's URI. For
     * example, if the list URI is /TwitterAPI/team then you will get team.
     */
    public static String getListNameFromUri(String uri) {
        // For "/TwitterAPI/team" the slash found from index 3 is at 11, giving "team"; with no
        // later slash, indexOf gives -1 and the whole string without slashes is returned.
        return uri.substring(uri.indexOf("/", 3) + 1).replace("/", "");
    }

    /**
     * Returns everything up to the second '/' after the domain in this Twitter
     * list's URI. For example, if the list URI is /TwitterAPI/team then you
     * will get TwitterAPI.
     */
    public static String getListOwnerFromUri(String uri) {
        // Throws StringIndexOutOfBoundsException when there is no slash after index 2, because
        // indexOf then returns -1.
        return uri.substring(1, uri.indexOf("/", 2)).replace("/", "");
    }
    
    public String getImageHash() {
    	// Without a theme, id 7 and category "news" give "7news.png". With a theme, the name ends
    	// with "_avat_" and the MD5 of the avatar URI, so a new avatar gets a new file name.
    	return theme==null?(id+category+".png"):(new StringBuffer(theme.version).append("_avat_").append(SimpleMD5.MD5(theme.avatar))).toString();
    }
    
    /**
     * Requires a theme, or this throws NullPointerException.
     */
    public String getImageUri() {
    	return theme.avatar;
    }

    public String getLogoUri() {
    	return theme.logo;
    }

    public boolean hasChildren() {
    	return !subtopics.isEmpty();
    }

    /**
     * Climbs parent links until it reaches a topic with no parent and returns that topic's name. A
     * root returns its own name.
     */
    public String getRoot() {
    	UberTopic t = this;
    	do {
    		if (t.parent != null) {
    			t = t.parent;
    		}
    	}
    	while (!t.isRootLevel());
    	return t.name;
    }
    
    public boolean isRootLevel() {
    	return parent == null;
    }
    
    /**
     * True when no topic two levels below the root lies beneath this one. In the example at
     * setLevel, A and B both end with maxLevelDown 2, so neither counts as a subtopic.
     */
    public boolean isSubTopic() {
    	return maxLevelDown<2;
    }
    
    public UberTopic getParent() {
		return parent;
	}
    
    /**
     * The URL is built only from the numeric id.
     */
    public String getLink() {
    	return "http://api.tweetmixx.com/topics/"+id;
    }
    
    @Override
    public int hashCode() {
    	// The parent adds only its id, so hashing never climbs back up the tree. Subtopics are
    	// hashed recursively, which matches equals.
    	return (((((((((
    		(
    				(
    						(	(actions == null) ? 0 : actions.hashCode())	+31
    				)*31	+((category == null) ? 0 : category.hashCode()	)
    			)*31	+((description == null) ? 0 : description.hashCode())
    		)*31	+id
    	)*31	+level
    	)*31	+maxLevelDown
    )*31	+((name == null) ? 0 : name.hashCode())
    )*31	+((parent == null) ? 0 : parent.id)
    )*31	+((subtopics == null) ? 0 : subtopics.hashCode())
    )*31 +((title == null) ? 0 : title.hashCode())
    ) * 31 + tweet_count);
    }
    
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		UberTopic other = (UberTopic) obj;
		if (actions == null) {
			if (other.actions != null) return false;
		} else if (!actions.equals(other.actions)) return false;
		if (category == null) {
			if (other.category != null) return false;
		} else if (!category.equals(other.category)) return false;
		if (description == null) {
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		if (id != other.id) return false;
		if (level != other.level) return false;
		if (maxLevelDown != other.maxLevelDown) return false;
		if (name == null) {
			if (other.name != null) return false;
		} else if (!name.equals(other.name)) return false;
		// Parents are compared by id, not recursively, in step with hashCode.
		if (parent == null) {
			if (other.parent != null) return false;
		} else if (other.parent == null || parent.id != other.parent.id) return false;
		if (subtopics == null) {
			if (other.subtopics != null) return false;
		} else if (!subtopics.equals(other.subtopics)) return false;
		if (title == null) {
			if (other.title != null) return false;
		} else if (!title.equals(other.title)) return false;
		if (tweet_count != other.tweet_count) return false;
		return true;
	}

	
	public static final Parcelable.Creator<UberTopic> CREATOR = new Parcelable.Creator<UberTopic>() {
		 @Override
		 public UberTopic createFromParcel(Parcel source) {
			 UberTopic topic;
			 try {
				 // Reads the string and then the int, the same order writeToParcel writes them.
				 // Parsing the JSON again rebuilds the subtree, but the parent link is not
				 // restored, so the result is a root at level 0.
				 topic = new UberTopic(new JSONObject(source.readString()), source.readInt());
			 } catch (JSONException e) {
					UCLogger.e(TAG, "UberChannelTheme::createFromParcel - Failed to parse theme "+e.getMessage());
		        	// On bad JSON an empty topic is returned instead of an exception.
		        	topic = new UberTopic();
			 }
			return topic;
		 }
		 
		 @Override
		 public UberTopic[] newArray(int size) {
			 return new UberTopic[size];
		 }
	 };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source.toString());
		dest.writeInt(density);
	}
	
	public String getPath() {
		StringBuffer b = new StringBuffer();
		UberTopic t = this;
		do {
			// Each ancestor's title goes in front, so root A with child B gives "A/B/", with a
			// trailing slash.
			b.insert(0, t.title + "/");
			t = t.parent;
		}
		while (t != null);
		Log.i(TAG, "Path: "+b.toString());
		return b.toString();
	}

	public int getId() {
		return id;
	}
}
