/*
 * Keeps a local SQLite cache of Twitter timelines, mentions, direct messages, favorites,
 * followers, lists, saved searches, mutes, queued outgoing posts, Facebook news, timeline
 * positions, gaps and counters, and fills it from a TwitterApiWrapper. One lazily created instance
 * shares the static db and dbHelper fields, and init(Context) must run before other calls, because
 * getDatabase reads db and getTwitterApi returns the api field that init creates. The update
 * methods fetch through the wrapper, drop muted authors and keywords, insert rows into tweetcache
 * inside a transaction, then recompute the inner-circle flags. The multi-account methods switch
 * the wrapper's current account before each fetch, so that account is shared state changed as a
 * side effect. Queries here treat tweetcache type 0 as plain tweets, 2 as mentions and 3 as direct
 * messages.
 */
package com.lantator.dao.sqlite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lantator.R;
import com.lantator.activity.OutboxListing;
import com.lantator.activity.UberSocialBaseActivity;
import com.lantator.fragments.base.TimelineState;
import com.lantator.helper.DBHelper;
import com.lantator.helper.HashtagHelper;
import com.lantator.helper.UCLogger;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.model.Gap;
import com.lantator.model.MutedUser;
import com.lantator.model.OutboxItem;
import com.lantator.model.facebook.FacebookNewsModel;
import com.lantator.model.twitter.CommunicationEntity;
import com.lantator.model.twitter.DirectMessage;
import com.lantator.model.twitter.HashtagEntity;
import com.lantator.model.twitter.SavedSearch;
import com.lantator.model.twitter.SavedSearchCompat;
import com.lantator.model.twitter.Tweet;
import com.lantator.model.twitter.TwitterAccount;
import com.lantator.model.twitter.TwitterList;
import com.lantator.model.twitter.TwitterListArray;
import com.lantator.model.twitter.User;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;
import com.lantator.net.oauth.Keys;
import com.lantator.service.ConnectionAvailableReceiver;
import com.lantator.ui.ImageCache;
import com.lantator.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
This Class handles the sqlite database operations
 */
public class TwitterApiPlus {

	/**
	 * Copied into MAX_TWEETS by init, so every initialisation resets the incremental page size to
	 * 80.
	 */
	private static final int DEFAULT_MAXTWEETS = 80;
	public static final String HASHTAGS_TABLE = "hashtags";
	public static final String MUTE_TABLE = "muted";
	public static final String OUTBOX_TABLE = "outbox";
	public static final String FOLLOWERS_TABLE = "followers";
	public static final String SETTINGS_TABLE = "settings";
	public static final String SAVEDSEARCHES_TABLE = "savedsearches";
	public static final String LISTS_TABLE = "subscribedlists";
	/**
	 * Page size used by UpdateMessages when it is called with a null timeline. In that case it
	 * also keeps requesting older pages for as long as each page comes back with exactly this many
	 * tweets.
	 */
	private static final int MAX_TWEETLOAD_COUNT_BG_PROCESS = 250;
	/**
	 * The same resource id is passed to NotificationManager.notify in updateOutboxStatus, so each
	 * outbox update replaces the previous notification instead of adding a new one.
	 */
	public static final int OUTBOX_NOTIFICATIONS = R.string.info_saved_into_outbox;

	/**
	 * Null until the first init call. init uses this null check as its "not yet initialised" test,
	 * so only the first Context passed in is used.
	 */
	private static UTDatabaseOpenHelper dbHelper;

	/**
	 * Shared open handle. getDatabase reopens it through dbHelper when it has been closed, but
	 * cleanupdb, getAllFacebookNews, saveFacebookNews, clearFacebookCache, cacheSpaceAvailable and
	 * getCounterValues read the field directly.
	 */
	private static SQLiteDatabase db;

	/**
	 * Number of home timeline tweets requested when UpdateMessages has no since_id, that is, when
	 * nothing is cached yet for the account.
	 */
	private static int MAX_FIRST_FETCH_TWEETS = 50;
	private static TwitterApiPlus instance;

	private static String TAG = "Galvibex::TwitterApiPlus";

	/**
	 * Page size for incremental home timeline fetches (since_id > 0). It is static, so
	 * setMaxTweets on the singleton changes it for every caller until init sets it back to 80.
	 */
	public static int MAX_TWEETS=50;
	/**
	 * Created in init. Before init it is null, and the Update methods then return empty lists,
	 * while the other wrapper calls dereference it.
	 */
	private TwitterApiWrapper api;
	/**
	 * Group 1 holds the name: letters, digits, "_", "/" and "-". No mention starts right after "@",
	 * ":", "." or a word character (as in an e-mail address).
	 */
	public static final Pattern USER_MATCHER = Pattern.compile("(?<![\\w@:.])@([a-zA-Z0-9_/-]+)");
	/**
	 * Returns the same handle as getDatabase, reopened if it had been closed.
	 */
	public SQLiteDatabase getDB() {
		return getDatabase();
	}

	/**
	 * Synchronized so that two threads cannot create two instances. The private constructor sets
	 * nothing, so the returned object is not usable until init has run.
	 */
	public static synchronized TwitterApiPlus getInstance() {
		if (instance == null)
			instance = new TwitterApiPlus();
		return instance;
	}

	/**
	 * Writes the static MAX_TWEETS, which only UpdateMessages reads, and only for fetches with a
	 * since_id.
	 */
	public void setMaxTweets(int m) {
		MAX_TWEETS=m;
	}

	/**
	 * Private so that getInstance is the only way to get the shared object.
	 */
	private TwitterApiPlus() {
	}

	// Quotes a value for use in SQL, escaping single quotes
	private static String sqlQuote(String value) {
		// String.valueOf turns a null argument into the text "null", so a null value becomes the
		// quoted literal 'null' in SQL, not NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Removes every cached row for one account from five tables, one statement at a time and
	 * without a transaction. Any exception is printed and swallowed, so a failure part-way leaves
	 * the earlier deletes in effect.
	 */
	public void cleanupDbByAccountId(long account_id) {
		try {
            DBHelper.locksafeExecSQL(getDatabase(),"delete from tweetcache where account=" + account_id);
            DBHelper.locksafeExecSQL(getDatabase(),"delete from dmmessages where account=" + account_id);

            DBHelper.locksafeExecSQL(getDatabase(),"delete from followers where account=" + account_id);
            DBHelper.locksafeExecSQL(getDatabase(),"delete from outbox where account=" + account_id);
            DBHelper.locksafeExecSQL(getDatabase(),"delete from savedsearches where account=" + account_id);
        } catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Only the account id is used. It is widened to long and passed to the single-argument
	 * version.
	 */
	public void cleanupDbByAccountId(int account_id, long userId) {
		cleanupDbByAccountId(account_id);		
	}

	/**
	 * Deletes the account's favorite rows from tweetcache. trimFavoritesCacheForAccount and
	 * updateAllFavorites call it before inserting the favorites they want to keep.
	 */
	private void cleanupFavorites(int account_id) {
        DBHelper.locksafeExecSQL(getDatabase(),"delete from tweetcache where favorite=1 and account=" + account_id + ";");
	}

	/**
	 * The muted table holds user mutes as rows starting with "@" and keyword mutes as all other
	 * rows. hashtags=true counts the non-"@" rows. The count comes from the cursor's row count,
	 * not from COUNT(*), and expired rows are included.
	 */
	public int getMutesCount(boolean hashtags) {
		int count = 0;
		Cursor c = getDatabase().rawQuery("select screen_name from muted " +
				"where screen_name" + (hashtags ? " NOT" : "") + " LIKE '@%';", null);
		if (c != null) {
			c.moveToFirst();
			count = (c.getCount() >= 0 ? c.getCount() : 0);
			c.close();
		}
		return count;
	}

	public void muteUser(String screen_name, long muted_until, String avatar_url) {
		// isMutedU puts "@" in front of its argument, so a leading "@" is removed first. For
		// example, "@bob" becomes isMutedU("bob"), which looks for "@bob" and not "@@bob".
		if (!isMutedU(screen_name.startsWith("@") ? screen_name.substring(1) : screen_name)) {
			ContentValues values = new ContentValues();
			// Stored exactly as passed. getMutedUsersList only returns rows that start with "@",
			// and getMutedKeywordList returns the rest, so the prefix decides how the row is used.
			values.put("screen_name", screen_name);
			values.put("muted_until", muted_until);
			values.put("avatar_url", avatar_url);
			DBHelper.dbLockSafeInsert(getDatabase(),MUTE_TABLE, null, values);

		} else {
            // An existing mute gets a new expiry and avatar. COLLATE NOCASE makes "@Bob" match a
            // stored "@bob".
            DBHelper.locksafeExecSQL(getDatabase(),"update muted set muted_until="+muted_until+", avatar_url="+ sqlQuote(avatar_url) +" where screen_name="+sqlQuote(screen_name)+" COLLATE NOCASE;");
		}
	}

	/**
	 * Matches the stored text case-insensitively and as given, so a user mute must be removed with
	 * its "@" prefix.
	 */
	public void unMuteUser(String screen_name) {
        DBHelper.locksafeExecSQL(getDatabase(),"delete from muted where screen_name=" + sqlQuote(screen_name)+" COLLATE NOCASE;");
		
	}

	public boolean isMutedU(String screen_name) {
		boolean result = false;
		Cursor c;
		try {
			c = getDatabase().rawQuery("select screen_name from muted where screen_name="+sqlQuote("@"+screen_name)+" COLLATE NOCASE;", null);
			if (c.getCount() == 0) {
				result = false;
				c.close();
				c = null;
			} else {
				c.close();
				c = null;
				result =  true;
			}
		} catch (Exception e) { result=false; }
		return result;

	}

	public long mutedUserTimeout(String screen_name) {
		long result = 0;
		Cursor c;
			c = getDatabase().rawQuery("select muted_until from muted where screen_name="+sqlQuote("@"+screen_name)+" COLLATE NOCASE;", null);
			if (c.moveToFirst()) {
				result=c.getLong(0);
				c.close();
				c = null;
			} else {
				c.close();
				c = null;			
			}

		return result;

	}	
	
	/**
	 * Upsert on the settings table: try an update first and insert only when no row changed. The
	 * key is placed inside single quotes as is, so keys are expected to be plain identifiers.
	 */
	public static void putString(SQLiteDatabase db, String key, String value) {
			ContentValues values = new ContentValues();
			values.put("valtext", value);	
			// dbLockSafeUpdate returns 0 both for "no such key" and for a swallowed SQLException,
			// so either case falls through to an insert.
			int rows = dbLockSafeUpdate(db, SETTINGS_TABLE, values,
					"vkey='" + key + "'", null);
			if (rows == 0) {
				values.put("vkey", key);
				DBHelper.dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
			}

	}

	/**
	 * Text settings live in valtext and numeric ones in valnumber. This reads valtext of the first
	 * matching row, or returns defvalue when the key has no row.
	 */
	public static String getString(SQLiteDatabase db, String key,
			String defvalue) {
		String result = defvalue;
		Cursor c;
		c = db.rawQuery(
				"select valtext from settings where vkey='" + key + "'", null);
		if (c.getCount() == 0) {
			result = defvalue;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getString(0);
			c.close();
			c = null;

		}

		return result;
	}

	/**
	 * Reads valnumber, which putLong and putBoolean write. It returns defvalue only when the key
	 * is absent, not when the column is empty.
	 */
	public static int getInt(SQLiteDatabase db, String key, int defvalue) {
		int result = defvalue;
		Cursor c;
		c = db.rawQuery("select valnumber from settings where vkey='" + key
				+ "'", null);
		if (c.getCount() == 0) {
			result = defvalue;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getInt(0);
			c.close();
			c = null;

		}
		return result;
	}

	/**
	 * Same update-then-insert pattern as putString, but on the valnumber column.
	 */
	public static void putLong(SQLiteDatabase db, String key, long value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value);
		int rows = dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey='"
				+ key + "'", null);
		if (rows == 0) {
			values.put("vkey", key);
			DBHelper.dbLockSafeInsert(db, SETTINGS_TABLE, null, values);
		}
	}

	/**
	 * Returns the number of rows changed. An SQLException is swallowed and reported as 0, so
	 * callers cannot tell a failure from a missing row.
	 */
	public static int dbLockSafeUpdate(SQLiteDatabase db, String table,
			ContentValues values, String whereClause, String[] whereArgs) {
		int result = 0;
		try {
			result = db.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
		}
		return result;
	}

	/**
	 * Same lookup as getInt, read as a long. This is the reader for values written with putLong.
	 */
	public static long getLong(SQLiteDatabase db, String key, long defvalue) {
		long result = defvalue;
		Cursor c;
		c = db.rawQuery("select valnumber from settings where vkey='" + key
				+ "'", null);
		if (c.getCount() == 0) {
			result = defvalue;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;

		}
		return result;
	}

	/**
	 * Stores 1 or 0 in valnumber and returns the value it was given, not whether the write
	 * succeeded.
	 */
	public static boolean putBoolean(SQLiteDatabase db, String key,
			boolean value) {
		ContentValues values = new ContentValues();
		values.put("valnumber", value ? 1 : 0);
		int rows = dbLockSafeUpdate(db, SETTINGS_TABLE, values, "vkey='"
				+ key + "'", null);
		if (rows == 0) { // row doesn't exist yet - insert
			values.put("vkey", key);
			DBHelper.dbLockSafeInsert(db, SETTINGS_TABLE, null, values);

		}
		return value;
	}

	/**
	 * Any stored number above 0 reads as true. For example, 1 gives true, while 0 or a negative
	 * value gives false.
	 */
	public static boolean getBoolean(SQLiteDatabase db, String key,
			boolean defvalue) {
		boolean result = defvalue;
		Cursor c;
		c = db.rawQuery("select valnumber from settings where vkey='" + key
				+ "'", null);
		if (c.getCount() == 0) {
			result = defvalue;
			c.close();
			c = null;

		} else {
			c.moveToFirst();
			result = (c.getLong(0) > 0);
			c.close();
			c = null;

		}

		return result;
	}

	/**
	 * Skips a match whose trimmed text is one character or shorter, so later tags in the string
	 * are still stored.
	 */
	public void parseAndInsertHashTags(String s) {
			 
		 // Each match is passed to insertHashTag as matched, so the stored text is whatever
		 // HASHTAG_MATCHER captures as the whole group.
		 Matcher m = HashtagHelper.HASHTAG_MATCHER.matcher(s);
		
		 while (m != null && m.find()) {
			 if (m.group().trim().length() > 1)
				 insertHashTag(m.group());
		 } 
	    }


	
	 /**
	  * Empties the hashtag table for all accounts.
	  */
	 public void clearHashTags() {
		 DBHelper.locksafeExecSQL(getDatabase(),"delete from hashtags;");
	 }

	 /**
	  * Exceptions are caught here, so one failing insert does not stop the loop in
	  * parseAndInsertHashTags from storing the remaining tags.
	  */
	 public void insertHashTag(String hstag) {
	       try
	       {
	               ContentValues values = new ContentValues();
	               values.put("hashtag", hstag);
	               DBHelper.dbLockSafeInsert(getDatabase(), HASHTAGS_TABLE, null, values);
	       } catch (Exception e) {e.printStackTrace();}
	       }
	 
	/**
	 * Received (is_outbox=0), not soft-deleted direct messages, newest id first. getDirectMessages
	 * adds the type=3 condition.
	 */
	public ArrayList<DirectMessage> DBgetDirectMessages() {
		return getDirectMessages("is_outbox=0 and deleted=0", "id desc");
	}

	/**
	 * Received inner-circle messages with an id above since_id. The flag comes from the last
	 * UpdateInnerCircleTweets run.
	 */
	public ArrayList<DirectMessage>DBgetDirectMessagesInnerCircleSinceId(long since_id) {
		return getDirectMessages("is_outbox=0 and deleted=0 and id>"+since_id+" and is_inner_circle=1", "id desc");
	}	
	
	/**
	 * Takes the first row of an id-descending list, which is the received message with the highest
	 * id from that screen name, or null when there is none.
	 */
	public DirectMessage getDirectMessage(String screenname) {
		ArrayList<DirectMessage> messages=getDirectMessages("is_outbox=0 and deleted=0 and user_screenname=" + sqlQuote(screenname), "id desc");
		DirectMessage message = null;
		if (messages!=null && messages.size() > 0) {
			UCLogger.i(TAG, "found message:  " +screenname);
			message=messages.get(0);
		} else {
			UCLogger.i(TAG, "Direct Message not found in database");
		}
		return message;
	}
	
	/**
	 * No is_outbox filter, so messages sent to the user and received from them both come back, as
	 * a single conversation ordered by id.
	 */
	public ArrayList<DirectMessage>DBgetDirectMessagesThread(long user_id) {
		return getDirectMessages("(sender_id=" + user_id + " or target_user_id=" + user_id + ") and deleted=0", "id desc");
	}

	/**
	 * Appends " and type=3" to the condition, so query must be a complete boolean expression. On
	 * SQLException it logs and returns the rows read so far.
	 */
	private ArrayList<DirectMessage> getDirectMessages(String query, String orderBy) {
		ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();	
		try {
			Cursor c = getDatabase().query("tweetcache",
					DirectMessage.DIRECTMESSAGE_PROJECTION,
					query + " and type=3", null, null, null, orderBy);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				StringUrlSpan span = new StringUrlSpan(c.getString(c.getColumnIndex("message")), null);
				// created_at is stored in seconds (insertMessage divides by 1000), so it is
				// multiplied back to milliseconds here. For example, 1300000000 becomes
				// 1300000000000.
				DirectMessage message = new DirectMessage(
				c.getLong(c.getColumnIndex("id")),
				span,										
                c.getLong(c.getColumnIndex("created_at")) * 1000,
				c.getString(c.getColumnIndex("user_name")),
                c.getString(c.getColumnIndex("user_screenname")),
                c.getString(c.getColumnIndex("user_avatar")),
                c.getLong(c.getColumnIndex("sender_id")),
                c.getInt(c.getColumnIndex("account")),
                c.getInt(c.getColumnIndex("readflag")) == 1,
                c.getInt(c.getColumnIndex("is_inner_circle")) > 0,
				c.getInt(c.getColumnIndex("is_outbox")) == 1,
                c.getString(c.getColumnIndex("target_screenname")),
                c.getLong(c.getColumnIndex("target_user_id")),
                c.getString(c.getColumnIndex("target_username")),
				c.getString(c.getColumnIndex("target_avatar")));
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			c = null;
		} catch (SQLException e) {
			UCLogger.e(TAG,e.toString());  
		}
		return messages;
	}

	/**
	 * Turns each tweetcache row into a Tweet. The stored spans column restores the link spans,
	 * created_at is converted to milliseconds, and the mention flag comes from the type column. A
	 * null limit means no LIMIT clause.
	 */
	private ArrayList<Tweet> getTweets(String query, String orderBy, String limit) {
		ArrayList<Tweet> messages = new ArrayList<Tweet>();
		try {
			Cursor c = getDatabase().query("tweetcache", Tweet.TWEET_PROJECTION, query,
					null, null, null, orderBy, limit);
			int numRows = c.getCount();
			UCLogger.i(TAG,"Tweets read from database: " + numRows);  
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				// The message text and the saved span data are paired here, so both columns must
				// come from the same insertTweet write.
				StringUrlSpan span = new StringUrlSpan(c.getString(c.getColumnIndex("message")), 
						c.getString(c.getColumnIndex("spans")));
				Tweet message = new Tweet( 
						c.getLong(c.getColumnIndex("id")),
						c.getLong(c.getColumnIndex("sender_id")),							
						span,						
				                c.getLong(c.getColumnIndex("created_at")) * 1000,
				                c.getInt(c.getColumnIndex("is_public")) != 0,
						c.getString(c.getColumnIndex("tsource")), 
						c.getInt(c.getColumnIndex("favorite")) > 0,
						c.getString(c.getColumnIndex("user_name")), 
						c.getString(c.getColumnIndex("user_screenname")),
						c.getString(c.getColumnIndex("user_avatar")), 
						c.getString(c.getColumnIndex("target_username")),
						c.getInt(c.getColumnIndex("account")),
						c.getInt(c.getColumnIndex("readflag")) == 1,
						c.getInt(c.getColumnIndex("is_inner_circle")) > 0,
						c.getLong(c.getColumnIndex("retweeted_status_id")),
						c.getString(c.getColumnIndex("retweeted_username")),
						c.getFloat(c.getColumnIndex("latitude")),
						c.getFloat(c.getColumnIndex("longitude")),
					    c.getLong(c.getColumnIndex("in_reply_to_status_id")),
						c.getInt(c.getColumnIndex("type")) == CommunicationEntity.MESSAGE_TYPE_MENTION,
						c.getInt(c.getColumnIndex("verified")) > 0,
						c.getInt(c.getColumnIndex("retweet_count")),
						c.getString(c.getColumnIndex("location_name")),
						c.getString(c.getColumnIndex("retweeted_screenname"))
					);
				messages.add(message);
				c.moveToNext();
			}
			c.close();
			c = null;		
		} catch (SQLException e) {
			UCLogger.e(TAG,e.toString());
			UCLogger.printStackTrace(e);
		}
		return messages;
	}

	/**
	 * Same as the three-argument form without a row limit.
	 */
	private ArrayList<Tweet> getTweets(String query, String orderBy) {		
		return getTweets(query, orderBy,null);
	}

	/**
	 * Both sent and received direct messages that are not soft-deleted.
	 */
	public ArrayList<DirectMessage> DBgetAllDirectMessages() {
		return getDirectMessages("deleted=0", "id desc");
	}

	/**
	 * Sorting is ascending with limit 1, so this returns the oldest created_at, in seconds, among
	 * visible non-favorite plain tweets. It returns 0 when there are none, and an account_id of 0
	 * or below covers all accounts.
	 */
	public long getLastPlainTweetTimestampFromCache(int account_id) {
		long list_tweet_id_in_cache_for_this_account= 0;
		String account_and_id="";
		if (account_id>0) account_and_id=" and account="+account_id;
		// Favorites and mentions are left out so that only plain timeline tweets set the lower
		// time bound the timeline readers use.
		Cursor c = getDatabase().rawQuery("select created_at from tweetcache where deleted=0 and favorite=0 and type=0 "+account_and_id+" order by created_at asc limit 1", null);
		if (c.getCount() == 0) {
			c.close();
			c = null;
		} else {
			c.moveToLast();
			list_tweet_id_in_cache_for_this_account = c.getLong(0);
			c.close();
			c = null;
			UCLogger.i(TAG,"::getLastPlainTweetIdFromCache"+list_tweet_id_in_cache_for_this_account);
		}
		

		return list_tweet_id_in_cache_for_this_account;
	}

	
	public ArrayList<Tweet> DBgetTimeline(int account_id, int filterlinks) {
		String filter_query_string="";
		if (filterlinks==1) filter_query_string=filter_query_string+" and  message LIKE '%http://%' ";
		if (filterlinks==2) filter_query_string=filter_query_string+" and message NOT LIKE '%http://%' ";
		if (filterlinks==3) filter_query_string=filter_query_string+" ";
		
		String account_and_id="";
		if (account_id>0) account_and_id=" and account="+account_id;
		// When no plain tweet is cached this is 0, so the created_at >= 0 bound keeps every row.
		long age_of_oldest_normal_tweet = getLastPlainTweetTimestampFromCache(account_id); 
		
		// From the oldest plain tweet on: older favorites or mentions are left out of the timeline.
		// Type 3 rows are direct messages and are always excluded.
		ArrayList<Tweet> messages = getTweets("deleted=0 "+filter_query_string+account_and_id+" and created_at>= "+age_of_oldest_normal_tweet+" and type<>3",
				"created_at desc");
		
		UCLogger.i(TAG,"Tweets read from database: " + messages.size());  
		return messages;
	}

	/**
	 * Same query as DBgetTimeline, restricted to rows whose is_inner_circle flag is set.
	 */
	public ArrayList<Tweet> DBgetTimelineInnerCircle(int account_id, int filterlinks) {
		String filter_query_string="";
		if (filterlinks==1) filter_query_string=filter_query_string+" and  message LIKE '%http://%' ";
		if (filterlinks==2) filter_query_string=filter_query_string+" and message NOT LIKE '%http://%' ";
		if (filterlinks==3) filter_query_string=filter_query_string+" ";
		String account_and_id="";
		if (account_id>0) account_and_id=" and account="+account_id;
		long age_of_oldest_normal_tweet = getLastPlainTweetTimestampFromCache(account_id); 
		ArrayList<Tweet> messages = getTweets("deleted=0 "+filter_query_string+account_and_id+" and created_at>= "+age_of_oldest_normal_tweet+" and type<>3 and is_inner_circle=1",
				"created_at desc");
		UCLogger.i(TAG,"Tweets read from database: " + messages.size());  
		return messages;
	}


	/**
	 * Mentions for every account, newest first.
	 */
	public ArrayList<Tweet> DBMentions() {
		return getTweets("deleted=0 and  type=2", "created_at desc");
	}

	/**
	 * Mentions for one account, newest first.
	 */
	public ArrayList<Tweet> DBMentions(int account_id) {
		return getTweets("deleted=0 and account="+account_id+" and  type=2", "created_at desc");
	}

	/**
	 * Favorites for every account. Direct messages are excluded even if they carry the flag.
	 */
	public ArrayList<Tweet> DBgetFavorites() {
		return getTweets("deleted=0 and favorite=1 and type<>3", "created_at desc");
	}

	public ArrayList<Tweet> DBgetFavorites(int account_id) {
		return getTweets("deleted=0 and favorite=1 and account="+account_id+" and type<>3", "created_at desc");
	}
	
	/**
	 * Chooses the fetch mode: with a watermark and getBefore it fetches count older messages; with
	 * a watermark alone, up to 200 newer ones; with no watermark, the recent ones. Every message
	 * is stored in one transaction. Only the ones stored and created after the notify cutoff are
	 * returned.
	 */
	public List<DirectMessage> UpdateDirectMessages(long watermark,long notify_watermark, boolean getBefore, int count) {
		Iterator<DirectMessage> it;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);
	
		if (getTwitterApi() == null)
			return newMessages;
		List<DirectMessage> messages;
		if (watermark > 0) {
			if (getBefore) {
				messages = getTwitterApi().getDirectMessagesBefore(watermark, count);
			}
			else {
				messages = getTwitterApi().getDirectMessages(watermark,200);
			}
		}
		else messages = getTwitterApi().getRecentDirectMessages();
		
		it = messages.iterator();
		
		getDatabase().beginTransaction();
		while (it.hasNext()) {
			DirectMessage message = it.next();
			DirectMessage nMessage = message;
			// One hour (3,600,000 ms) before notify_watermark, so messages up to an hour older
			// still count as new. For example, a watermark of 10,000,000 gives a cutoff of
			// 6,400,000.
			long notifyCutoff= notify_watermark - 3600000;
			try {
				// insertMessage falls back to an update when the id already exists, so an existing
				// message also returns true if the update touched a row. The catch only sees
				// exceptions from that fallback update.
				if (insertMessage(nMessage, 0) && nMessage.getCreatedAt()>notifyCutoff ) {
					newMessages.add(nMessage);
				} else UCLogger.i(TAG,"discard old dm");
			} catch (Exception e) {
				UCLogger.i(TAG, "Message not added to database - already exists - notify watermark "+notify_watermark+" id watermark: "+watermark);
				}
		}
		// Marked successful even when single messages failed, because their exceptions are caught
		// inside the loop.
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		// Run after the commit so that newly stored messages get their inner-circle flag.
		UpdateInnerCircleTweets();
		return newMessages;
	}
	

	/**
	 * Fetches sent messages from the watermark, or from 0 when there is none, and stores them with
	 * outbox=1 so that the recipient's avatar is kept.
	 */
	private List<DirectMessage> UpdateDirectMessagesSent(long watermark) {
	
		Iterator<DirectMessage> it;
		List<DirectMessage> newMessages = new ArrayList<DirectMessage>(10);

		DirectMessage message;
		if (getTwitterApi() == null)
			return newMessages;

		List<DirectMessage> messages;
		if (watermark > 0) {
			messages = getTwitterApi().getDirectMessagesSent(watermark);
		} else {
			messages = getTwitterApi().getDirectMessagesSent(0L);
		}
		it = messages.iterator();

		getDatabase().beginTransaction();
		while (it.hasNext()) {
			message = it.next();
			DirectMessage nMessage = message;
			try {
				if (insertMessage(nMessage, 1)) {
					newMessages.add(nMessage);
				}
			} catch (Exception e) {
				UCLogger.i(TAG, "Message not added to database - already exists");
			}
		}		
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		UpdateInnerCircleTweets();
		return newMessages;
	}

	/**
	 * Drops tweets sent by the wrapper's current user, tweets whose author or retweeted user is
	 * muted, and tweets hit by a muted keyword. With skipsave, nothing is stored and no
	 * transaction is opened, but the remaining tweets are still returned.
	 */
	private List<Tweet> updateMentions(boolean dismisOwnTweets, long accountUserId, long since_id,
									   String allnames, boolean expand_twitlonger, boolean skipsave) {
		Iterator<Tweet> it;
		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		List<Tweet> messages;
		if (getTwitterApi() == null)
			return newMessages;

		int new_messages = 0;
		if (since_id>0) messages = getTwitterApi().getMentions(since_id, false, expand_twitlonger);
		else messages = getTwitterApi().getMentions(expand_twitlonger);
		it = messages.iterator();
		long user_id = getTwitterApi().getAccount().getUser_id();
		String mutedUserList = getMutedUsersList();
		ArrayList<String> mutedKeywordList = getMutedKeywordList();
		if (!skipsave) {
			getDatabase().beginTransaction();
		}
		while (it.hasNext()) {
			Tweet nstatus = it.next();
			// user_id comes from the wrapper's current account, which updateAllMentions sets
			// before calling, so mentions the account wrote itself are skipped.
			if (nstatus.sender_id != user_id)
			{
				// The muted list ends every name with a comma, so "@bob," does not match a muted
				// "@bobby".
				if (!mutedUserList.contains("@"+nstatus.user_screenname+",") && !mutedUserList.contains("@"+nstatus.retweeted_username+",") && !isMutedTweet(nstatus, mutedKeywordList)) {
					// is_mention=1 forces the mention type. A positive result means a new row, or
					// a row re-inserted after a non-mention copy with the same id was deleted.
					if (skipsave || insertTweet(nstatus, 1, expand_twitlonger) > 0) {
						if (!dismisOwnTweets) {
							new_messages++;
							newMessages.add(nstatus);
						} else {
							try {
								// This is a substring test on the joined account names, so it also
								// drops authors whose name is part of another account's name. For
								// example, "ann" is found in ",joanne".
								if (!allnames.contains(nstatus.user_screenname)) {
									newMessages.add(nstatus);
									new_messages++;
								}
							} catch (NullPointerException ne) {
								ne.printStackTrace();
							}
						}
					}
				}
			}
		}

		if (!skipsave) {
			getDatabase().setTransactionSuccessful();
			getDatabase().endTransaction();
		}
		UpdateInnerCircleTweets();
		return newMessages;
	}
	/**
	 * Clears every flag, then sets it on tweets sent by a circle member, addressed to one, or
	 * replied to by one. The two statements are not in one transaction, so a reader in between
	 * sees no flags.
	 */
	public void UpdateInnerCircleTweets() {
		DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set is_inner_circle=0");
		List<User> usersInnerCircle = dbGetFromCircleFollowersIds();
		String inIds="(";
		for (User user:usersInnerCircle) {
			inIds=inIds+user.id+",";
		}
		inIds=inIds+")";
		// Removes the trailing comma. For example, ids 5 and 7 give "(5,7,)", which becomes
		// "(5,7)". With no circle members the list is "()", which SQLite accepts and which matches
		// nothing.
		inIds=inIds.replace(",)", ")");
		
		DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set is_inner_circle=1 where  sender_id in "+inIds+" or (target_user_id in "+inIds+") or (id in (select in_reply_to_status_id from tweetcache where sender_id in "+inIds+"))");
	}
	/**
	 * A page_id of 0 calls the wrapper's default favorites request. Returns the whole fetched
	 * page, not only the tweets that were new to the cache.
	 */
	public List<Tweet> UpdateFavorites(int page_id, boolean expand_twitlonger) {
		Iterator<Tweet> it;
		List<Tweet> fetched = new ArrayList<Tweet>(0);

		Tweet nstatus;
		if (getTwitterApi() == null)
			return fetched;
		int new_messages = 0;
		if (page_id > 0)
			fetched = getTwitterApi().getFavorites(page_id);
		else
			fetched = getTwitterApi().getFavorites();
		it = fetched.iterator();
		while (it.hasNext()) {
			nstatus = it.next();
			// A result of 0 means the id already existed and insertTweet updated the row. The
			// favorite flag is then set explicitly.
			if (insertTweet(nstatus, -1, expand_twitlonger) > 0) {
				new_messages++;
			} else {
				// Already exists - mark it as a favorite
                DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set favorite=1 where id="+nstatus.id);

			}
		}
		return fetched;
	}

	/**
	 * The highest id among the account's visible plain tweets. UpdateMessages and
	 * updateAllMessages use it as since_id.
	 */
	public long getWaterMark(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase()
				.rawQuery(
						"select max(id),max(created_at) from tweetcache where type=0"
								+ " and deleted=0 and account="+account.getAccountId(), null);
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;

		}
		return result;
	}

	/**
	 * The lowest cached plain tweet id. loadMoreTweets uses it as the upper bound for fetching
	 * older tweets.
	 */
	public long getMinId(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase()
				.rawQuery(
						"select min(id) from tweetcache where type=0"
								+ " and deleted=0 and account="+account.getAccountId(), null);
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;

		}
		return result;
	}
	
	/**
	 * Same query as getWaterMark, but returns the second column, the newest created_at in seconds.
	 * UpdateMessages multiplies it by 1000 before comparing it with millisecond times.
	 */
	public long getWaterMarkTimestamp(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase()
				.rawQuery(
						"select max(id),max(created_at) from tweetcache where type=0"
								+ " and deleted=0 and account="+account.getAccountId(), null);
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(1);
			c.close();
			c = null;

		}
		return result;
	}
	/**
	 * The oldest created_at, in seconds, among the account's visible plain tweets.
	 */
	public long getMinTimestamp(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase()
				.rawQuery(
						"select min(created_at) from tweetcache where type=0"
								+ " and deleted=0 and account="+account.getAccountId(), null);
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Picks the newest mention by created_at and returns its id (column 0), for use as since_id.
	 */
	public long getMentionsWaterMark(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase().query(
				"tweetcache",
				new String[] { "id", "created_at" },
				"account=" + account.getAccountId() + " and deleted=0 and type=2", null, null, null,
				"created_at desc", "1");
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;

		}

		return result;
	}

	/**
	 * insertMessage stores the message's account_user_id in the account column, so this matches on
	 * the user id. It takes the highest id of any type under that value.
	 */
	public long getDirectMessageWaterMark(TwitterAccount account) {
		long result = 0;
		Cursor c;

		c = getDatabase().rawQuery(
				"select max(id) from tweetcache where account="
						+ account.getUser_id(), null);
		if (c.getCount() == 0) {
			result = 0;
			c.close();
			c = null;
		} else {
			c.moveToFirst();
			result = c.getLong(0);
			c.close();
			c = null;

		}
		return result;
	}

	/**
	 * Fetches the current account's home timeline, filters muted users and keywords, stores the
	 * rest, and records a gap when a full page leaves tweets unfetched between the cache and the
	 * new page.
	 */
	public List<Tweet> UpdateMessages(boolean dismissOwnTweets, long userId, long since_id,
	                                  String allnames, boolean expand_twitlonger, boolean skipsave, String timeline) {
		List<Tweet> newMessages = new ArrayList<Tweet>(10);

		if (getTwitterApi() == null) return newMessages;

		int new_messages = 0;		
		List<Tweet> messages;
		TwitterAccount acc = getAccount();

		long lastTweetID = getWaterMark(acc);
		long lastTweetTimestamp = getWaterMarkTimestamp(acc);
		int count = 0;
		// For example, a follow-up fetch asks for MAX_TWEETS (80 after init), while a first fetch
		// with since_id 0 asks for 50.
		if (since_id > 0) count = MAX_TWEETS;
		else count = MAX_FIRST_FETCH_TWEETS;
		try {
			// A null timeline marks a background run: the page size becomes 250 and the paging
			// loop below is enabled.
			if (timeline == null) {  // for background fetch 
				count = MAX_TWEETLOAD_COUNT_BG_PROCESS;
			}
			if (since_id > 0) messages = getTwitterApi().getUserTimeline(
					getAccount().getUsername(), count, since_id, expand_twitlonger);
			else messages = getTwitterApi().getUserTimeline(
					getAccount().getUsername(), count, 0L, expand_twitlonger);
			
			// A full page suggests more tweets are waiting. For example, pages of 250, 250 and 40
			// give 540 tweets, and the loop stops after the third page.
			boolean hasMore = messages.size() == count;
			while (hasMore && timeline == null) {  // looped only when run in the bg
				UCLogger.d(TAG, "Has more tweets?");
				// The last tweet collected so far becomes max_id, so each request continues below
				// the previous page while keeping since_id as the lower bound.
				long max_id = messages.get(messages.size() - 1).getId();
				List<Tweet> loadedMessages = getTwitterApi().getUserTimeline(
						getAccount().getUsername(), count, since_id, max_id, expand_twitlonger);
	
				UCLogger.d(TAG, "Loaded " + loadedMessages.size() + " tweets");
				messages.addAll(loadedMessages);
				if (loadedMessages.size() == count) {
					hasMore = true;
				} else {
					hasMore = false;
				}
			}
		} catch (NullPointerException ne) {
			// Any NullPointerException during fetching returns an empty list, and nothing is
			// stored.
			ne.printStackTrace();
			return newMessages;
		}
		// iterate results
		String mutedUserList = getMutedUsersList();
		// Both mute lists are read once per call and only include mutes that have not expired.
		ArrayList<String> mutedKeywordList = getMutedKeywordList();
		if (!skipsave) {
			getDatabase().beginTransaction();
		}
		for (Tweet message : messages) {  
            Tweet nstatus1 = message;
			// The muted list is one comma-terminated string such as "@a,@b,", so a muted user is
			// found by substring search for "@", the name and a comma. Both the author and the
			// retweeted user are checked.
			if (!mutedUserList.contains("@" + nstatus1.user_screenname + ",") 
					&& !mutedUserList.contains("@" + nstatus1.retweeted_username + ",")) {
				if (!isMutedTweet(nstatus1, mutedKeywordList)) {
					// -1 lets insertTweet choose the mention or tweet type from tweet.isMention.
					if (skipsave || insertTweet(nstatus1, -1 /* Auto decide */, expand_twitlonger) > 0) {
						if (!dismissOwnTweets) {
							new_messages++;
							newMessages.add(nstatus1);
						} else {
							// dismiss own tweets and mentions if allaccounts
							// dismiss is set
							try {
	
								// allnames is ",name1,name2", so this is the same substring test
								// as in updateMentions.
								if (!allnames.contains(nstatus1.user_screenname)) {
									newMessages.add(nstatus1);
									new_messages++;
								}
							} catch (NullPointerException ne) {
								// do nothing
							}
	
						}
					}
				}
			}
		}
		if (!skipsave) {
			getDatabase().setTransactionSuccessful();
			getDatabase().endTransaction();
		}
		// Only foreground calls, which pass a timeline name, record gaps. The times compared are
		// the newest cached tweet from before this fetch and the last element of newMessages.
		if (timeline != null && newMessages != null && newMessages.size() > 0) {
			long lastNewId = newMessages.get(newMessages.size() - 1).id;
			long lastNewTimestamp = newMessages.get(newMessages.size() - 1).createdAt;
			// For example, if the cached newest is 1000 s (1,000,000 ms), the last new tweet is at
			// 1,200,000 ms and 50 of 50 tweets came back, a gap is saved.
			if (lastTweetTimestamp*1000 < lastNewTimestamp && messages.size() == count) {
				UCLogger.i(TAG, "Gap detected for timeline" + timeline);
				// The gap name is timeline_lastNewId_lastTweetID. saveGap upserts by account and
				// name, so the same id pair overwrites its earlier row.
				Gap gap = new Gap(timeline + "_" + String.valueOf(lastNewId) + "_" + String.valueOf(lastTweetID),
						acc.getAccountId(), lastTweetID, lastNewId,
						lastTweetTimestamp * 1000, lastNewTimestamp);
				Log.d("############# GAP SAVEG", gap.getTimeline());
				saveGap(gap);
			}
		}
		UpdateInnerCircleTweets();
		return newMessages;
	}

	/**
	 * Empties the queue for every account at once.
	 */
	public void cleanUpOutbox() {
        DBHelper.locksafeExecSQL(getDatabase(),"delete from outbox;");		
	}

	/*
	 * Returns an empty string for null
	 */
	public String nullify(String s) {
		// Makes the name columns empty strings rather than NULL when the User lacks them.
		return (s==null)?"":s;
	}


	/**
	 * Passes isFollower=false and is_in_circle=false. On replace this overwrites an existing row's
	 * circle flag with false.
	 */
	public boolean insertOrUpdateFollower(long user_id,
			String name, String screenname, int account_id,
			String profileimageurl) {
		return insertOrUpdateFollower(user_id, name, screenname, account_id, profileimageurl, false, false);
	}
	
	/**
	 * Since lastupdate is written in seconds and dirty is reset to 0, every call marks the
	 * follower as freshly synced.
	 */
	public boolean insertOrUpdateFollower(long user_id,
			String name, String screenname, int account_id,
			String profileimageurl, boolean isFollower,
			boolean is_in_circle) {
		boolean result = true;
	    ContentValues values = new ContentValues();
	    values.put("_id", user_id);
	    values.put("name",nullify(name));
	    values.put("screenname",nullify(screenname));
	   	
	    values.put("lastupdate",(new Date().getTime())/1000);
	    values.put("account",account_id);
	    values.put("profileimageurl",profileimageurl);
	    values.put("isfollower",isFollower);
	    values.put("dirty",0);
	    values.put("is_in_circle",is_in_circle);
	    
	    // Below API level 8 there is no insertWithOnConflict, so an insert that fails on an
	    // existing id falls back to an update by _id.
	    if (Build.VERSION.SDK_INT < 8) {
	    	    try {
	    	    	result = (getDatabase().insertOrThrow(FOLLOWERS_TABLE, null, values)) > 0;
	    	    } catch (SQLException sqle) {
	    	    	result = getDatabase().update(FOLLOWERS_TABLE, values, "_id=?", new String[] {String.valueOf(user_id)}) > 0;
	    	    }
	    } else {
	    	// REPLACE deletes the old row first, so columns not in values (location, description,
	    	// url) go back to their defaults for an existing follower.
	    	result = getDatabase().insertWithOnConflict(FOLLOWERS_TABLE,null,values,SQLiteDatabase.CONFLICT_REPLACE) > 0 ;
	    }
	    
	    return result;
	}	
	
	/**
	 * Requires init to have set db. Once closed, the handle is replaced with a new writable one
	 * from dbHelper.
	 */
	public SQLiteDatabase getDatabase() {
		SQLiteDatabase result;
		if (db.isOpen()) {
			result = db;
		} else {
			db = dbHelper.getWritableDatabase();
			result = db;
		}
		return result;

	}


	public boolean insertFollower(User u,int account_id) {
		return insertOrUpdateFollower(u.getId(),u.getName(),u.getScreenName(),account_id,u.getProfileImageUrl());
	}
	
	public boolean insertFollower(User u,int account_id, boolean isFollower) {
		return insertOrUpdateFollower(u.getId(),u.getName(),u.getScreenName(),account_id,u.getProfileImageUrl(),isFollower, false);
	}
	
	public boolean insertFollower(User u,int account_id, boolean isFollower, boolean is_in_circle) {
		return insertOrUpdateFollower(u.getId(),u.getName(),u.getScreenName(),account_id,u.getProfileImageUrl(),isFollower, is_in_circle);
	}	
	
	public boolean updateFollower(User u,int account_id) {
		return updateFollower(u,account_id,false);
	}
	
	
	/**
	 * Updates profile fields by _id and returns true only when a row existed. is_in_circle is not
	 * written, so circle membership is kept.
	 */
	public boolean updateFollower(User u,int account_id, boolean isFollower) {

	    boolean result = false;
	    ContentValues values = new ContentValues();
	    values.put("name",nullify(u.getName()));
	    values.put("screenname",nullify(u.getScreenName()));
	    values.put("location",nullify(u.getLocation()));
	    values.put("description",nullify(u.getDescription()));
	    values.put("dirty",0);
	    values.put("profileimageurl",u.getProfileImageUrl().toString());
	    // A missing website leaves the stored url unchanged instead of clearing it.
	    if (u.getWebsite() != null) values.put("url",u.getWebsite().toString());
	   	
	    values.put("lastupdate",(new Date().getTime())/1000);
	    values.put("account",account_id);
	    values.put("isfollower",isFollower);

	    try {
			int count = getDatabase().update(FOLLOWERS_TABLE, values, "_id=" + u.getId(),
					null);

			if (count > 0) result = true;			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}


		return result;
	}

	/**
	 * Writes the opposite of the in-memory u.isInCircle(), not of the stored value, and does not
	 * change u. Tweet flags follow on the next UpdateInnerCircleTweets.
	 */
	public boolean toggleUserInCircle(User u,int account_id) {

	    boolean result = false;
	    ContentValues vals = new ContentValues(1);
	    // For example, if u says true, 0 is stored. Calling this twice with the same unchanged
	    // User therefore writes 0 both times.
	    vals.put("is_in_circle", !u.isInCircle());
	    
		long rows = DBHelper.dbLockSafeUpdate(getDatabase(), FOLLOWERS_TABLE, vals, "_id=" + u.getId(), null);

		result = (rows > 0);

		return result;
	}
	
	/**
	 * Stores a direct message in tweetcache with the direct type and created_at in seconds. An id
	 * that already exists is updated instead, and the result says whether a row was written.
	 */
	public boolean insertMessage(DirectMessage m, int outbox) {
		boolean result = true;
		ContentValues values = new ContentValues();
		values.put("id", m.getId());
		values.put("message", m.getText());
        values.put("created_at", m.getCreatedAt() / 1000);
		values.put("is_outbox", outbox);
		values.put("type", CommunicationEntity.MESSAGE_TYPE_DIRECT);
		values.put("account", m.account_user_id);

        // For received messages, target_username is set to the current account's username and
        // target_avatar is not stored.
        if (outbox == 0) {
			values.put("sender_id", m.sender_id);
            values.put("user_name", m.user_name);
            values.put("user_screenname", m.user_screenname);
            values.put("user_avatar", m.user_avatar);
			values.put("target_screenname", m.recipient_userscreenname);
			values.put("target_user_id", m.recipient_id);
			values.put("target_username", getAccount().getUsername());
		} else {
			values.put("sender_id", m.sender_id);
            values.put("user_name", m.user_name);
            values.put("user_screenname", m.user_screenname);
            values.put("user_avatar", m.user_avatar);
            values.put("target_screenname", m.recipient_userscreenname);
			values.put("target_username", m.recipient_username);
			values.put("target_user_id", m.recipient_id);
			values.put("target_avatar", m.recipient_avatar);
		}
		try {
			// insertOrThrow returns the new row id, so any id above 0 counts as success.
			result = (getDatabase().insertOrThrow("tweetcache", null, values)) > 0;
		} catch (SQLException e) {
			UCLogger.i("insertStatus", "SQL Error "+e.toString()+" values: "+values.toString());
			// Update exceptions are not caught here. UpdateDirectMessages catches them per
			// message.
			result = getDatabase().update("tweetcache", values, "id=" + m.getId(), null) > 0;
		}
		return result;
	}

	/**
	 * Returns the new row id, or 0 when the id already existed and the row was updated. The Update
	 * methods use this to tell new tweets from known ones.
	 */
	public long insertTweet(Tweet tweet, int is_mention, boolean expand_twitlonger) {
		long result = 0;
		ContentValues values = new ContentValues();
		values.put("id", tweet.getId());
		values.put("sender_id", tweet.sender_id);
		values.put("message", tweet.getText());
                values.put("created_at", tweet.getCreatedAt() / 1000);
		values.put("target_user_id", tweet.in_reply_to_user_id);
		values.put("in_reply_to_status_id", tweet.in_reply_to_status_id);
		values.put("target_username", tweet.reply_user);
		values.put("verified", tweet.verified);
		values.put("location_name",tweet.location_name);
		values.put("is_public", tweet.is_public ? 1 : 0);
		// Any is_mention other than -1 forces the mention type. For example, 0 and 1 both store
		// type mention, and only -1 uses tweet.isMention.
		if (is_mention == -1) {
            values.put("type", tweet.isMention ? CommunicationEntity.MESSAGE_TYPE_MENTION : CommunicationEntity.MESSAGE_TYPE_TWEET);
		}
		else values.put("type", CommunicationEntity.MESSAGE_TYPE_MENTION);
		values.put("latitude", tweet.latitude);
		values.put("longitude", tweet.longitude);
		values.put("deleted", 0);
		values.put("retweeted_username", tweet.retweeted_username);
		values.put("retweeted_status_id", tweet.retweeted_status_id);

		values.put("retweet_count", tweet.retweet_count);
		values.put("tsource", tweet.source);
        values.put("user_name", tweet.user_name);
        values.put("user_screenname", tweet.user_screenname);
        values.put("user_avatar", tweet.user_avatar);
        values.put("favorite", tweet.favorite ? 1 : 0);
        values.put("account", tweet.account_id);
		// The span data is saved so that getTweets can rebuild the link spans without parsing the
		// text again.
		values.put("spans",tweet.getDisplayText().getSpanData());
		values.put("retweeted_screenname",tweet.retweeted_screenname);

		// An insert can only fail on an existing id. What happens next depends on whether the
		// caller is storing mentions.
		try {
			result = getDatabase().insertOrThrow("tweetcache", null, values);
			if (result <= 0) result = 0;

		} catch (SQLException e) {
			// Non-mention callers overwrite the cached row. The row comes back with deleted=0, so
			// a soft-deleted tweet fetched again becomes visible.
			if (is_mention != 1) getDatabase().update("tweetcache", values, "id=" + tweet.id, null);
			// A mention replaces any timeline copy with the same id: the non-mention row is
			// deleted and the tweet re-inserted as a mention, returning its id. If a mention row
			// already exists, for example when two accounts are mentioned, it is updated and 0 is
			// returned.
			if (is_mention == 1) {
				try {

					DBHelper.locksafeExecSQL(getDatabase(),"delete from tweetcache where type<>2 and id="+tweet.getId());
					try {
						getDatabase().insertOrThrow("tweetcache", null,values);
						result = tweet.getId();
					} catch (Exception ex) {
						UCLogger.i(TAG,
								"Mention Update exception - already exists - handling case: two accounts mentioned in single tweet: "
										+ ex.toString());
						getDatabase().update("tweetcache", values, "id=" + tweet.id, null);
						result = 0;
					}
				} catch (SQLiteException sqe) {
					UCLogger.i(TAG,"database is locked. can't update tweets");
					result = 0;
				}
			}
		}
		return result;
	}

	/**
	 * Builds the same column set as insertTweet except location_name, spans and
	 * retweeted_screenname, with the same type rule for is_mention.
	 */
	private ContentValues createTweetValues(Tweet m, int is_mention, String cache_images) {
		ContentValues values = new ContentValues();
		values.put("id", m.getId());
		values.put("sender_id", m.sender_id);
		values.put("message", m.getText());
                values.put("created_at", m.getCreatedAt() / 1000);
		values.put("target_user_id", m.in_reply_to_user_id);
		values.put("in_reply_to_status_id", m.in_reply_to_status_id);
		values.put("target_username", m.reply_user);
		values.put("verified", m.verified);
		values.put("is_public", m.is_public ? 1 : 0);
		if (is_mention == -1) {		
            values.put("type", m.isMention ? CommunicationEntity.MESSAGE_TYPE_MENTION : CommunicationEntity.MESSAGE_TYPE_TWEET);
		}
		else values.put("type", CommunicationEntity.MESSAGE_TYPE_MENTION);
		values.put("latitude", m.latitude);
		values.put("longitude", m.longitude);
		values.put("deleted", 0);
		values.put("retweeted_username", m.retweeted_username);
		values.put("retweeted_status_id", m.retweeted_status_id);
		values.put("retweet_count", m.retweet_count);
		values.put("tsource", m.source);
        values.put("user_name", m.user_name);
        values.put("user_screenname", m.user_screenname);
        values.put("user_avatar", m.user_avatar);
        values.put("favorite", m.favorite ? 1 : 0);
        values.put("account", m.account_id);

		return values;
	}


	// delete direct message from id
	public boolean deleteMessage(Long message_id) {

		// A soft delete: the row stays, with deleted=1, and every reader filters deleted=0. A null
		// id throws inside the try and yields false.
		boolean result = false;


		try {
            DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set deleted=1 where id="
					+ message_id.toString());
            result = true;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}
	/**
	 * Removes the queued item for good. process_outbox deletes by the same id after a successful
	 * send.
	 */
	public boolean deleteOutboxMessage(long message_id) {

		boolean result = false;


		try {
            DBHelper.locksafeExecSQL(getDatabase(),"delete from outbox where id="
					+ message_id);
            result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}


	/**
	 * Same soft delete as deleteMessage. A later insertTweet of the same id resets deleted to 0.
	 */
	public boolean deleteTweet(Long message_id) {

		boolean result = false;


		try {
		    DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set deleted=1 where id="
					+ message_id.toString());
            result = true;
		} catch (Exception e) {
			result = false;
		}


		return result;
	}

	/**
	 * Reads columns by position from getFollowerListCursor (0 _id, 1 name, 2 screenname, 3
	 * location, 4 image, 5 url, 9 account), so both lists must stay in the same order.
	 */
	public List<User> DBgetFollowers() {
	    ArrayList<User> followers = new ArrayList<User>();
	    try {
	    	Cursor c = getFollowerListCursor();

	    	int numRows = c.getCount();
	    	c.moveToFirst();
	    	for (int i = 0; i < numRows; ++i) {
	    	    // Every follower of every account is returned, each tagged with its stored account
	    	    // id.
	    	    User follower =  new User(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),null,c.getString(4),c.getString(5),false,false);
	    	    follower.assignToAccountId(c.getInt(9));
				int circleIdx = c.getColumnIndex("is_in_circle");
				follower.setInCircle(c.getInt(circleIdx) != 0);
	    	    followers.add(follower);
	    	    c.moveToNext();
		    }
	    	c.close();
	    	c = null;
	    } catch (SQLException e) {
	    	UCLogger.e("Twidroyd",e.toString());
	    }
	    return followers;
	}


	/**
	 * Unfiltered cursor over all followers. The caller owns it and must close it.
	 */
	public Cursor getFollowerListCursor() {
		return getDatabase().query(FOLLOWERS_TABLE,
				new String[] { "_id", "name", "screenname",
		    		  "location", "profileimageurl", "url", "lastupdate","dirty", "is_in_circle", "account" }, null, null, null, null,
				null);
	}    


	/**
	 * Only _id and screenname are loaded. UpdateInnerCircleTweets needs just the ids for its IN
	 * list.
	 */
	public List<User> dbGetFromCircleFollowersIds() {
		List<User> users = new ArrayList<User>();
		try {
			String selection = "is_in_circle>0";
			Cursor cursor =
					getDatabase().query(
							FOLLOWERS_TABLE,
							new String[]{"_id", "screenname"},
							selection, null, null, null, null);
			while (cursor.moveToNext()) {
				users.add(new User(cursor.getLong(0), null, cursor.getString(1),
						null, null, null, null,false,false));
			}
			cursor.close();
			cursor = null;
		} catch (SQLException e) {
			UCLogger.e("Twidroyd", e.toString());
		}
		return users;
	}
	/**
	 * Full profile rows, but only for users whose is_in_circle is above 0.
	 */
	public List<User> DBgetFollowersFromCircle() {
		ArrayList<User> followers = new ArrayList<User>();
		try {

			String[] columns = new String[]{"_id", "name", "screenname", "location", "profileimageurl", "url", "is_in_circle"};
			String selection = "is_in_circle>0";
			Cursor cursor =
					getDatabase().query(
							FOLLOWERS_TABLE,
							columns,
							selection, null, null, null, null);
			while (cursor.moveToNext()) {
				User follower = new User(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), null,
						cursor.getString(4), cursor.getString(5),
						false, false);
				int circleIdx = cursor.getColumnIndex("is_in_circle");
				follower.setInCircle(cursor.getInt(circleIdx) != 0);
				followers.add(follower);
			}
			cursor.close();
			cursor = null;
		} catch (SQLException e) {
			UCLogger.e("Twidroyd", e.toString());
		}
		return followers;
	}


	/**
	 * Keeps followers marked as circle members and clears all other listed caches. muted,
	 * settings, subscribedlists, column_state, gaps, counters and fbcache are left as they are.
	 */
	public void clearall() {
        DBHelper.locksafeExecSQL(getDatabase(),"delete from followers where is_in_circle!=1;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from messages;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from outbox;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from hashtags;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from dmmessages;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from savedsearches;");
        DBHelper.locksafeExecSQL(getDatabase(),"delete from uberdeals;");
		DBHelper.locksafeExecSQL(getDatabase(), "delete from tweetcache;");
	}




	/**
	 * The remote call runs first, so if it throws, the cache is not changed. Only a tweet that is
	 * already cached gets its flag set.
	 */
	public void createFavorite(long id) {
		getTwitterApi().createFavorite(id);

		if (status_exists(id)) {					    		      
            DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set favorite=1 where id=" + id);
		} else
			UCLogger.i(TAG,"createFavorite "+id+" does not exist in database");
	}
	
	/**
	 * True only when exactly one row has the id. Soft-deleted rows count too.
	 */
	public boolean status_exists(long tweet_id) {
		boolean result = true;
		Cursor c = getDatabase().rawQuery("select message from tweetcache where id="+tweet_id, null);
		try
		{
		    // Not exactly one row, for example 0 or 2, gives false.
		    if (c.getCount()!=1) result = false;
	    		
		} finally {
		 c.close();
		 c=null;
		}	    
	    return result;
	}
	
	/**
	 * Mirrors createFavorite: the remote call first, then the flag is cleared locally when the row
	 * exists.
	 */
	public void destroyFavorite(long id) {
		getTwitterApi().destroyFavorite(id);

		// We don't know if this exists in database - check first
		if (status_exists(id)) {
            DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set favorite=0 where id=" + id);

        } else
			UCLogger.i(TAG,"destroyFavorite "+id+" does not exist in database");

	}

	/**
	 * Any type, direct messages included, as long as the row is not soft-deleted. Returns null
	 * when there is none.
	 */
	public Tweet getTweet(long tweetId) {
		ArrayList<Tweet> tweets = getTweets("deleted=0 and id="+tweetId, "created_at desc","1");
		Tweet tweet = null;
		if (tweets!=null&& tweets.size()>0) {
			tweet=tweets.get(0);
		} else {
			UCLogger.e(TAG, "No tweet found with id = "+tweetId);
		}
		return tweet;

	}

	/**
	 * For each account: switch the wrapper, fetch newer received messages from that account's
	 * watermark, then sent ones from the same watermark. Only received messages are collected.
	 */
	public List<DirectMessage>UpdateAllDirectMessages(long notify_watermark) {
		List<DirectMessage> newDirectMessages=new ArrayList<DirectMessage>();
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			TwitterAccount acc = accounts.get(i);
			UCLogger.i(TAG,"Check direct messages for account " + acc.getUsername());
			getTwitterApi().setAccount(acc);
			long watermark = getDirectMessageWaterMark(accounts.get(i));
			newDirectMessages.addAll(UpdateDirectMessages(watermark,notify_watermark, false, 200));
			// The list of sent messages that is returned is discarded. Only their storage matters
			// here.
			UpdateDirectMessagesSent(watermark);
		}
		return newDirectMessages;
	}

	/**
	 *
	 * @param allowSkipsave Should be used when pulling more tweets, we do not want to
	 *                   add them to cache if we have the cache full
	 */
	public List<Tweet> updateAllMentions(boolean dismisOwnTweets, UberSocialPreferences prefs, boolean allowSkipsave, long overrideMentionId) {
		// overrideMentionId -1 uses each account's cached mention watermark, and any other value
		// is used for every account. Any exception, even from one account, stops the loop and is
		// rethrown as TwitterException.
		List<Tweet> tweetList = new ArrayList<Tweet>();
		boolean expand_twitlonger = prefs.isEnableTwitlongerAutoExpand();
		try {
			ArrayList<TwitterAccount> accounts = getAccounts();
			// TextUtils.join uses each TwitterAccount's toString. updateAllMessages builds its
			// list from getUsername instead.
			String allnames = TextUtils.join(",", accounts);
			for (int i = 0; i < accounts.size(); i++) {
				TwitterAccount acc = accounts.get(i);
				getTwitterApi().setAccount(acc);
				long mentionId = overrideMentionId == -1 ? getMentionsWaterMark(accounts.get(i)) : overrideMentionId;

				boolean skipSaving = false;
				// With allowSkipsave, a cache with no free slots (see cacheSpaceAvailable) makes
				// updateMentions return tweets without storing them.
				if (allowSkipsave) {
					int cacheFree = cacheSpaceAvailable(acc, CommunicationEntity.MESSAGE_TYPE_MENTION, prefs.getCacheSizeForTweets());
					if (cacheFree <= 0) {
						skipSaving = true;
						UCLogger.d(TAG, "Mentions cache full for account " + acc.getUsername());
					}
				}
				List<Tweet> updateMentions = updateMentions(dismisOwnTweets, acc.getUser_id(), mentionId, allnames, expand_twitlonger, skipSaving);
				if (allowSkipsave) {
					if (skipSaving) addCounterValues("MentionsTimeline", 0, updateMentions.size());
					else addCounterValues("MentionsTimeline", updateMentions.size(), 0);
				}

				tweetList.addAll(updateMentions);
			}
		} catch (Exception e) {
			// Wrapped so callers see a single exception type for both network and database
			// failures.
			throw new TwitterException(e);
		}

		// Stores the id of the first tweet collected, from the first account that returned any.
		if (tweetList.size() > 0) {
			prefs.setLastTweetId("mentions.timestamp", tweetList.get(0).getId());
		}
		return tweetList;
	}

	/**
	 *
	 * @param allowSkipsave Should be used when pulling more tweets, we do not want to
	 *                   add them to cache if we have the cache full
	 */
	public List<Tweet> updateAllMessages(boolean dismissOwnTweets, UberSocialPreferences prefs,  boolean allowSkipsave, long overrideId, String timeline) {
		// Same structure as updateAllMentions for the home timeline, but per-account exceptions
		// are not caught here.
		List<Tweet> tweetList = new ArrayList<Tweet>();
		boolean expand_twitlonger = prefs.isEnableTwitlongerAutoExpand();

		String allnames = "";
		ArrayList<TwitterAccount> accounts = getAccounts();
        Iterator<TwitterAccount> iterator = accounts.iterator();
        while (iterator.hasNext()) {
			TwitterAccount acc = iterator.next();
			// Produces for example ",alice,bob". UpdateMessages searches this string for author
			// names.
			allnames = allnames + "," + acc.getUsername();
		}
        iterator = accounts.iterator();
        while (iterator.hasNext()) {
			TwitterAccount acc = iterator.next();
			getTwitterApi().setAccount(acc);
			long lastTweetID = getWaterMark(acc);
			// An overrideId other than -1 replaces every account's watermark, for example to fetch
			// from a fixed id.
			lastTweetID = overrideId == -1 ? lastTweetID : overrideId;
			boolean skipSaving = false;
			if (allowSkipsave) {
				int cacheFree = cacheSpaceAvailable(acc, CommunicationEntity.MESSAGE_TYPE_TWEET, prefs.getCacheSizeForTweets());
				if (cacheFree <= 0) {
					skipSaving = true;
					UCLogger.d(TAG, "Tweet cache full for account " + acc.getUsername());
				}
			}
			UCLogger.i(TAG,"check tweets for account: " + acc.getUsername());   			
			List<Tweet> updateMessages = UpdateMessages(dismissOwnTweets, acc.getUser_id(), lastTweetID, allnames, expand_twitlonger, skipSaving, timeline);

			tweetList.addAll(updateMessages);
			UCLogger.i(TAG,"total number of new messages: " + tweetList.size());
			if (allowSkipsave) {
				if (skipSaving) addCounterValues("HomeTimeline", 0, updateMessages.size());
				else addCounterValues("HomeTimeline", updateMessages.size(), 0);
			}
		}

		if (tweetList.size() > 0) {
			prefs.setLastTweetId("timeline.timestamp", tweetList.get(0).getId());
		}

		return tweetList;
	}

	/**
	 * Uses the base activity's MAX_LOAD_MORE as the page size.
	 */
	public List<Tweet> loadMoreTweets(UberSocialPreferences prefs) {
		return loadMoreTweets(prefs, UberSocialBaseActivity.MAX_LOAD_MORE);
	}

	/**
	 * Fetches tweets older than each account's lowest cached id and stores them through
	 * getUserTimelineBefore. No mute filter is applied.
	 */
	public List<Tweet> loadMoreTweets(UberSocialPreferences prefs, int maxLoadMore) {
		List<Tweet> tweets = new ArrayList<Tweet>();

		String allnames = "";
		ArrayList<TwitterAccount> accounts = getAccounts();
        Iterator<TwitterAccount> iterator = accounts.iterator();
        while (iterator.hasNext()) {
			TwitterAccount acc = iterator.next();
			allnames = allnames + "," + acc.getUsername();
		}
        iterator = accounts.iterator();
        while (iterator.hasNext()) {
			TwitterAccount acc = iterator.next();
			getTwitterApi().setAccount(acc);
			// Older tweets are requested below this id, so the page extends the cache downwards.
			long lastTweetID = getMinId(acc);
			getMinTimestamp(acc);
			UCLogger.i(TAG,"check tweets for account: " + acc.getUsername());
			List<Tweet> updateMessages = getUserTimelineBefore(acc.getUsername(), maxLoadMore, lastTweetID, prefs.isEnableTwitlongerAutoExpand());
			tweets.addAll(updateMessages);
			UCLogger.i(TAG,"total number of new messages: " + tweets.size());
		}

		return tweets;
	}

	/**
	 * Favorites are read newest first, all of the account's favorite rows are deleted, and the
	 * first limit are re-inserted. For example, 120 favorites with limit 100 keep the 100 newest.
	 * A limit of 0 or below keeps none.
	 */
	public synchronized void trimFavoritesCacheForAccount(int accountId, int limit) {
		// Keep the last 'limit' favorites for this account, and remove all others
		ArrayList<Tweet> userFavorites = DBgetFavorites(accountId);
		if (userFavorites != null && userFavorites.size() != 0) {
			// Runs after the read, so the kept tweets are already in memory when their rows are
			// removed.
			cleanupFavorites(accountId);
			ArrayList<Tweet> userLimitedFavorites = new ArrayList<Tweet>();
			int count = Math.min(userFavorites.size(), limit);
			for (int j=0; j<count; j++) userLimitedFavorites.add(userFavorites.get(j));
			cacheFavorites(userLimitedFavorites, false);
		}
	}

	/**
	 * Stores each tweet by its own type rule. If its id is already cached, the existing row is
	 * flagged as a favorite.
	 */
	public synchronized void cacheFavorites(List<Tweet> favorites, boolean expand) {
		if (favorites != null) {
			Iterator<Tweet> it = favorites.iterator();
			while (it.hasNext()) {
				Tweet nstatus = it.next();
				// A result of 0 means insertTweet updated an existing row, whose favorite column
				// follows the tweet. The explicit update sets the flag to 1.
				if (insertTweet(nstatus, -1, expand) <= 0) {
					// Already exists - mark it as a favorite
					DBHelper.locksafeExecSQL(getDatabase(),
							"update tweetcache set favorite=1 where id=" + nstatus.id);
				}
			}
		}
	}

	/**
	 * For each account, the cached favorites are deleted, then pages are fetched starting at 0.
	 * The do-while repeats while the combined list across all accounts so far holds more than 99
	 * tweets.
	 */
	public synchronized List<Tweet> updateAllFavorites(boolean expand_twitlonger){
		int page = 0;
		List<Tweet> tweetList = new ArrayList<Tweet>();
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			TwitterAccount acc = accounts.get(i);
			page = 0;
						
			// Runs before any page is fetched, so a failing fetch leaves the account with no
			// cached favorites.
			cleanupFavorites(acc.getAccountId());
				do {
   			
				getTwitterApi().setAccount(acc);

			    // The page number is read, then incremented, so the first request uses page 0,
			    // which UpdateFavorites sends as the default request.
			    List<Tweet> updateMessages = UpdateFavorites(page++, expand_twitlonger);
			    tweetList.addAll(updateMessages);
			} while (tweetList.size() > 99 );
				
		}
		return tweetList;

	}

	// lists handling
	public void syncSubscribedLists(TwitterAccount account) {
        // Adds the account's own lists to its subscriptions, asks ImageCache for each list icon,
        // and saves every list row. The table is not cleared here.
        getTwitterApi().setAccount(account);
		List<TwitterList> lists = getTwitterApi().getUsersSubscriptions(account.getUsername());
		List<TwitterList> myLists = getTwitterApi().getUserLists(account.getUsername());

		// addAll modifies the list returned by getUsersSubscriptions.
		lists.addAll(myLists);

		for (TwitterList list : lists) {
			ImageCache.assignRemoteImageToIcon(list.getImageHash(), list.getImageUserUri(), null, null, true);
			TwitterList.saveList2DB(list, account, this.getDatabase());
		}

	}

	/**
	 * Reads by column position: 1 owner, 2 name, 3 public flag, 5 account, 6 image, 7 subscribers,
	 * 8 members. uri and enablenotification are loaded but not passed on.
	 */
	public TwitterListArray dbGetSubscribedListsForAccount(boolean isMyLists) {
		TwitterListArray lists = new TwitterListArray();
        String selection = "";
		try {
			// Either (isMyList == true AND the account == list owner) OR (isMyList == false AND the account != list owner)
            if (isMyLists) {
				selection = "account=" + getAccount().getAccountId() + " AND listowner=" + sqlQuote(getAccount().getUsername());
			} else {
				selection = "account=" + getAccount().getAccountId() + " AND listowner<>" + sqlQuote(getAccount().getUsername());
			}
			// Results are sorted by listname, and isMyList is set from the argument, not from the
			// data.
			String[] columns = new String[] { "uri", "listowner", "listname", "is_public",	"enablenotification", "account", "imageurl", "subscriber_count", "member_count"};
			Cursor cursor = getDatabase().query(LISTS_TABLE, columns, selection, null, null, null, "listname");
			while (cursor.moveToNext()) {
				TwitterList list = new TwitterList(cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3) == 1,
                        cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        cursor.getInt(8));
				list.isMyList = isMyLists;
				lists.add(list);
            }
			cursor.close();
			cursor = null;
		} catch (SQLException e) {
		    	UCLogger.e(TAG,"dbGetSubscribedListsForAccount: "+e.toString());
		    }
		return lists;
		}

	
	/**
	 * Returns stored lists whose owner is none of the accounts, read in the same column order as
	 * dbGetSubscribedListsForAccount.
	 */
	public TwitterListArray DBgetSubscribedTwitterLists() {
		String my_accounts = getAccountsNamesListasString();
		TwitterListArray lists = new TwitterListArray();
		try {
			String[] columns = new String[] { "uri", "listowner", "listname", "is_public",	"enablenotification", "account", "imageurl", "subscriber_count", "member_count"};
			Cursor c = getDatabase().query(LISTS_TABLE, columns, null, null, null, null, "listname");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {

				TwitterList list = new TwitterList(c.getString(1),
                        c.getString(2),
                        c.getInt(3) == 1,c.getInt(5),
                        c.getString(6),c.getInt(7),c.getInt(8));
				// A substring test on "a,b,", so an owner "ann" is also left out when an account
				// "joanne" exists.
				if (!my_accounts.contains(list.getListowner())) lists.add(list);
				c.moveToNext();
			}
			c.close();
			c = null;
		} catch (SQLException e) {
			UCLogger.e(TAG,"getSubscribedTwitterLists: "+e.toString());
		}
		return lists;
	}

	/**
	 * Clears the table, then re-syncs every account that isTwitter() reports as true. Other
	 * accounts lose their stored lists.
	 */
	public void syncSubscribedLists() {
        DBHelper.locksafeExecSQL(getDatabase(),"delete from subscribedlists");
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).isTwitter()) {
				getTwitterApi().setAccount(accounts.get(i));
				syncSubscribedLists(accounts.get(i));
			}
		}
	}
		
	 /**
	  * Exact uri match. Returns null when no row has that uri.
	  */
	 public TwitterList dbGetTwitterList(String listuri) {
		TwitterList list = null;
		
		   Cursor c = getDatabase().query(LISTS_TABLE, new String[] { "uri",	"listowner", "listname", "is_public", "enablenotification", "account", "imageurl", "subscriber_count", "member_count"},
				   "uri="+sqlQuote(listuri), null,
	                null, null, "listname");
		   int numRows = c.getCount();
		   // Empty result: the cursor is closed and null is returned.
		   if (numRows==0) {
	        	c.close();
	        	c=null;
	        } else {  
		   
	        c.moveToFirst();
	        	   list = new TwitterList(
				   c.getString(1),
	               c.getString(2),
				   c.getInt(3) == 1,
	               c.getInt(5),
				   c.getString(6),
	               c.getInt(7),
	               c.getInt(8));
	        	   
          	c.close();
          	c=null;
       }
       return list;
   }
	
	/**
	 * Null until init has run.
	 */
	public TwitterApiWrapper getTwitterApi() {
		return api;
	}

	/**
	 * Remote subscriptions of every Twitter account, collected without touching the database.
	 */
	public TwitterListArray getAllListSubscriptions() {
		TwitterListArray list=new TwitterListArray();
		list.clear();
		ArrayList<TwitterAccount> accounts = getAccounts();
		int size = accounts.size();
		for (int i = 0; i < size; i++) {
			if (accounts.get(i).isTwitter()) {
				getTwitterApi().setAccount(accounts.get(i));
				List<TwitterList> lists = getTwitterApi().getUsersSubscriptions(accounts.get(i).getUsername());
				list.addAll(lists);
			}
		}
	
		return list;
	}	
	
	// get all my lists
	public TwitterListArray getAllMyLists() {
		// Fetches each Twitter account's lists and keeps those whose owner equals the account's
		// username ignoring case. Accounts with a null or empty username are skipped.
		TwitterListArray list=new TwitterListArray();
		list.clear();
		List<TwitterList> lists = new ArrayList<TwitterList>(0);
		String username = null;
		
		for (TwitterAccount account : getAccounts()) {
			if (account != null) {
				username = account.getUsername();
			} else {
				username = null;
			}
			if (username!=null && !TextUtils.isEmpty(username) && account.isTwitter()) {
				getTwitterApi().setAccount(account);
				lists = getTwitterApi().getUserLists(username);
				for (TwitterList slist : lists) {
					if (slist != null && slist.getListowner() != null && !TextUtils.isEmpty(slist.getListowner())) { 
						// For example, owner "Alice" is kept for account "alice".
						if (slist.getListowner().equalsIgnoreCase(username)) {
							list.add(slist);
						}
					}
				}
			}
		}
		
		for (TwitterList twitterList : list) {
			TwitterAccount account = getAccountsByAccountId(
					twitterList.getAccountId());
			UCLogger.i(TAG, "::getAllMyLists(): Twitter URI: " + twitterList.getUri()
					+ " listname:" + twitterList.listname + "  :  listowner:" + twitterList.listowner
					+ " account_user_id: " + twitterList.getAccountId()
					+ " subscribers: " + twitterList.getSubscriber_count()
					+ " / members: " + twitterList.getMember_count()
					+ " // " + account.toString()
					+ "// is MY LIST: " + twitterList.isMyList
					);
		}
		
		return list;
	}
	
	/**
	 * Clears every stored saved search first, then lets SavedSearch.syncSavedSearches store each
	 * Twitter account's fetched JSON.
	 */
	public void getAllSavedSearches() {
		
		ArrayList<TwitterAccount> accounts = getAccounts();
		int size = accounts.size();
        // Accounts that are not Twitter accounts are not fetched, so their saved searches stay
        // deleted.
        DBHelper.locksafeExecSQL(getDatabase(),"delete from savedsearches");  
		for (int i = 0; i < size; i++) {
			if (accounts.get(i).isTwitter()) {
				getTwitterApi().setAccount(accounts.get(i));
				String json = getTwitterApi().getSavedSearches();
				SavedSearch.syncSavedSearches(getDatabase(), getTwitterApi(), json);
			}	
		}
	}
	
	/**
	 * Finds the account's position in getAccounts and switches the wrapper through setAccountById.
	 * Returns null and leaves the wrapper unchanged when no account matches.
	 */
	public TwitterAccount setAccountsByAccountId(int account_id) {
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccountId() == account_id) {
				setAccountById(i);
				return accounts.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Lookup only, with no switch. Returns null when the id is not found.
	 */
	public TwitterAccount getAccountsByAccountId(int account_id) {
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccountId() == account_id) {
				return accounts.get(i);
			}
		}
		return null;
	}
	
	// delete one list
	public void deleteList(TwitterList list) {
		// The list is deleted as its owner. If no account has that username, the wrapper keeps its
		// current account.
		setAccountByUserName(list.getListowner());
		getTwitterApi().deleteList(list);
		
	}	
	
	// Switches to the list owner's account and fetches the list.
	public TwitterList getTwitterListAsOwner(String uri) {
		setAccountByUserName(TwitterList.getListOwnerFromUri(uri));
		return getTwitterApi().showList(uri);
	}
	
	/**
	 * Re-read from the database on every getAccounts call. getDefaultAccount falls back to it.
	 */
	TwitterAccount defaultAccount;


    /**
     * Switches the wrapper to the first account with this user id and reports whether one was
     * found.
     */
    public boolean setAccountByUserId(long user_id) {
        boolean result = false;
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getUser_id()==user_id) {
                getTwitterApi().setAccount(acc);
                result=true;
                break;
            }
        }
        return result;

    }

    /**
     * Unlike getAccountByUserName, this also switches the wrapper to the account it finds.
     */
    public TwitterAccount getAccountByUserId(long user_id) {
        TwitterAccount result = null;
        for (TwitterAccount acc : getAccounts()) {
            if (acc.getUser_id()==user_id) {
                // Side effect: later wrapper calls run as this account.
                getTwitterApi().setAccount(acc);
                result = acc;
                break;
            }
        }
        return result;

    }

	/**
	 * Exact, case-sensitive username match.
	 */
	public boolean setAccountByUserName(String user_name) {
		boolean result = false;
        for (TwitterAccount acc : getAccounts()) {
			if (acc.getUsername().equals(user_name)) {
                getTwitterApi().setAccount(acc);
                result = true;
				break;
			}
		}
		return result;

	}
	/**
	 * Case-sensitive lookup without switching the wrapper.
	 */
	public TwitterAccount getAccountByUserName(String user_name) {
		TwitterAccount result = null;
        for (TwitterAccount acc : getAccounts()) {
			if (acc.getUsername().equals(user_name)) {
				result = acc;
				break;
			}
		}
		return result;

	}

	
	/**
	 * Returns the account's position in getAccounts. An unknown id also returns 0, which cannot be
	 * told apart from the first account.
	 */
	public int getAccountOrderIdFromAccountId(int account_id) {
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getAccountId() == account_id) {
				return i;
			}
		}
		return 0;
	}
	
    /**
     * An index past the end selects the first account, and an empty account list changes nothing.
     */
    public boolean setAccountById(int id) {
        boolean result = false;
        ArrayList<TwitterAccount> accounts = getAccounts();
        if (accounts.size() != 0) {
            if (accounts.size() > id) {
                getTwitterApi().setAccount(accounts.get(id));
            } else {
                getTwitterApi().setAccount(accounts.get(0));
            }
        }
        // result is never set to true, so every call returns false.
        return result;

    }

	/**
	 * The wrapper's current account, or the default account when the wrapper has none.
	 */
	public TwitterAccount getAccount() {
		return (getTwitterApi().getAccount() != null ? getTwitterApi().getAccount() : getDefaultAccount());
	}

    /**
     * User ids of all accounts, filled by reloadDefaultAccount and read by isMyUserId.
     */
    Long[] cached_user_ids;

    /**
     * Reloads through reloadDefaultAccount only while the field is still null.
     */
    public TwitterAccount getDefaultAccount() {
		return (defaultAccount == null ? reloadDefaultAccount() : defaultAccount);
	}

	/**
	 * getAccounts refreshes defaultAccount as a side effect. The method then rebuilds
	 * cached_user_ids from the account list and returns defaultAccount, which may be null.
	 */
	public TwitterAccount reloadDefaultAccount() {
        getAccounts();
        int c=0;
        cached_user_ids = new Long[accounts.size()];
        for (TwitterAccount account : accounts) cached_user_ids[c++] = account.getUser_id();
        return defaultAccount;
	}

    /**
     * Both read from preferences in init and passed to the TwitterApiWrapper constructor.
     */
    boolean solroNexAPI;
    boolean solroNexLoggingAPI;

    /*
    check if a user id belongs to one of the accounts
     */
    public boolean isMyUserId(long user_id) {
        // The id cache is built on first use and rebuilt only by reloadDefaultAccount, so accounts
        // added later are not seen until then.
        boolean result = false;
        if (cached_user_ids == null) reloadDefaultAccount();
        for (long cachedUserId : cached_user_ids) {
            if (cachedUserId == user_id) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Loaded lazily. It is reloaded when null or empty, and always by reloadAccounts.
     */
    ArrayList<TwitterAccount> accounts;

    /**
     * The account list is cached, but every call still queries the default account again.
     */
    public ArrayList<TwitterAccount> getAccounts() {
        if (accounts == null || accounts.size() == 0) {
            accounts = TwitterAccount.getAccounts(getDatabase());
        }
        // This query runs on every call, including the many account lookups in this class.
        defaultAccount = TwitterAccount.getDefaultAccount(getDatabase());
        return accounts;
    }

    /**
     * If the wrapper's current account has no credentials after the reload, it is replaced by the
     * default account.
     */
    public void reloadAccounts() {
        accounts = TwitterAccount.getAccounts(getDatabase());
        if (!getTwitterApi().getAccount().has_credentials()) {
            getTwitterApi().setAccount(getDefaultAccount());
        }
    }

	/**
	 * Loads every account's saved search strings, sorted alphabetically. The empty selection adds
	 * no WHERE clause.
	 */
	public ArrayList<CharSequence> listSavedSearch() {

		ArrayList<CharSequence> savedSearches = new ArrayList<CharSequence>();

		// On SQLException it logs and returns what it has read so far.
		try {
			Cursor c = getDatabase()
					.query(SAVEDSEARCHES_TABLE,
							new String[] { "id", "searchstring",
									"enablealert", "account ", "remote_id" },
							"", null, null, null, "searchstring");
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				CharSequence s = c.getString(1);					
				savedSearches.add(s);

				c.moveToNext();
			}
			c.close();
			c = null;
		} catch (SQLException e) {
			UCLogger.e(TAG,"TwitterApiPlus.listSavedSearch" + e.toString());
		}
		return savedSearches;
	}

	/**
	 * Wraps each non-empty search string in a SavedSearchCompat. Ids count up from 0 and the time
	 * is now in seconds.
	 */
	public List<SavedSearchCompat> getSavedSearches() {	 
		List<SavedSearchCompat> tweetlist = new ArrayList<SavedSearchCompat>();
		int i = 0;
		Iterator<CharSequence> it = listSavedSearch().iterator();
		while (it.hasNext()) {
			String item = (String) it.next();
			if (item.length() > 0) {
				StringUrlSpan span = new StringUrlSpan(item, null);
				// The remaining constructor fields are fixed literals, so only the text and the
				// sequence number differ between items.
				SavedSearchCompat t = new SavedSearchCompat(i++, -1L, span,
						new Date().getTime() / 1000, true, SAVEDSEARCHES_TABLE,
						false, "user_name",
						"user_screenname", "user_avatar", "reply_user", -1,
						false, false, 0, "", 0, 0, 0,false, false, 0, "");
				tweetlist.add(t);

			}
		}
		return tweetlist;
	}

    /**
     * Copies in list order, for APIs that need a CharSequence array.
     */
    public static CharSequence[] arrayList2charsequence(ArrayList<CharSequence> arr) {

        CharSequence[] out = new CharSequence[arr.size()];
        for (int i = 0;i < arr.size();i++) {
            out[i] = arr.get(i);
        }
        return out;
    }

    /**
     * Trims tweetcache per account to the newest maxtweets/2 mentions and maxtweets plain tweets,
     * but only when the plain tweet count has reached maxtweets.
     */
    public void cleanupdb(int maxtweets) {

            int tweetsInDb = getTweetsCount();
            // The count covers plain tweets of all accounts, soft-deleted ones included.
            if (tweetsInDb < maxtweets) {
                UCLogger.i(TAG, "::cleanupdb - no need to run cleanup");
            } else {
                try {
                    ArrayList<TwitterAccount> accounts = getAccounts();
                    for (int i = 0; i < accounts.size(); i++) {

                        TwitterAccount acc = accounts.get(i);
                        // A mention cache with no free slots (many unread rows above the saved
                        // position) is not trimmed, so unread mentions are kept.
                        int cacheFree = cacheSpaceAvailable(acc, CommunicationEntity.MESSAGE_TYPE_MENTION, maxtweets / 2);
                        if (cacheFree <= 0) {
                            UCLogger.d(TAG, "Mention cache full for account " + acc.getUsername() + ". Skipping cleanup.");
                        } else {
                            // For example, with maxtweets 200 this reads the 100 newest mention
                            // ids. The last row is the 100th newest, and every lower id is
                            // deleted.
                            Cursor c = db
                                    .rawQuery(
                                            "select id from tweetcache where type=2 and account="
                                                    + acc.getAccountId()
                                                    + "  order by id desc LIMIT " + maxtweets / 2,
                                            null);

                            // With no mentions moveToLast fails and nothing is deleted. With fewer
                            // than the limit, the oldest row's id is the cut-off, so nothing below
                            // it exists.
                            if (c.moveToLast()) {
                                long number = c.getLong(0);
                                DBHelper.locksafeExecSQL(db,
                                        "delete from tweetcache where type=2"
                                                + " and account="
                                                + acc.getAccountId()
                                                + " and " + " id< " + number);
                            }

                            c.close();
                            c = null;
                        }
                        // Same rule for plain tweets, with the full maxtweets as both the cache
                        // size and the number kept.
                        cacheFree = cacheSpaceAvailable(acc, CommunicationEntity.MESSAGE_TYPE_TWEET, maxtweets);
                        if (cacheFree <= 0) {
                            UCLogger.d(TAG, "Tweet cache full for account " + acc.getUsername() + ". Skipping cleanup.");
                        } else {
                            Cursor c = db
                                    .rawQuery(
                                            "select id from tweetcache where type=0 and account="
                                                    + acc.getAccountId()
                                                    + "  order by id desc LIMIT " + maxtweets,
                                            null);

                            if (c.moveToLast()) {
                                long number = c.getLong(0);
                                DBHelper.locksafeExecSQL(db,
                                        "delete from tweetcache where type=0"
                                                + " and account="
                                                + acc.getAccountId()
                                                + " and " + " id< " + number);
                            }

                            c.close();
                            c = null;

                        }

                    }

                } catch (Exception e) {
                    UCLogger.i("CLEANUPThread", "Error while cleaning up db " + e.toString());
                    e.printStackTrace();
                }

            }
    }

	/**
	 * Asks the GeoNames nearby-places service for up to five places and formats the first as
	 * "name, countryName". Any failure is rethrown as TwitterException.
	 */
	public String getNearestPlaceName(Double latitude, Double longitude)
			throws JSONException {
		try {
			String json =
					getTwitterApi().twitterGet("http://ws.geonames.org/findNearbyJSON?featureClass=P&featureCode=PPLA&featureCode=PPL&featureCode=PPLC&lat="
									+ latitude
									+ "&lng="
									+ longitude
									+ "&maxRows=5",
							null, false);
			JSONObject obj = new JSONObject(json);
			// An empty result array makes getJSONObject(0) throw, which ends up as
			// TwitterException.
			obj = obj.getJSONArray("geonames").getJSONObject(0);
			return obj.getString("name") + ", " + obj.getString("countryName");
		} catch (Exception e) {
			throw new TwitterException(e);
		}
		}

	/**
	 * Formats the nearest intersection as "street1 & street2, placename, adminCode1". JSON and
	 * network failures propagate without being wrapped.
	 */
	public String getNearestIntersection(Double latitude, Double longitude)
			throws JSONException {
		String json =
				getTwitterApi().twitterGet("http://ws.geonames.org/findNearestIntersectionJSON?lat=" + latitude + "&lng=" + longitude,
						null, false);
		JSONObject obj = new JSONObject(json);
		obj = obj.getJSONObject("intersection");
		return obj.getString("street1") + " & " + obj.getString("street2")
				+ ", " + obj.getString("placename") + ", "
				+ obj.getString("adminCode1");
    }

	/**
	 * True when any followers row has this id, whatever the account or the isfollower flag.
	 */
	public boolean isFollowing(long userId) {
		Cursor c = getDatabase().rawQuery("select * from followers where _id=" + userId, null);
		boolean result;
		if(c.getCount() > 0) {
			result = true;
			c.close();
			c = null;
		} else {
			result = false;
			c.close();
			c = null;
		}
		return result;
	}

	/**
	 * Only the first call does any work. It opens the database, reads the default account and the
	 * preference flags, builds the wrapper with that account and resets MAX_TWEETS to 80.
	 */
	public void init(Context ctx) {
		// Later calls with another Context only log, so resources stay bound to the first Context.
		if (dbHelper == null) {
	        dbHelper = new UTDatabaseOpenHelper(ctx);	        
	        db = dbHelper.getWritableDatabase();
	        this.defaultAccount = TwitterAccount.getDefaultAccount(this.getDatabase());
			UberSocialPreferences prefs = new UberSocialPreferences(ctx);
            this.solroNexAPI = prefs.isSolroNexAPIActive();
            this.solroNexLoggingAPI = prefs.isSolroNexLoggerAPIActive(); 
	        // defaultAccount was just set on the line above, so this reloads only when the stored
	        // default is null.
	        api = new TwitterApiWrapper(getDefaultAccount(),new Keys(ctx),this.solroNexAPI,this.solroNexLoggingAPI);
            
			MAX_TWEETS = DEFAULT_MAXTWEETS;
		} else {
			UCLogger.i(TAG,"Database already inited");
		}
	}

	/**
	 * Each item is queued, then the notification shows the new queue size and a receiver waits for the
	 * network to send it. On failure a toast is
	 * shown and the exception is rethrown.
	 */
	public void sendDeferred(Context ctx, long messagetype, int account_id, String message, boolean postLocation, double latitude, double longitude, String recipient) throws Exception {
		// Stores one queued post, counts the queue for the notification, then arranges delivery
		// when the network returns.
		try {
		    ContentValues values = new ContentValues();
		    values.put("messagetype", messagetype);
		    values.put("account", account_id);
		    values.put("message", message);
		    // The recipient is kept in the errormessage column. process_outbox reads column 6 back
		    // as the recipient.
		    values.put("errormessage", recipient);
		    
		    if (postLocation) {
		    	values.put("latitude", latitude);
			    values.put("longitude", longitude);		    	
		    } else {
			    // Zero coordinates mean "no location": process_outbox only sends a position when
			    // both values lie beyond ±0.001.
			    values.put("latitude", 0);
			    values.put("longitude", 0);		    	
		    }
		    getDatabase().insertOrThrow(OUTBOX_TABLE, null, values);
			// The count covers every account, so the notification number is the total queue size.
			Cursor c = getDatabase().rawQuery("select count(*) as total_messages from outbox", null);
			c.moveToFirst();
			int number = c.getInt(0);
			c.close();
			c = null;		
        	updateOutboxStatus(ctx,number,ctx.getText(R.string.info_saved_into_outbox), message);
	        // sent when the network returns (the receiver removes itself when it fires)
	        ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(ctx);
	        Toast.makeText(ctx, R.string.info_saved_into_outbox, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			 e.printStackTrace();
				Toast.makeText(ctx, "Error while saving into outbox: "+e.toString(), Toast.LENGTH_LONG).show();
			throw new Exception(e);
		}
	}

	

	/**
	 * Queue size across all accounts, with any error reported as 0.
	 */
	public int outboxCount() {
		int result = 0;		
		try {
			Cursor c = getDatabase().rawQuery("select count(*) from outbox", null);
			c.moveToFirst();
			result=c.getInt(0);
			c.close();
			c = null;
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}
	/**
	 * Counts plain tweets of all accounts, soft-deleted rows included. cleanupdb compares this
	 * with its limit.
	 */
	public int getTweetsCount() {

		int result = 0;		
		try {
			Cursor c = getDatabase().rawQuery("select count(*) from tweetcache where type=0", null);
			c.moveToFirst();
			result=c.getInt(0);
			c.close();
			c = null;
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Sends queued items oldest first and stops at the first send failure, so later items wait and
	 * keep their order. Sent items are deleted afterwards. Returns false if any send or database
	 * step failed.
	 */
	public boolean process_outbox(Context ctx) {
		UCLogger.i(TAG,"outbox check");
		boolean result = true;
		try {
			// The column order here is relied on by the positional reads below.
			Cursor c = getDatabase().rawQuery("select id, messagetype, account, message, latitude, longitude, errormessage, place_id from outbox order by id asc", null);
			ArrayList<Long> removeIds = new ArrayList<Long>();
			if(c.moveToFirst()) {			
				do {
					long id = c.getLong(0);
					long message_type = c.getLong(1);
					String text = c.getString(3);
					int account = c.getInt(2);
					double latitude = c.getDouble(4);
					double longitude = c.getDouble(5);
					String recipient = c.getString(6);
					long place_id = c.getLong(7);
					// For example, lat 0.0005 with lon 10 sends no coordinates unless place_id is
					// above 0. lat 48.1 with lon 11.5 sends them.
					boolean postLocation = (
							((latitude > 0.001 || latitude < -0.001) && (longitude > 0.001 || longitude < -0.001))
							|| place_id > 0);
					
					UCLogger.i(TAG,"processing outbox queue: "+id+" msg: "+text+" account: "+account);
					try {
						// Switches the wrapper to the item's account. The same account is also
						// passed to each send call.
						setAccountsByAccountId(account);
						// Type 0 is a plain tweet and type 1 a direct message. Values above 1 are
						// passed to sendReply as its third argument.
						if (message_type==0) getTwitterApi().sendTweet(getAccountsByAccountId(account),text, postLocation, latitude, longitude, place_id);
						if (message_type==1) {
							try {
							getTwitterApi().sendMessage(getAccountsByAccountId(account), recipient, text);
							} catch (TwitterException te) {
								// a JSON parse error after sending is ignored
								if (!te.toString().startsWith("org.json.JSONException")) throw new TwitterException(te);
							}
						}
						if (message_type>1) getTwitterApi().sendReply(getAccountsByAccountId(account),text,message_type, postLocation, latitude, longitude, place_id);
						// Recorded only after the send call returned, so an item that failed is
						// never deleted.
						removeIds.add(new Long(id));
					}catch (TwitterException ne) {
						UCLogger.i(TAG,"Can not send message: "+text+" error: "+ne.toString());
						result = false;
						// Leaving the loop here keeps this and all later items in the table for
						// the next run.
						break;
					}
				} while(c.moveToNext()); 
				c.close();
				c = null;
				
				// Deletes only after the cursor has been closed, one statement per sent id.
				Iterator<Long> it = removeIds.iterator();
				while (it.hasNext()) {
                    DBHelper.locksafeExecSQL(getDatabase(),"delete from outbox where id=" + it.next().toString());
				}
				   // The notification is updated only when something was sent. The title is
				   // singular or plural, and the text shows the remaining queue size.
				   if (removeIds.size() > 0) {
					   
					   c = getDatabase().rawQuery("select count(*) as total_messages from outbox", null);
					   c.moveToFirst();
					   int number = c.getInt(0);
					   c.close();
					   c = null;
					   
					    CharSequence title;
					    if (removeIds.size() == 1) title = ctx.getText(R.string.message_has_been_sent_single);
					    else  title = new Integer(removeIds.size()).toString() + " " + ctx.getText(R.string.messages_have_been_sent);

					    // For example, 0 left shows the empty-outbox text, 1 the singular text,
					    // and 3 shows "3" followed by the plural text.
					    CharSequence text = number == 0  ? ctx.getText(R.string.outbox_emtpy) : (number == 1 ? ctx.getText(R.string.message_in_queue_singular) : new Integer(number).toString()  + " " + ctx.getText(R.string.message_in_queue_plural));
					    updateOutboxStatus(ctx,number,title,text);
				   }
			   }
			 else if (c != null) {
				c.close();
				c = null;
			}
		} catch (Exception e) {
                 e.printStackTrace();
	         result = false;
		}
		return result;
	}

    /**
     * Builds a status-bar notification that opens OutboxListing and posts it under a fixed id,
     * replacing the previous outbox notification.
     */
    public void updateOutboxStatus(Context ctx, int number, CharSequence title, CharSequence text) {
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, OutboxListing.class).addFlags(Intent.FLAG_FROM_BACKGROUND), 0);

        NotificationManager mNM = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon_statusbar_i, null, System.currentTimeMillis());
        // The badge number is only set for a non-empty queue.
        if (number > 0) notification.number = number;

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(ctx, title,
                text, contentIntent);

        // A vibration pattern: wait 50 ms, then vibrate for 150 ms.
        notification.vibrate = new long[] { 50,150 } ;

        // Same id as OUTBOX_NOTIFICATIONS, so this always replaces the last outbox notification.
        mNM.notify(R.string.info_saved_into_outbox, notification);
    }

	/**
	 * Marks a cached tweet as retweeted by the current account. Exceptions are printed, and the
	 * method returns normally.
	 */
	public void markAsRetweeted(long tweet_id) {	
	try {
		ContentValues values=new ContentValues();
		values.put("id", tweet_id);
		// retweeted_status_id is set to the tweet's own id, which makes the row pass the
		// retweeted_status_id>0 filters of the retweet queries.
		values.put("retweeted_status_id", tweet_id);
		values.put("retweeted_username", getTwitterApi().getAccount().getUsername() ); 
		getDatabase().update("tweetcache",values,"id="+tweet_id,null);
	} catch (Exception e) {
		e.printStackTrace();
	}
	}


	/**
	 * Queued items oldest first, read by position in the same column order as process_outbox.
	 */
	public ArrayList<OutboxItem> DBgetOutboxListing() {
		ArrayList<OutboxItem> messages = new ArrayList<OutboxItem>();	
		try {
			Cursor c = getDatabase().query("outbox",
					new String[] { "id", "messagetype", "account",
					"message", "latitude", "longitude", "errormessage",  "place_id" }, null, null, null, null,
					"id asc", null);

			// Empty queue: the cursor is closed and an empty list is returned.
			if (c.getCount() == 0) {
				c.close();
				c = null;				
			}	else {
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				OutboxItem item = new OutboxItem(
						c.getLong(0),
						c.getInt(1),
						c.getInt(2),
						c.getString(3),
						c.getFloat(4),
						c.getFloat(5),
						c.getString(6),
						c.getLong(7));
					messages.add(item);
				c.moveToNext();
			}
			c.close();
			c = null;
			}
		} catch (SQLException e) {
			UCLogger.e(TAG,e.toString());
		}
		return messages;
	}

	public ArrayList<MutedUser> getMutedUsers() {
        ArrayList<MutedUser> mutedUsers = new ArrayList<MutedUser>();
        try {
        	// clean up stale muted items ...
        	DBHelper.locksafeExecSQL(getDatabase(), "delete from muted where muted_until <" + System.currentTimeMillis());
            // Expired mutes were deleted just before this query, with muted_until compared against
            // the current time in milliseconds. The list holds users and keywords sorted by text.
            Cursor c = getDatabase().query(MUTE_TABLE,
                    new String[]{ "_id", "screen_name", "muted_until", "avatar_url" }, null, null, null, null,
                    "screen_name asc", null);
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
                MutedUser item = new MutedUser(
                		c.getLong(0),
                		c.getString(1),
                		c.getLong(2),
                		c.getString(3));
                mutedUsers.add(item);
                c.moveToNext();
            }
            c.close();
            c = null;
        } catch (SQLException e) {
			UCLogger.e(TAG,e.toString());
        }
        return mutedUsers;
	}

	public String getMutedUsersList() {
		StringBuffer sb = new StringBuffer();
       try { 	
        	Cursor c = getDatabase().query(MUTE_TABLE,
                    new String[]{ "screen_name" }, "muted_until >" + System.currentTimeMillis() + " and screen_name LIKE '@%'", null,
                    null, null, "screen_name asc", null);
            int numRows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < numRows; ++i) {
				String muted = c.getString(0);
				// String.contains is case-sensitive, so a row stored as "@bob" does not match a
				// tweet author "Bob".
				sb.append(muted + ",");
                c.moveToNext();
            }
            c.close();
            c = null;
        } catch (SQLException e) {
			UCLogger.e(TAG,e.toString());
        }
		return sb.toString();
	}

	/**
	 * Active keyword and hashtag mutes, the rows that do not start with "@".
	 */
	public ArrayList<String> getMutedKeywordList() {
		ArrayList<String> mutedList = new ArrayList<String>();
		try {
			Cursor c = getDatabase().query(MUTE_TABLE,
				new String[] { "screen_name" }, "muted_until >"
					+ System.currentTimeMillis()
					+ " and screen_name NOT LIKE '@%'", null, null, null,
					"screen_name asc", null);
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				String muted = c.getString(0);
				mutedList.add(muted);
				c.moveToNext();
			}
			c.close();
			c = null;
		} catch (SQLException e) {
			UCLogger.e(TAG, e.toString());
		}

		return mutedList;
	}
	
	/**
	 * A tweet is muted when a muted term, with any leading "#" dropped, equals one of its hashtags
	 * ignoring case, or when a word of its text, lowercased, appears in the muted list as stored.
	 */
	public boolean isMutedTweet(Tweet nstatus, ArrayList<String> mutedList) {
		boolean result = false;
		List<String> tweetHashtags = new ArrayList<String>();
		HashtagEntity[] array = nstatus.getHashtags();
		// Hashtags are lowercased, and so is the muted term in the test below, so "#Match" hits a
		// muted "match" or "#MATCH".
		for (HashtagEntity ent : array) {
			tweetHashtags.add(ent.getText().toLowerCase());
		}

		for (String mutedTerm : mutedList) {
			if (mutedTerm.startsWith("#")) {
				mutedTerm = mutedTerm.substring(1);
			}
			if (tweetHashtags.contains(mutedTerm.toLowerCase())) {
				result = true;
				break;
			}
		}
		// did we match any hashtags?
		if (!result) {
			// no, check the tweet
			String[] words = nstatus.getText().split("\\s+");
			for (int i = 0; i < words.length; i++) {
				// Punctuation is removed, so "match!" becomes "match".
				words[i] = words[i].replaceAll("[^\\w]", "");
			}

			for (String word : words) {
				// Only the word is lowercased. A muted keyword stored as "Foo" therefore matches
				// hashtags but never plain text words.
				if (mutedList.contains(word.toLowerCase())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}


	/**
	 * Produces "alice,bob," with a trailing comma. The list filters search it by substring.
	 */
	public String getAccountsNamesListasString() {
		StringBuffer sb = new StringBuffer();
		ArrayList<TwitterAccount> accounts = getAccounts();
		for (int i = 0; i < accounts.size(); i++) {
			sb.append( accounts.get(i).getUsername() + ",");
		}
	return sb.toString();
	}
	/**
	 * Sets readflag on all given ids in one UPDATE. An empty list returns true without touching
	 * the database.
	 */
	public boolean setTweetRead(ArrayList<Long> batchIds) {

        boolean result = true;

        // Without this, deleteCharAt would run on an empty builder and throw.
        if (batchIds.size() == 0) return result;
        try {

            StringBuilder sb = new StringBuilder();
            for (Long rowId : batchIds) {
                sb.append(rowId).append(",");
            }
            // Removes the trailing comma. For example, "1,2,3," becomes "1,2,3".
            sb.deleteCharAt(sb.length()-1) ;
            UCLogger.i(TAG, "Set unread markers for: "+sb.toString());
            DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set readflag=1 where id IN ("+sb.toString() +")");
            } catch (Exception e) {
            result = false;
        }

        return result;
    }


	/**
	 * Direct messages live in the same tweetcache table, so this is the same statement as
	 * setTweetRead.
	 */
	public boolean setDirectsRead(ArrayList<Long> batchIds) {

		boolean result = true;

		if (batchIds.size() == 0) return result;
		try {
			
			StringBuilder sb = new StringBuilder();
			for (Long rowId : batchIds) {
				sb.append(rowId).append(",");							
			}	
			sb.deleteCharAt(sb.length()-1) ;


			DBHelper.locksafeExecSQL(getDatabase(),"update tweetcache set readflag=1 where id IN ("+sb.toString() +")");		
					
			
			} catch (Exception e) {
			result = false;
		}
		return result;

	}
	
	/**
	 * True only when a cached tweet that replies to tweetId was sent by a circle member.
	 */
	public boolean hasReplies(long tweetId) {
        boolean result = false;
        // Circle membership is read from followers directly, not from the is_inner_circle flag in
        // tweetcache.
        String selection = "in_reply_to_status_id=" + tweetId + " AND sender_id IN (SELECT _id FROM followers WHERE is_in_circle>0)";
        try {
            Cursor cursor = getDatabase().query("tweetcache", null, selection, null, null, null, null);
            if (cursor.getCount()> 0) result = true;
            cursor.close();
            cursor = null;
        }catch (SQLException e) {
			e.printStackTrace();
        }
        return result;
    }

	/**
	 * Stores every fetched older tweet in one transaction, without mute filtering, and returns the
	 * fetched list in full.
	 */
	public List getUserTimelineBefore(String username,int max_load_more, long maxId, boolean enableTwitlongerAutoExpand) {
		List<Tweet> moreTweets = getTwitterApi().getUserTimelineBefore(username, max_load_more, maxId, enableTwitlongerAutoExpand);
		getDatabase().beginTransaction();
		for (Tweet nstatus : moreTweets) {
			insertTweet(nstatus, -1 /* Auto decide */, enableTwitlongerAutoExpand);
		}
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		UpdateInnerCircleTweets();
		return moreTweets;
	}

	/**
	 * Each fetched older mention is forced into the mention type and stored in one transaction.
	 */
	public List<Tweet> getMentionsBefore(int max_load_more, long maxId, boolean enableTwitlongerAutoExpand) {
		List<Tweet> moreTweets = getTwitterApi().getMentionsBefore(UberSocialBaseActivity.MAX_LOAD_MORE, maxId, enableTwitlongerAutoExpand);
		getDatabase().beginTransaction();
		for (Tweet nstatus : moreTweets) {
			// Set on the object as well, so the returned Tweets report themselves as mentions.
			nstatus.isMention = true;
			insertTweet(nstatus, 1, enableTwitlongerAutoExpand);
		}
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
		UpdateInnerCircleTweets();
		return moreTweets;
	}

	/**
	 * Reads every cached Facebook post, newest first.
	 */
	public List<FacebookNewsModel> getAllFacebookNews() {
		List<FacebookNewsModel> result = new ArrayList<FacebookNewsModel>();
		Cursor c = db.query("fbcache", null, null, null, null, null, "createdTime desc");
		while (c.moveToNext()) {
			FacebookNewsModel fm = new FacebookNewsModel();
			// Columns are read by position, so the fbcache column order must match the setter
			// order below.
			fm.setId(c.getString(0));
			fm.setFromId(c.getString(1));
			fm.setFromName(c.getString(2));
			fm.setMessage(c.getString(3));
			fm.setPictureUrl(c.getString(4));
			fm.setThumbnailPictureUrl(c.getString(5));
			fm.setNormalPictureUrl(c.getString(6));
			fm.setAlbumPictureUrl(c.getString(7));
			fm.setLink(c.getString(8));
			fm.setLinkName(c.getString(9));
			fm.setLinkDescription(c.getString(10));
			fm.setCommentsCount(c.getInt(11));
			fm.setLikesCount(c.getInt(12));
			fm.setCreatedTime(c.getLong(13));
			fm.setType(c.getString(14));
			fm.setLinkCaption(c.getString(15));
			fm.setStory(c.getString(16));
			result.add(fm);
		}
		return result;
	}

	/**
	 * Inserts each post in one transaction. A post whose id is already stored is updated by its
	 * quoted id.
	 */
	public void saveFacebookNews(List<FacebookNewsModel> news) {
		if (news == null || news.size() == 0) return;
		try {
		// Paired with endTransaction in the finally block, so a failure rolls back the whole
		// batch.
		db.beginTransaction();
			for (FacebookNewsModel fbpost : news) {
				ContentValues values = new ContentValues();
				values.put("id", fbpost.getId());
				values.put("fromId", fbpost.getFromId());
				values.put("fromName", fbpost.getFromName());
				values.put("message", fbpost.getMessage());
				values.put("pictureUrl", fbpost.getPictureUrl());
				values.put("thumbnailPictureUrl", fbpost.getThumbnailPictureUrl());
				values.put("normalPictureUrl", fbpost.getNormalPictureUrl());
				values.put("albumPictureUrl", fbpost.getAlbumPictureUrl());
				values.put("link", fbpost.getLink());
				values.put("linkName", fbpost.getLinkName());
				values.put("linkDescription", fbpost.getLinkDescription());
				values.put("commentsCount", fbpost.getCommentsCount());
				values.put("likesCount", fbpost.getLikesCount());
				values.put("createdTime", fbpost.getCreatedTime());
				values.put("type", fbpost.getType());
				values.put("linkCaption", fbpost.getLinkCaption());
				values.put("story", fbpost.getStory());
				try {
					getDatabase().insertOrThrow("fbcache", null, values);
				} catch (SQLException e) {
					UCLogger.i("insertStatus", "SQL Error "+e.toString()+" values: "+values.toString());
					getDatabase().update("fbcache", values, "id="
							+ sqlQuote(fbpost.getId()), null);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			// Ends the transaction on every path. Without setTransactionSuccessful it is rolled
			// back.
			db.endTransaction();
		}
	}

	/**
	 * Removes every cached Facebook post.
	 */
	public void clearFacebookCache() {
		db.delete("fbcache", null, null);
	}

	/* TIMELINE CURRENT POS */

	public void saveTimelineState(String timeline, long timestamp, long tweetid, long accountId, int yPos) {
		// Upsert keyed by account and timeline name, so each timeline keeps one saved position per
		// account.
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put("timeline", timeline);
		values.put("account_id", accountId);
		values.put("message_id", tweetid);
		values.put("timestamp", timestamp);
		values.put("yPos", yPos);
		// The cursor is used only to count, to decide between update and insert.
		Cursor c = db.query("column_state", TimelineState.TIMELINE_POS_PROJECTION, "account_id=" + accountId + " and timeline=" + sqlQuote(timeline), null, null, null, null);
		if (c.getCount() > 0 ) {
			DBHelper.dbLockSafeUpdate(db, "column_state", values, "account_id=" + accountId + " and timeline=" + sqlQuote(timeline), null);
		} else {
			DBHelper.dbLockSafeInsert(db, "column_state", null, values);
		}
		c.close();
	}

	/**
	 * Returns the saved position for one timeline and account, or null when none is stored.
	 */
	public TimelineState getTimelineState(String timeline, long accountId) {
		TimelineState result;
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query("column_state",
				TimelineState.TIMELINE_POS_PROJECTION,
				"account_id=" + accountId + " and timeline=" + sqlQuote(timeline), null,
				null, null, null, "1");
		try {
			// The finally block still closes the cursor when this early return is taken.
			if (!c.moveToNext()) return null;
			result = new TimelineState(
					c.getString(c.getColumnIndex("timeline")),
					c.getLong(c.getColumnIndex("account_id")),
					c.getLong(c.getColumnIndex("timestamp")),
					c.getLong(c.getColumnIndex("message_id")),
					c.getInt(c.getColumnIndex("yPos")));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Removing the row also means cacheSpaceAvailable sees no saved position and reports the full
	 * cache size.
	 */
	public void deleteTimelineState(String timeline, long accountId) {
		DBHelper.locksafeExecSQL(getDatabase(), "DELETE FROM column_state WHERE account_id=" + accountId + " and timeline=" + sqlQuote(timeline));
	}


	/* GAPS */

	public void saveGap(Gap gap) {
		// Upsert keyed by account and gap name, the same keying pattern as saveTimelineState.
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();
		values.put("timeline", gap.getTimeline());
		values.put("account_id", gap.getAccountId());
		values.put("next_id", gap.getNextId());
		values.put("prev_id", gap.getPrevId());
		values.put("next_timestamp", gap.getNextTimestamp());
		values.put("prev_timestamp", gap.getPrevTimestamp());
		Cursor c = db.query("gaps",
				Gap.GAP_PROJECTION,
				"account_id=" + gap.getAccountId() + " and timeline=" + sqlQuote(gap.getTimeline()),
				null,
				null, null, null);
		// An existing gap with the same name has its ids and timestamps replaced.
		if (c.getCount() > 0) {
			db.update("gaps", values,
					"account_id=" + gap.getAccountId() + " and timeline=" + sqlQuote(gap.getTimeline()),
					null);
		} else {
			db.insert("gaps", null, values);
		}
		c.close();
	}

	public ArrayList<Gap> getGaps(long accountId) {
		ArrayList<Gap> gaps = new ArrayList<Gap>();
		SQLiteDatabase db = getDatabase();
		// Returns at most five gaps for the account, with no ORDER BY, so which five come back is
		// not fixed.
		Cursor c = db.query("gaps",
				Gap.GAP_PROJECTION,
				"account_id=" + accountId,
				null, null, null, null, "5");
		int numRows = c.getCount();
		try {
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i) {
				Gap gap = new Gap(
						c.getString(c.getColumnIndex("timeline")),
						c.getLong(c.getColumnIndex("account_id")),
						c.getLong(c.getColumnIndex("next_id")),
						c.getLong(c.getColumnIndex("prev_id")),
						c.getLong(c.getColumnIndex("next_timestamp")),
						c.getLong(c.getColumnIndex("prev_timestamp")));
				gaps.add(gap);
				c.moveToNext();
			}
		} finally {
			c.close();
		}
		return gaps;
	}

	/**
	 * Returns the one named gap for the account, or null.
	 */
	public Gap getGap(String timeline, long accountId) {
		Gap result;
		SQLiteDatabase db = getDatabase();
		Cursor c = db.query("gaps",
				Gap.GAP_PROJECTION,
				"account_id=" + accountId + " and timeline=" + sqlQuote(timeline),
				null, null, null, null, "1");
		try {
			if (!c.moveToNext()) return null;
			result = new Gap(
					c.getString(c.getColumnIndex("timeline")),
					c.getLong(c.getColumnIndex("account_id")),
					c.getLong(c.getColumnIndex("next_id")),
					c.getLong(c.getColumnIndex("prev_id")),
					c.getLong(c.getColumnIndex("next_timestamp")),
					c.getLong(c.getColumnIndex("prev_timestamp")));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Removes the named gap for the account.
	 */
	public void deleteGap(String timeline, long accountId) {
		DBHelper.dbLockSafeDelete(getDatabase(), "gaps", "account_id=" + accountId + " and timeline=" + sqlQuote(timeline), null);
	}

	/**
	 * Removes gaps whose prev_id is below beforeId. For example, beforeId 500 removes gaps with
	 * prev_id 499 or lower.
	 */
	public void deleteGapsBeforeId(long beforeId, long accountId) {
		DBHelper.locksafeExecSQL(getDatabase(), "DELETE FROM gaps WHERE account_id=" + accountId + " and prev_id<" + beforeId);
	}

	/**
	 * Deletes the timeline's row, so getCounterValues returns zeros afterwards.
	 */
	public void resetCounter(String timeline) {
		DBHelper.locksafeExecSQL(getDatabase(), "DELETE FROM counters WHERE timeline=" + sqlQuote(timeline));
	}

	/**
	 * Adds to the stored totals of new and uncached tweets, creating the row when missing. For
	 * example, 3/2 plus (5, 0) becomes 8/2.
	 */
	public void addCounterValues(String timeline, int totalNew, int uncached) {
		// A call that adds nothing skips the query and avoids creating an all-zero row.
		if (totalNew == 0 && uncached == 0) return;
		SQLiteDatabase db = getDatabase();
		ContentValues values = new ContentValues();

		int oldTotal;
		int oldUncached;
		values.put("timeline", timeline);
		try {
			Cursor c =
					db.query("counters",
							new String[]{"timeline", "total_new", "uncached"},
							"timeline=" + sqlQuote(timeline), null,
							null, null, null);

			// A missing counters table raises SQLiteException, which is logged instead of thrown.
			if (c.moveToNext()) {
				oldTotal = c.getInt(1);
				oldUncached = c.getInt(2);
				values.put("total_new", oldTotal + totalNew);
				values.put("uncached", oldUncached + uncached);
				db.update("counters", values, "timeline=" + sqlQuote(timeline), null);
			} else {
				values.put("total_new", totalNew);
				values.put("uncached", uncached);
				db.insert("counters", null, values);
			}
			c.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "Counters table NOT FOUND");
		}
	}

	/**
	 * Returns {total_new, uncached}, both 0 when the timeline has no row or the table is missing.
	 */
	public int[] getCounterValues(String timeline) {
		int[] result = new int[2];
		result[1] = 0;
		result[0] = 0;
		try {
			Cursor c =
					db.query("counters",
							new String[]{"timeline", "total_new", "uncached"},
							"timeline=" + sqlQuote(timeline), null,
							null, null, null);
			if (c.moveToNext()) {
				result[0] = c.getInt(1);
				result[1] = c.getInt(2);
			}
			c.close();
		} catch (SQLiteException e) {
			Log.e(TAG, "Counters table NOT FOUND");
		}
		return result;
	}

	/**
	 * return the number of free slots available in cache for an account
	 */
	public int cacheSpaceAvailable(TwitterAccount acc, int messageType, int cacheSize) {
		// Free slots = cacheSize minus the cached rows of this type above the saved reading
		// position. With no saved position the full size is free. For example, size 200 with 150
		// rows above gives 50, and 230 above gives -30.
		Cursor c;
		long messId = 0;
		int count = 0;
		// The saved position counts only when its message is still cached with this type. If
		// several timelines match, the first row wins.
		c = db.rawQuery("select message_id from column_state join tweetcache " +
				"on column_state.message_id = tweetcache.id " +
				"where type=" + messageType + " and account_id = " + acc.getAccountId(), null);
		if (c.moveToNext()) messId = c.getLong(0);
		c.close();
		// The count has no account filter, so rows of every account above that id are counted.
		if (messId > 0) {
			c = getDatabase().rawQuery("select count(*) from tweetcache " +
					"where type=" + messageType + " and id>" + messId, null);
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		}
		UCLogger.d(TAG, "Cache size: " + count + ", free: " + (cacheSize - count));
		// A result of 0 or below makes updateAllMessages, updateAllMentions and cleanupdb treat
		// the cache as full.
		return cacheSize - count;
	}


	/**
	 * LIKE compares ASCII letters case-insensitively and treats "_" and "%" in the name as
	 * wildcards. For example, "a_b" also matches "axb".
	 */
	public ArrayList<Tweet> getRetweetsOfUser(int accountId, String screenname) {
		String account_and_id="";
		if (accountId>0) account_and_id=" and account="+accountId;
		return getTweets("deleted=0 " + account_and_id + " and type<>3" +
				" and retweeted_status_id>0 and retweeted_screenname LIKE " + sqlQuote(screenname), "created_at desc");
	}
	
	/**
	 * Retweets of tweets by this account, matched by name with LIKE.
	 */
	public ArrayList<Tweet> getRetweetsOfMe(TwitterAccount account) {
		String account_and_id="";
		if (account.getAccountId()>0) account_and_id=" and account="+account.getAccountId();
		return getTweets("deleted=0 " + account_and_id + " and type<>3" +
				" and retweeted_status_id>0 and (retweeted_screenname LIKE " + sqlQuote(account.getUsername()) + ")", "created_at desc");
	}
	
	/**
	 * All other retweets, those whose retweeted screen name does not match the account.
	 */
	public ArrayList<Tweet> getRetweetsToMe(TwitterAccount account) {
		String account_and_id="";
		if (account.getAccountId()>0) account_and_id=" and account="+account.getAccountId();
		return getTweets("deleted=0 " + account_and_id + " and type<>3" +
				" and retweeted_status_id>0 and (retweeted_screenname NOT LIKE " + sqlQuote(account.getUsername()) + ")", "created_at desc");
	}

	/**
	 * Deletes rows of every type and account whose author matches by LIKE, without the soft-delete
	 * flag.
	 */
	public void removeAllTweetsByUsername(String the_username) {
		DBHelper.locksafeExecSQL(getDatabase(),
				"delete from tweetcache where user_screenname LIKE " + sqlQuote(the_username));
	}
}
