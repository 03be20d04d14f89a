package com.lantator.misc;

import android.util.Log;

import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Caches users and tweets through soft references.
 *
 */
public class RuntimeCache {
	private static final String TAG = "RuntimeCache";

	private static RuntimeCache instance;
	
	/**
	 * Both maps are static and shared by every caller. Values are soft references, so the GC may
	 * clear them under memory pressure.
	 */
	private static HashMap<String, SoftReference<User>> userCache = new HashMap<String, SoftReference<User>>();
	private static HashMap<Long, SoftReference<Tweet>> tweetCache = new HashMap<Long, SoftReference<Tweet>>();
	
	//Prevent construction from other classes.
	private RuntimeCache()
	{
		
	}
	
	/**
	 * Get a single instance of the cache.
	 * 
	 * @return - cache
	 */
	public static synchronized RuntimeCache getInstance(){
		if(instance==null)
			instance = new RuntimeCache();
		return instance;
	}		
	
	/**
	 * Add user into the cache.
	 * 
	 * @param user - user model
	 */
	public void addUser(User user){
		if (user != null){
			Log.d(TAG, "adding user");
			// Keyed by screenName. A later user with the same name replaces the earlier entry.
			userCache.put(user.screenName, new SoftReference<User>(user));
		}
	}
	
	/**
	 * Retrieve the user from the cache.
	 * 
	 * @param userName - twitter user name
	 * @return - user model
	 */
	public User getUser(String userName){		
		Log.d(TAG, "getUser " + userName);
		Log.d(TAG, "in cache? " + userCache.containsKey(userName));
		SoftReference<User> obj = userCache.get(userName);
		if(obj == null) {
			return null;
		}
		// A present key can still yield null once the GC cleared the referent. The stale entry is
		// removed, so the next lookup misses directly.
		User user = obj.get();
		if (user == null)
		{	
			Log.d(TAG,"Key exists, but value is null. User was deleted by GC.");
			userCache.remove(userName);
		}
		return user;			
	}
	
	/**
	 * Add tweet into the cache.
	 * 
	 * @param tweet - tweet model
	 */
	public void addTweet(Tweet tweet){
		if (tweet != null){
			Log.d(TAG, "adding tweet");
			// The id is boxed to Long. getTweet boxes the same way so the keys compare equal.
			tweetCache.put(tweet.id, new SoftReference<Tweet>(tweet));
		}
	}
	
	/**
	 * Retrieve tweet from the cache.
	 * 
	 * @param id - tweet id
	 * @return - tweet model
	 */
	public Tweet getTweet(long id){		
		Log.d(TAG, "getTweet with id=" + id);
		Long key = Long.valueOf(id);
		Log.d(TAG, "in cache? " + tweetCache.containsKey(key));
		SoftReference<Tweet> obj = tweetCache.get(key);
		if(obj == null) {
			return null;
		}
		Tweet tweet = obj.get();
		if (tweet == null)
		{	
			Log.d(TAG,"Key exists, but value is null. Tweet was deleted by GC.");
			tweetCache.remove(key);
		}
		return tweet;			
	}
	
	/**
	 * Clean up cache.
	 */
	public void clear(){
		userCache.clear();
		tweetCache.clear();
		// Only a request after the maps are emptied; the VM may ignore it.
		System.gc();
	}

}
