/*
 * Keeps a process-wide in-memory cache of users keyed by screen name and tweets keyed by id. Each
 * value is held through a SoftReference, so the garbage collector may reclaim it under memory
 * pressure. A lookup returns null for both a missing key and a reclaimed value, and removes the
 * key in the second case. The maps are static, so every caller of the singleton shares them.
 */
package com.galvibex.misc;

import android.util.Log;

import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Class to handle the in-mem user and tweet cache.
 */
public class RuntimeCache {
	private static final String TAG = "RuntimeCache";

	private static RuntimeCache instance;

	/**
	 * Adding a user with a screen name that is already cached replaces the earlier entry.
	 */
	private static HashMap<String, SoftReference<User>> userCache = new HashMap<String, SoftReference<User>>();
	private static HashMap<Long, SoftReference<Tweet>> tweetCache = new HashMap<Long, SoftReference<Tweet>>();

	/**
	 * Created lazily on first call; the synchronized modifier keeps two threads from creating
	 * separate instances.
	 */
	public synchronized static RuntimeCache getInstance() {
		if (instance == null)
			instance = new RuntimeCache();

		return instance;
	}

	private RuntimeCache() {
	}

	public void addUser(User u) {
		if (u == null)
			return;

		Log.d(TAG, "adding user");
		userCache.put(u.screenName, new SoftReference<User>(u));
	}

	public User getUser(String sn) {
		Log.d(TAG, "getUser " + sn);
		Log.d(TAG, "in cache? " + userCache.containsKey(sn));
		SoftReference<User> ref = userCache.get(sn);
		if (ref == null)
			return null;
		else {
			User u = ref.get();
			// Removing the cleared entry means a later containsKey check reports the user as
			// absent.
			if (u == null) {
				Log.d(TAG, "Key exists, but value is null. User was deleted by GC.");
				userCache.remove(sn);
			}

			return u;
		}
	}

	public void addTweet(Tweet t) {
		if (t == null)
			return;

		Log.d(TAG, "adding tweet");
		tweetCache.put(t.id, new SoftReference<Tweet>(t));
	}

	public Tweet getTweet(long idl) {
		Log.d(TAG, "getTweet with id=" + idl);
		// The id is boxed once and reused for the contains, get and remove calls on the Long-keyed
		// map.
		Long id = idl;

		Log.d(TAG, "in cache? " + tweetCache.containsKey(id));
		SoftReference<Tweet> ref = tweetCache.get(id);
		if (ref == null)
			return null;
		else {
			Tweet t = ref.get();
			if (t == null) {
				Log.d(TAG, "Key exists, but value is null. Tweet was deleted by GC.");
				tweetCache.remove(id);
			}
			return t;
		}
	}

	/**
	 * Drops every entry from both maps, then asks the runtime to collect garbage.
	 */
	public void clear() {
		userCache.clear();
		tweetCache.clear();
		System.gc();
	}
}
