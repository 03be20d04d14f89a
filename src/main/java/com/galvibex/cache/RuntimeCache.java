/*
 * Caches User objects by screen name in a static map of soft references, so the garbage collector
 * may reclaim them when memory runs low. A lazily created singleton gives access to it, and
 * clear() empties both the user and tweet maps and then asks for a collection.
 */
package com.galvibex.cache;

import android.util.Log;

import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class RuntimeCache {

	private static RuntimeCache instance;
	/**
	 * The maps are static, so every caller shares the same entries through any instance.
	 */
	private static HashMap<String, SoftReference<User>> users = new HashMap<String, SoftReference<User>>();
	private static HashMap<Long, SoftReference<Tweet>> tweets = new HashMap<Long, SoftReference<Tweet>>();
	
	private RuntimeCache(){
		
	}
	
	public static synchronized RuntimeCache getInstance(){
		if(instance == null)
			instance = new RuntimeCache();
		return instance;
	}
	
	public void addUser(User user){
		if(user != null){
			Log.d("RuntimeCache", "adding user");
			// A later user with the same screen name replaces the earlier entry.
			users.put(user.screenName, new SoftReference<User>(user));
		}
	}
	
	public User getUser(String screenName){
		Log.d("RuntimeCache", "getUser " + screenName);
		Log.d("RuntimeCache", "in cache? " + users.containsKey(screenName));
		SoftReference<User> ref = users.get(screenName);
		
		if(ref == null)
			return null;

		User user = ref.get();
		
		//If the key exists, but the value is null, the GC deleted the object
		//Now might be a good idea to remove the key as well
		if(user == null){
			Log.d("RuntimeCache", "Key exists, but value is null. User was deleted by GC.");
			users.remove(screenName);
		}
		
		// A null result means the name was never cached or its User was reclaimed, and callers
		// cannot tell which.
		return user;
	}
	
	public void clear(){
		users.clear();
		tweets.clear();
		System.gc();
	}
}
