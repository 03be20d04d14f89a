/*
 * Models a Twitter-style user built from JSON, from explicit values or from an Android Parcel.
 * getUsers parses a response body that is either an object holding a "users" array and an optional
 * "next_cursor", or a bare array, and builds one User per element. The paging cursor is kept in a
 * static field shared by every instance, so getCursor reports whatever the most recent
 * object-shaped response carried. Each JSON field is read in its own guarded step, so a missing or
 * mistyped field keeps its default instead of aborting the whole parse. writeToParcel and the
 * private Parcel constructor must keep exactly the same field order for a round trip to work.
 */
package com.lantator.model.twitter;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.lantator.helper.UCLogger;
import com.lantator.helper.util.SimpleMD5;
import com.lantator.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    private static final String TAG = "User";

    /**
     * Set only through assignToAccountId; it is not parsed, not written to a Parcel and not part
     * of equals or hashCode.
     */
    private int mBelongsToAccountId;
    private String displayZone;
    public long id;
    public final String location;
    public final String name;
    public String profileImageUrl;
    public String screenName;
    public String website = null;
    public String description;
    public boolean protectedUser;
    /**
     * Holds 1 or 0 rather than a boolean, taken from the JSON "following" flag; the int form is
     * what gets parcelled and hashed.
     */
    public int following = 0;
    public long favorites_count;
    public long followers_count;
    public long friends_count;
    public long statuses_count = 0;
    /**
     * Static, so the last getUsers call on any thread wins; it becomes -1 when an object response
     * has no "next_cursor" and is left untouched by bare-array responses.
     */
    static long current_cursor=-1;
    public Tweet tweet;
    private boolean isInCircle;
    public String timezone;
    public boolean geolocation_enabled = false;
    public boolean verified;
    public long in_reply_to_user_id;
    public boolean featured = false;
    
    static final String[] POSSIBLE_ROOT_NAMES = new String[]{"user", "sender", "recipient"};

	/**
	 * Starts every count at zero and timezone at an empty string, whereas the JSON constructors
	 * leave timezone null when "time_zone" is absent.
	 */
	public User(long userId, String username, String screen_name,
			String userLocation, String description1, String img, String url,
	boolean isProtected,boolean isverifed) {
		this.id = userId;
		this.name = username;
		this.screenName = screen_name;
		this.location = userLocation;
		this.description = description1;
		this.profileImageUrl = img;
		this.website = url;
		this.protectedUser = isProtected;
		this.followers_count = 0;
		this.friends_count = 0;
		this.favorites_count = 0;
		this.timezone = "";
		this.verified=isverifed;

	}
	
	
	public void assignToAccountId(int accountId) {
        mBelongsToAccountId = accountId;
    }

    public int belongsToAccountId() {
        return mBelongsToAccountId;
    }
	
	
	/**
	 * Every field is read independently: if "id" is missing, id stays 0, and a bad "verified"
	 * value prints a stack trace but parsing continues with verified false.
	 */
	public User(JSONObject json) throws TwitterException {

		try {
			id = json.getLong("id");
		} catch (Exception e) {
		}

		name = jsonGet("name", json);
		screenName = jsonGet("screen_name", json);
		location = jsonGet("location", json);
		 try {
             this.verified=json.getBoolean("verified");
         } catch (JSONException e) {
            e.printStackTrace();
         }
		
		// Normalises description so callers never see null: an absent key gives null from jsonGet
		// and the literal text "null" is treated the same, and both become "".
		try {
			description = jsonGet("description", json);
			if (description != null)
				if (description.equals("null"))
					description = "";

			if (description == null)
				description = "";

		} catch (Exception e) {
			description = "";
		}
		
	    
		try {
	           if(json.has("display_zone"))
	    			displayZone = jsonGet("display_zone", json);
        } catch (Exception e) {    
        }
		 
		 try {
	           if(json.has("featured"))
				featured = json.getBoolean("featured");
        } catch (Exception e) {
        	featured = false;    
        }
		 
		// Stays null when the key is absent or empty, which getAvatarHash cannot handle because it
		// calls contains on this value.
		String imgUrl = jsonGet("profile_image_url", json);

		if (imgUrl == null)
			imgUrl = null;
		profileImageUrl = imgUrl;
		
		try {
			String url = jsonGet("url", json);
			website = url;
		} catch (Exception e) {
		}
		
		// Like description, website ends up "" rather than null or the text "null", so callers can
		// use it without a null check.
		if (website == null || website.toString().compareTo("null") == 0) {

			website = "";
		}
		try {
	           if(json.has("geo_enabled"))
				geolocation_enabled = json.getBoolean("geo_enabled");

        } catch (Exception e) {       
        }
		
		try {
			statuses_count = json.getInt("statuses_count");

		} catch (Exception e) {

		}
		
		try {
			
			protectedUser = json.getBoolean("protected");
		} catch (Exception e) {

		}
		try {
			
			followers_count = json.getLong("followers_count");
		} catch (Exception e) {

		}
		
		try {
			
			friends_count = json.getLong("friends_count");
		} catch (Exception e) {

			friends_count = 0;
		}
		try {
			
			favorites_count = json.getLong("favourites_count");
		} catch (Exception e) {

			favorites_count = 0;
		}
		
		try {
			
			// A missing or non-boolean "following" value resets the field to 0.
			following = (json.getBoolean("following") ? 1 : 0);
		} catch (Exception e) {

			following = 0;
		}
		
		// Unlike description and website, timezone is left null when "time_zone" is absent or
		// empty.
		timezone = jsonGet("time_zone",json);
		
		
	}

	/**
	 * Repeats the parse of the single-argument constructor and also attaches status as the user's
	 * tweet; here a bad "verified" value is ignored silently. getUsers calls this with a null
	 * status.
	 */
	public User(JSONObject json, Tweet status) throws TwitterException {

		try {
			id = json.getLong("id");

		} catch (Exception e) {

		}

		name = jsonGet("name", json);
		screenName = jsonGet("screen_name", json);
		try {
			this.verified=json.getBoolean("verified");
		} catch (Exception e) {};
		tweet = status;

		location = jsonGet("location", json);

		try {
			description = jsonGet("description", json);
			if (description == null || description.equals("null"))
				description = "";

		} catch (Exception e) {
			description = "";
		}
		
		try {
	           if(json.has("display_zone"))
	    			displayZone = jsonGet("display_zone", json);
        } catch (Exception e) {    
        }
		 
		 try {
	           if(json.has("featured"))
				featured = json.getBoolean("featured");
        } catch (Exception e) {
        	featured = false;    
        }
		
		String imgUrl = jsonGet("profile_image_url", json);

		if (imgUrl == null)
			imgUrl = null;
		profileImageUrl = imgUrl;
		
		try {
			String url = jsonGet("url", json);
			website = url;
		} catch (Exception e) {
		}
		

		if (website == null || website.toString().compareTo("null") == 0) {

			website = "";
		}

		 try {
	           if(json.has("geo_enabled"))
				geolocation_enabled = json.getBoolean("geo_enabled");

        } catch (Exception e) {       
        }
		 
		try {
			statuses_count = json.getInt("statuses_count");

		} catch (Exception e) {
		}
		
		try {
			
			protectedUser = json.getBoolean("protected");
		} catch (Exception e) {

		}
		
		try {
			
			followers_count = json.getLong("followers_count");
		} catch (Exception e) {

		}
		
		try {
			
			friends_count = json.getLong("friends_count");
		} catch (Exception e) {

			friends_count = 0;
		}
		
		try {
			
			favorites_count = json.getLong("favourites_count");
		} catch (Exception e) {

			favorites_count = 0;
		}
		
		try {
			
			following = (json.getBoolean("following") ? 1 : 0);
		} catch (Exception e) {

			following = 0;
		}
		
		timezone = jsonGet("time_zone",json);
		
	}

    /**
     * Returns an empty list from Collections.emptyList, which cannot be modified, when the body is
     * blank; otherwise it returns a new ArrayList in response order. Any JSONException that
     * escapes the inner fallback is wrapped in a TwitterException.
     */
    public static List<User> getUsers(String userData) throws TwitterException {
        if (userData.trim().equals("")) {
            return Collections.emptyList();
        }
        try
        {

            JSONArray usersItems = null;
            List<User> users = new ArrayList<User>();
            try
            {
                // Only an untrimmed leading brace selects the object path; for example "  {…}" is
                // tried as an array, fails, is retried as an array in the catch block and ends as
                // a TwitterException.
                if(userData.startsWith("{"))
                {
                    UCLogger.d(TAG,"Creating JSONObject");
                    JSONObject jso = new JSONObject(userData);
                    usersItems = jso.getJSONArray("users");
                    if(jso.has("next_cursor"))
                    {
                    	current_cursor = jso.getLong("next_cursor");
                    }
                    else
                    {
                    	 current_cursor = -1;
                    }
                }
                else
                {
                    UCLogger.d(TAG,"Creating JSONOArray instead of JSONObject");
                    usersItems = new JSONArray(userData);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
                usersItems = new JSONArray(userData);
            }
            // Each element must be a JSON object; a number or string element makes getJSONObject
            // throw and the whole call fails.
            for(int i = 0; i < usersItems.length(); i++)
            {
                JSONObject userObj = usersItems.getJSONObject(i);
                User user = new User(userObj, null);                
                users.add(user);
            }

            return users;
        }
        catch(JSONException jsone){
            throw new TwitterException(jsone);
        }
    }

    /**
     * Returns the cursor from the most recent getUsers call that saw an object body, or -1 before
     * any such call.
     */
    public static long getCursor()
    {
    	return current_cursor;
    }
	/**
	 * Builds a file name of screenName, "_", SimpleMD5.MD5 of the id's decimal text, then an
	 * extension taken from the last dot in profileImageUrl. For ".../a.png" the suffix ".png" has
	 * length 4, so it is kept; for ".jpeg" (length 5), or a URL whose only dot is in the host (for
	 * example ".com/img"), ".jpg" is used; with no dot at all, the whole URL is appended.
	 * profileImageUrl must not be null.
	 */
	public String getAvatarHash() {
		if (profileImageUrl.contains(".")) {
			if (profileImageUrl.substring(profileImageUrl.lastIndexOf('.'))
					.length() > 4)
				return screenName
						+ "_"
						+ SimpleMD5.MD5(String.valueOf(id)) + ".jpg";

			else
				return screenName
						+ "_"
						+ SimpleMD5.MD5(String.valueOf(id))
						+ profileImageUrl.substring(profileImageUrl
								.lastIndexOf('.'));
		} else
			return screenName
					+ "_"
					+ SimpleMD5.MD5(String.valueOf(id))
					+ profileImageUrl;

	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getWebsite() {
		return website;
	}

	public boolean isProtectedUser() {
		return protectedUser;
	}

	@Override
	public String toString() {
		return screenName;
	}

	public boolean isFeatured() {

		return featured;
	}

	public String getDisplayZone() {
		return displayZone;
	}
	
	
	/**
	 * Returns null for an absent key or an empty value, because optString yields "" in both cases,
	 * so callers cannot tell the two apart. Any other value is returned as a new String; both SDK
	 * branches make a copy.
	 */
	protected static String jsonGet(String object, JSONObject json) {

		String value = json.optString(object);
		if ("".equals(value))
			value = null;
		else {
			if (Build.VERSION.SDK_INT < 9) {
				value = new String(value.toCharArray());
			} else {
				value = new String(value);
			}
		}
		return value;
	}

	public boolean isInCircle() {
		return isInCircle;
	}

	public void setInCircle(boolean isInCircle) {
		this.isInCircle = isInCircle;
	}

	/**
	 * Combines every field compared in equals using the usual multiplier of 31, folding each long
	 * into an int with its upper half XORed in and mapping booleans to 1231 or 1237. The attached
	 * tweet is included, so its hash affects this one; the account id is left out.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result
				+ ((displayZone == null) ? 0 : displayZone.hashCode());
		result = prime * result
				+ (int) (favorites_count ^ (favorites_count >>> 32));
		result = prime * result + (featured ? 1231 : 1237);
		result = prime * result
				+ (int) (followers_count ^ (followers_count >>> 32));
		result = prime * result + following;
		result = prime * result + (int) (friends_count ^ (friends_count >>> 32));
		result = prime * result + (geolocation_enabled ? 1231 : 1237);
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result
				+ (int) (in_reply_to_user_id ^ (in_reply_to_user_id >>> 32));
		result = prime * result + (isInCircle ? 1231 : 1237);
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((profileImageUrl == null) ? 0 : profileImageUrl.hashCode());
		result = prime * result + (protectedUser ? 1231 : 1237);
		result = prime * result
				+ ((screenName == null) ? 0 : screenName.hashCode());
		result = prime * result
				+ (int) (statuses_count ^ (statuses_count >>> 32));
		result = prime * result
				+ ((timezone == null) ? 0 : timezone.hashCode());
		result = prime * result + ((tweet == null) ? 0 : tweet.hashCode());
		result = prime * result + (verified ? 1231 : 1237);
		result = prime * result + ((website == null) ? 0 : website.hashCode());
		return result;
	}


	/**
	 * Compares the same fields as hashCode, so equal users always hash alike; two users with the
	 * same id but different counts or tweet are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (displayZone == null) {
			if (other.displayZone != null)
				return false;
		} else if (!displayZone.equals(other.displayZone))
			return false;
		if (favorites_count != other.favorites_count)
			return false;
		if (featured != other.featured)
			return false;
		if (followers_count != other.followers_count)
			return false;
		if (following != other.following)
			return false;
		if (friends_count != other.friends_count)
			return false;
		if (geolocation_enabled != other.geolocation_enabled)
			return false;
		if (id != other.id)
			return false;
		if (in_reply_to_user_id != other.in_reply_to_user_id)
			return false;
		if (isInCircle != other.isInCircle)
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (profileImageUrl == null) {
			if (other.profileImageUrl != null)
				return false;
		} else if (!profileImageUrl.equals(other.profileImageUrl))
			return false;
		if (protectedUser != other.protectedUser)
			return false;
		if (screenName == null) {
			if (other.screenName != null)
				return false;
		} else if (!screenName.equals(other.screenName))
			return false;
		if (statuses_count != other.statuses_count)
			return false;
		if (timezone == null) {
			if (other.timezone != null)
				return false;
		} else if (!timezone.equals(other.timezone))
			return false;
		if (tweet == null) {
			if (other.tweet != null)
				return false;
		} else if (!tweet.equals(other.tweet))
			return false;
		if (verified != other.verified)
			return false;
		if (website == null) {
			if (other.website != null)
				return false;
		} else if (!website.equals(other.website))
			return false;
		return true;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as ints 1 or 0 and the tweet may be null. Adding or reordering a field
     * here requires the same change in the Parcel constructor, otherwise later fields are read
     * from the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeLong(id);
        dest.writeString(location);
        dest.writeString(name);
        dest.writeString(profileImageUrl);
        dest.writeInt(protectedUser ? 1 : 0);
        dest.writeString(screenName);
        dest.writeString(website);
        dest.writeInt(following);
        dest.writeLong(followers_count);
		dest.writeLong(friends_count);
		dest.writeLong(favorites_count);
		dest.writeLong(statuses_count);
		dest.writeString(timezone);
		dest.writeInt(geolocation_enabled ? 1 : 0);
		dest.writeLong(in_reply_to_user_id);
		dest.writeInt(featured ? 1 : 0);
		dest.writeParcelable(tweet, 0);
		dest.writeString(displayZone);
		dest.writeLong(current_cursor);
		dest.writeInt(verified ? 1 : 0);

    }

    /**
     * Reads fields in the exact order of writeToParcel; booleans are true for any positive int.
     * isInCircle and the account id are not in the Parcel, so a copy read back has them false and
     * 0 and may not equal the original.
     */
    private User(Parcel in)
    {
        this.description = in.readString();
        this.id = in.readLong();
        this.location = in.readString();
        this.name = in.readString();
        this.profileImageUrl = in.readString();
        this.protectedUser = in.readInt() > 0;
        this.screenName = in.readString();
        this.website = in.readString();
        this.following = in.readInt();
        this.followers_count = in.readLong();
        this.friends_count = in.readLong();
        this.favorites_count = in.readLong();
        this.statuses_count = in.readLong();
        this.timezone = in.readString();
        this.geolocation_enabled = in.readInt() > 0;
        this.in_reply_to_user_id = in.readLong();
        this.featured = in.readInt() > 0;
        // Uses Tweet's class loader so the nested Parcelable can be found; a null tweet written
        // earlier is read back as null.
        this.tweet = in.readParcelable(Tweet.class.getClassLoader());
        this.displayZone = in.readString();
        // The cursor value written with this user is read and discarded, so the static cursor
        // shared by all users keeps its current value.
        in.readLong();
        this.verified=in.readInt()>0;
    }

    /**
     * Android uses this creator to rebuild users and arrays of users from a Parcel, delegating to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

}
