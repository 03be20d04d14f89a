/*
 * Defines and evolves the SQLite schema of the app's "twitdroid" database through Android's
 * SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when the stored version is
 * below DATABASE_VERSION. onCreate builds each table through a create_* helper that drops the
 * table and then creates it, swallowing errors from both steps; the purchase tables are the
 * exception and are created without that guard. onUpgrade runs every block whose threshold exceeds
 * the old version, in ascending order, so an old database passes through all later steps. Some
 * steps rebuild tables and discard their rows, while others add columns, indexes or configuration
 * rows. The CREATE strings therefore describe the newest shape, and most ALTER steps tolerate
 * columns that a rebuild earlier in the same run already added.
 */
package com.lantator.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lantator.helper.UCLogger;

public class UTDatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "UTDatabaseOpenHelper";

	/**
	 * The history key is named _id but createPurchaseTable declares it TEXT PRIMARY KEY, so it
	 * holds text order ids and is not an alias of the rowid.
	 */
	static final String HISTORY_ORDER_ID_COL = "_id";
	static final String HISTORY_PRODUCT_ID_COL = "productId";
	static final String HISTORY_STATE_COL = "state";
	static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
	static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	/**
	 * Lists the five history columns; their order differs from the column order in
	 * createPurchaseTable's CREATE statement.
	 */
	private static final String[] HISTORY_COLUMNS = { HISTORY_ORDER_ID_COL,
			HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL,
			HISTORY_DEVELOPER_PAYLOAD_COL };
	
	/**
	 * The purchased table also keys on a text _id, so it keeps one row per product id, and a
	 * second insert of the same id conflicts with the primary key.
	 */
	static final String PURCHASED_PRODUCT_ID_COL = "_id";
	static final String PURCHASED_QUANTITY_COL = "quantity";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String[] PURCHASED_COLUMNS = { PURCHASED_PRODUCT_ID_COL,
			PURCHASED_QUANTITY_COL };

	

	public static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * Integer columns use quoted defaults such as '0'; SQLite's INTEGER affinity stores such text
	 * as the integer 0. An id declared integer primary key aliases the rowid.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table " + ACCOUNTS_TABLE
			+ "(id integer primary key, " + "username text DEFAULT ''"
			+ ", password text DEFAULT ''" + ",apiurl text DEFAULT ''"
			+ ", enablessl integer default '0'" + ", user_id integer default '0'"
			+ ", defaultaccount integer default '0'"
			+ ", rememberme integer default '1'" + ", is_protected integer default '0'"
			+ ", is_activated  integer default '0'"
			+", is_verified integer default '0'"
			+ ", selectedaccount integer default '0'"
			+ ", tweet_id integer default '0'"
			+ ", mention_id integer default '0'"
			+ ", direct_id integer default '0'"
			+ ", oauth_token text DEFAULT ''"
			+ ", oauth_secret text DEFAULT ''"
			+ ", enable_notifications integer default '1'"
			+ ",avatar_url text DEFAULT ''"
			+");";
	public static final String FOLLOWERS_TABLE = "followers";
	/**
	 * SQLite accepts int(11) and ignores the width; any declared type containing INT gets INTEGER
	 * affinity. The account column defaults to -1 when an insert omits it.
	 */
	public static final String CREATE_TABLE_FOLLOWERS = "create table " + FOLLOWERS_TABLE
			+ " (_id integer primary key, "
			+ "name text DEFAULT ''"
			+ ", screenname text DEFAULT ''"
			+ ",location text DEFAULT ''"
			+ ", description text DEFAULT ''"
			+ ", profileimageurl text DEFAULT ''"
			+ ",  url text DEFAULT ''"
			+",lastupdate integer default '0'"
			+ ",dirty integer default '0'"
			+ ",device_updates integer default '0'"
			+ ", account int(11) DEFAULT -1"
			+",is_in_circle int DEFAULT 0"
			+",isfollower int DEFAULT 0"
			+ ");";
	public static final String MUTE_TABLE = "muted";
	/**
	 * screen_name is UNIQUE, so muting the same screen name a second time violates that
	 * constraint. AUTOINCREMENT keeps _id values from being reused after deletes.
	 */
	public static final String CREATE_TABLE_MUTED_USERS = "create table " + MUTE_TABLE
			+ " (_id integer primary key AUTOINCREMENT, "
			+ "screen_name text UNIQUE DEFAULT ''"
			+",muted_until integer default 0" + ",avatar_url text DEFAULT ''" + ");";
	public static final String HASHTAGS_TABLE = "hashtags";
	public static final String CREATE_TABLE_HASHTAGS = "create table " + HASHTAGS_TABLE
			+ " (id integer primary key AUTOINCREMENT"
			+ ", hashtag text UNIQUE DEFAULT ''" + ");";

	public static final String OUTBOX_TABLE = "outbox";
	public static final String CREATE_TABLE_OUTBOX = "create table " + OUTBOX_TABLE
			+ " (id integer primary key AUTOINCREMENT"
			+ ", message text DEFAULT ''"
			+ ", mediaurl text DEFAULT ''"
			+ ", errormessage text DEFAULT ''"
			+ ",  account integer default '0'"
			+ ", latitude REAL DEFAULT 0"
			+ ", longitude REAL default 0"
			+ ", messagetype int DEFAULT 0"
			+ ", place_id int DEFAULT 0"
			+ ");";

	public static final String SETTINGS_TABLE = "settings";
	/**
	 * Key-value table keyed by vkey, so each key has at most one row; a text slot and a numeric
	 * slot sit side by side, and the one not written keeps its default of '' or 0.
	 */
	public static final String CREATE_TABLE_SETTINGS = "create table " + SETTINGS_TABLE
			+ " (vkey text primary key "
			+ ", valtext text DEFAULT ''"
			+ ", valnumber integer default '0'"
			+");";
	public static final String INNERCIRCLE_TEMP_TABLE = "innercircletemp";
	/**
	 * onCreate builds none of the three inner-circle tables; the version 30 upgrade step drops all
	 * three.
	 */
	public static final String CREATE_TABLE_INNERCIRCLE_TEMP = "create table "
			+ INNERCIRCLE_TEMP_TABLE
			+ " ("
			+ "id integer primary key"
			+ ", sender_id integer DEFAULT 0"
			+ ", in_reply_to_status_id integer default 0" + ");";
	
	public static final String INNERCIRCLE_TWEETS_TABLE = "innercircletweets";
	private static final String CREATE_TABLE_INNERCIRCLE_TWEETS = "create table " + INNERCIRCLE_TWEETS_TABLE
			+ " ("
			+ "id "
			+ " integer "
			+ " primary key"
			+ ", sender_id int DEFAULT 0"
			+ ", message text DEFAULT ''"
			+ ", created_at integer DEFAULT 0"
			+ ",  is_public int(11) DEFAULT 1"
			+ ", verified int(11) DEFAULT 0"
			+ ", deleted int(11) DEFAULT 0"
			+ ",in_reply_to_user_id  integer default 0"
			+ ", in_reply_to_status_id  integer default 0"
			+ ",tsource text DEFAULT ''" //client
			+ ", purge int(11) DEFAULT 0"
			+ ",favorite  integer default 0"
			+ ", user_name text DEFAULT ''"
			+ ",user_screenname text DEFAULT ''"
			+ ",user_avatar text DEFAULT ''"
			+ ",reply_user text DEFAULT ''" 
			+ ", preview_url text DEFAULT ''" 
			+ ", account int(11) DEFAULT -1"
			+", col text"
			+", readflag1 int(11) DEFAULT 0"
			+", retweet_count int(11) DEFAULT 0"
			+", is_mention int(1) DEFAULT 0"
			+", latitude REAL DEFAULT 0"
			+", longitude REAL default 0"
			+", retweeted_status_id integer default 0"
			+",retweeted_username text DEFAULT ''"
			+", retweeted_screenname text DEFAULT ''"
			+ ");";
	
	public static final String INNERCIRCLE_DM_TABLE = "innercircledm";
	private static final String CREATE_TABLE_INNERCIRCLE_DM = "create table " + INNERCIRCLE_DM_TABLE
			+ " ("
			+ "id integer " +
			"primary key"
			+ ", sender_id int DEFAULT 0"
			+ ", message text DEFAULT ''"
			+ ", created_at integer DEFAULT 0"
			+ ",  is_outbox int(11) DEFAULT 0"
			+ ", deleted int(11) DEFAULT 0"
			+ ",tsource text DEFAULT ''" //client
			+ ", purge int(11) DEFAULT 0"
			+ ", user_name text DEFAULT ''"
			+ ",user_screenname text DEFAULT ''"
			+ ",user_avatar text DEFAULT ''" 
			+ " ,recipient_userscreenname text DEFAULT ''"
			+ ", recipient_id int DEFAULT 0" 
			+" ,recipient_username text DEFAULT ''"
			+ ", recipient_avatar text DEFAULT ''" 
			+ ", preview_url text DEFAULT ''" 
			+ ", account int(11) DEFAULT -1"
			+", readflag1 int(11) DEFAULT 0"
			
			+ ");";
	public static final String TABLE_TWEETCACHE = "tweetcache";
	
	/**
	 * Newest tweetcache shape, already including retweeted_screenname and is_inner_circle. This is
	 * why the ALTERs adding those columns fail, and are caught, on a table rebuilt earlier in the
	 * same upgrade.
	 */
	private static final String CREATE_TABLE_TWEETCACHE = "create table " + TABLE_TWEETCACHE
			+ " ("
			+ "id"
			+ " integer"
			+ " primary key"
			+ ", sender_id int DEFAULT 0"
			+ ", message text DEFAULT ''"
			+ ", created_at integer DEFAULT 0"
			+ ", deleted int(11) DEFAULT 0"
			+ ", tsource text DEFAULT ''" //client
			+ ", purge int(11) DEFAULT 0"
			+ ", user_name text DEFAULT ''"
			+ ", user_screenname text DEFAULT ''"
			+ ", user_avatar text DEFAULT ''" 
			+ ", preview_url text DEFAULT ''" 
			+ ", account int(11) DEFAULT -1"
			+", readflag int(11) DEFAULT 0"
			+ ", type int DEFAULT 0"
			+", favorite  integer default 0"
			+ ", target_user_id  integer default 0"
			+ ", target_screenname text DEFAULT ''"
			+ ", target_username text DEFAULT ''"
			+ ", in_reply_to_status_id  integer default 0"
			+ ", is_public int(11) DEFAULT 1"
			+ ", verified int(11) DEFAULT 0"
			+", retweet_count int(11) DEFAULT 0"
			+", latitude REAL DEFAULT 0"
			+", longitude REAL default 0"
			+", location_name text DEFAULT ''"
			+", retweeted_status_id integer default 0"
			+", retweeted_username text DEFAULT ''"
			+", is_outbox int(11) DEFAULT 0"
			+", target_avatar text DEFAULT ''"
			+",spans text default ''"
			+", retweeted_screenname text DEFAULT ''"
			+", is_inner_circle integer default 0"
			+ ");";
	
	public static final String TABLE_FBCACHE = "fbcache";
	/**
	 * id is a text primary key, so unlike the integer-keyed caches it is not a rowid alias; each
	 * row needs its own id, and a duplicate id conflicts.
	 */
	private static final String CREATE_TABLE_FBCACHE = "create table " + TABLE_FBCACHE
			+ " ("
			+ "id text primary key"
			+ ", fromId text DEFAULT ''"
			+ ", fromName text DEFAULT ''"
			+ ", message text DEFAULT ''"
			+ ", pictureUrl text DEFAULT ''"
			+ ", thumbnailPictureUrl text DEFAULT ''"
			+ ", normalPictureUrl text DEFAULT ''"
			+ ", albumPictureUrl text DEFAULT ''"
			+ ", link text DEFAULT ''"
			+ ", linkName text DEFAULT ''"
			+ ", linkDescription text DEFAULT ''"
			+ ", commentsCount integer DEFAULT 0"
			+ ",  likesCount integer DEFAULT 0"
			+ ",  createdTime integer DEFAULT 0"
			+ ", type text DEFAULT ''"
			+", linkCaption text DEFAULT ''"
			+", story text DEFAULT ''"
			+ ");";
	
	public static final String TABLE_COLUMNSTATE = "column_state";
	/**
	 * The composite primary key keeps one saved row per timeline per account. message_id and
	 * timestamp are NOT NULL without defaults, so every insert must supply them.
	 */
	private static final String CREATE_TABLE_COLUMNSTATE = "create table " + TABLE_COLUMNSTATE
			+ " ("
			+ "timeline text not null"
			+", account_id integer not null"
			+", message_id integer not null"
			+", timestamp integer not null"
			+", yPos integer DEFAULT 0"
			+", PRIMARY KEY (timeline,account_id)"
			+ ");";
	
	public static final String TABLE_COUNTERS = "counters";
	/**
	 * There is no primary key, so nothing in the schema stops two rows for the same timeline. All
	 * three columns are NOT NULL without defaults.
	 */
	private static final String CREATE_TABLE_COUNTERS = "create table " + TABLE_COUNTERS
			+ " ("
			+ "timeline text not null"
			+", total_new integer not null"
			+ ", uncached integer not null"
			+ ");";
	
	public static final String TABLE_GAPS = "gaps";
	/**
	 * Like column_state, this holds one row per timeline and account. Ids and timestamps that an
	 * insert does not give default to -1.
	 */
	private static final String CREATE_TABLE_GAPS = "create table " + TABLE_GAPS
			+ " ("
			+ "timeline text not null"
			+", account_id integer not null"
			+ ", prev_id integer default -1"
			+ ", next_id integer default -1"
			+", prev_timestamp integer default -1"
			+", next_timestamp integer default -1"
			+", PRIMARY KEY (timeline,account_id)"
			+ ");";
	
	/**
	 * There is no table-name constant for this table; create_lists drops it by its literal name.
	 */
	public static final String CREATE_TABLE_LISTS = "create table subscribedlists"
			+ " (uri text primary key, " + "listowner text DEFAULT ''"
			+ ",  account int(11) DEFAULT -1" + ",listname text DEFAULT ''"
			+ ",  imageurl text DEFAULT ''" + ",  is_public integer default '0'"
			+ ",  subscriber_count int(11) DEFAULT 0"
			+ ",member_count int(11) DEFAULT 0"
			+ ",enablenotification integer default '0'" + " );";
	
	public static final String UBCONFIG_TABLE = "ubconfig";
	/**
	 * _id is AUTOINCREMENT, yet onUpgrade inserts rows with explicit _id values 16 and 17. A table
	 * rebuilt from this string already has themeitem, icon and position, which the later ALTER
	 * steps also try to add.
	 */
	public static final String CREATE_TABLE_UB_CONFIG = "create table " + UBCONFIG_TABLE
			+ " (_id integer primary key AUTOINCREMENT, "
			+ "tabid integer DEFAULT -1"
			+ ",fixed integer DEFAULT 0"
			+ ",hidden integer DEFAULT 0"
			+ ",param string DEFAULT ''"
			+ ",caption string DEFAULT ''"
			+ ",type integer default 0"
			+ ",themeitem integer default 0"
			+ ",iconUrl text"
			+ ", icon integer default 0"
			+ ",position integer not null default 0" // same type must be used both in onCreate and migrations
			+");";

	
	public static final String DATABASE_NAME = "twitdroid";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. The highest
	 * threshold in onUpgrade is 32, so a new version needs a matching block there.
	 */
	public static final int DATABASE_VERSION = 32;
	/**
	 * The null cursor factory selects the default cursor. The file is opened lazily by
	 * getReadableDatabase or getWritableDatabase, and that is where onCreate or onUpgrade runs.
	 */
	public UTDatabaseOpenHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}
	private static final String MIGRATE_UBCONFIG_FOR_ICONS = "alter table "
			+ UBCONFIG_TABLE + " add column icon integer default '0';";
	private static final String MIGRATE_ADD_INNER_CIRCLE_FLAG_TWEETCACHE = "alter table "
			+ TABLE_TWEETCACHE + " add column is_inner_circle integer default 0;";
	
	private static final String MIGRATE_UBCONFIG_FOR_THEME_ITEMS = "alter table "
			+ UBCONFIG_TABLE + " add column themeitem integer default '0';";
	private static final String MIGRATE_FOR_FOLLOWERS_CIRCLE="alter table "
			+ FOLLOWERS_TABLE + " add column is_in_circle int DEFAULT 0;";
	/**
	 * Runs inside the transaction SQLiteOpenHelper opens for a database at version 0, where the
	 * tables normally do not exist yet, so each helper's drop fails and is ignored. No table
	 * declares a foreign key, so the call order carries no dependency.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		create_accounts(db);
		create_hashtags(db);
		create_settings(db);
		create_saved_searches(db);
		
		create_lists(db);
		create_followers(db);
		create_outbox(db);
		create_muted_users(db);
		create_config(db);
		create_tweetcache(db);
		create_fbcache_table(db);
		create_columnstate(db);
		create_gaps(db);
		create_counters_table(db);
		createPurchaseTable(db);
	}

	/**
	 * Unlike the create_* helpers, this neither drops first nor catches errors. If either table
	 * already exists, the exception leaves onCreate and the surrounding transaction rolls back.
	 */
	private void createPurchaseTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
				+ HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " + HISTORY_STATE_COL
				+ " INTEGER, " + HISTORY_PRODUCT_ID_COL + " TEXT, "
				+ HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " + HISTORY_PURCHASE_TIME_COL
				+ " INTEGER)");

		db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
				+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
				+ PURCHASED_QUANTITY_COL + " INTEGER)");
	}
	/**
	 * Drop-then-create pattern shared by the create_* helpers. The drop throws when the table is
	 * absent, and a failed CREATE is swallowed too, leaving the table missing with no signal to
	 * the caller. This helper catches only SQLiteException, while most others catch Exception.
	 */
	private void create_accounts(SQLiteDatabase db) {
		try {
			db.execSQL("drop table accounts;");
		} catch (SQLiteException ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_ACCOUNTS);
		} catch (SQLiteException exw) {
		}
	}
	
	/**
	 * The version 9 upgrade calls this as well, so any subscribed-list rows stored before that
	 * version are discarded.
	 */
	private void create_lists(SQLiteDatabase db) {
		try {
			db.execSQL("drop table subscribedlists ;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_LISTS);
		} catch (SQLiteException exw) {
		}
	}
	
	private void create_muted_users(SQLiteDatabase db) {
		try {
			db.execSQL("drop table "+MUTE_TABLE+" ;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_MUTED_USERS);
		} catch (SQLiteException exw) {
		}
	}
	
	private void create_settings(SQLiteDatabase db) {
		try {
			db.execSQL("drop table settings ;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_SETTINGS);
		} catch (SQLiteException exw) {
		}
	}
	
	private void create_hashtags(SQLiteDatabase db) {
		try {
			db.execSQL("drop table hashtags;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_HASHTAGS);
		} catch (SQLiteException exw) {
			exw.printStackTrace();
		}
	}
	
	private void create_outbox(SQLiteDatabase db) {
		try {
			db.execSQL("drop table outbox;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_OUTBOX);
		} catch (SQLiteException exw) {
			exw.printStackTrace();
		}
	}
	
	private void create_followers(SQLiteDatabase db) {
		try {
			db.execSQL("drop table followers;");
		} catch (SQLiteException ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_FOLLOWERS);
		} catch (SQLiteException exw) {
		}
	}
	
	/**
	 * The six indexes share the CREATE statement's try block, so none are attempted if the table
	 * cannot be created. Dropping the table also drops its old indexes, which lets the same names
	 * be created again. The names run from tweetcache1 to tweetcache7, with no tweetcache4.
	 */
	private void create_tweetcache(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + TABLE_TWEETCACHE + ";");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_TWEETCACHE);
			db.execSQL("CREATE INDEX tweetcache1 ON tweetcache (created_at);");
			db.execSQL("CREATE INDEX tweetcache2 ON tweetcache (is_public);");
			db.execSQL("CREATE INDEX tweetcache3 ON tweetcache (deleted);");
			db.execSQL("CREATE INDEX tweetcache5 ON tweetcache (account);");
			db.execSQL("CREATE INDEX tweetcache6 ON tweetcache (type);");
			db.execSQL("CREATE INDEX tweetcache7 ON tweetcache (sender_id);");
		
		} catch (SQLiteException exw) {
		}
	}
	
	/**
	 * These match the statements in create_tweetcache and are used by the version 29 and 30 steps.
	 * Without IF NOT EXISTS, each one fails on a tweetcache that already carries the index.
	 */
	private static final String CREATE_INDEX1 = "CREATE INDEX tweetcache1 ON tweetcache (created_at);";
	private static final String CREATE_INDEX2 = "CREATE INDEX tweetcache2 ON tweetcache (is_public);";
	private static final String CREATE_INDEX3 = "CREATE INDEX tweetcache3 ON tweetcache (deleted);";
	private static final String CREATE_INDEX5 = "CREATE INDEX tweetcache5 ON tweetcache (account);";
	private static final String CREATE_INDEX6 = "CREATE INDEX tweetcache6 ON tweetcache (type);";
	private static final String CREATE_INDEX7 = "CREATE INDEX tweetcache7 ON tweetcache (sender_id);";
	
	private void create_columnstate(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + TABLE_COLUMNSTATE + ";");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_COLUMNSTATE);
		} catch (SQLiteException exw) {
		}
	}
		
	private void create_gaps(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " + TABLE_GAPS + ";");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_GAPS);
		} catch (SQLiteException exw) {
		}
	}
	
	private void create_saved_searches(SQLiteDatabase db) {
		try {
			db.execSQL("drop table savedsearches;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_SAVEDSEARCHES);
		} catch (SQLiteException exw) {
		}
	}
	
	/**
	 * remote_id is UNIQUE with default -1, so a second row inserted without a remote_id collides
	 * with the first one that took -1.
	 */
	public static final String CREATE_TABLE_SAVEDSEARCHES = "create table savedsearches"
			+ " (id integer primary key AUTOINCREMENT, "
			+ "searchstring text DEFAULT ''"
			+ ",  nearbysearch integer default '0'"
			+ ",  enablealert integer default '0'"
			+ ", account int(11) DEFAULT -1"
			+ ", remote_id int(11)  UNIQUE DEFAULT -1 " + ");";
	
	/**
	 * Applied by the version 10 step; both columns are already part of CREATE_TABLE_ACCOUNTS.
	 */
	private static final String MIGRATE_3_to_4_1 = "alter table accounts add column is_verified integer default '0';";
	private static final String MIGRATE_3_to_4_2 = "alter table accounts add column selectedaccount integer default '0';";
	private static final String MIGRATE_LISTS1 = "alter table subscribedlists add column subscriber_count integer default '0';";
	private static final String MIGRATE_LISTS2 = "alter table subscribedlists add column member_count integer default '0';";
	private static final String MIGRATE_ADD_AVATAR_URL_TO_ACCOUNTS = "alter table accounts add column avatar_url text DEFAULT '';";
	private static final String MIGRATE_ADD_AVATAR_URL_TO_MUTED = "alter table muted add column avatar_url text DEFAULT '';";
	
	private static final String MIGRATE_ADD_RETWEETED_SCREENNAME_TWEETCACHE = "alter table tweetcache add column retweeted_screenname text DEFAULT '';";
	private static final String MIGRATE_ADD_ISFOLLOWER_TO_FOLLOWERS = "alter table followers add column isfollower int DEFAULT '0';";
	
	/**
	 * The blocks are independent ifs rather than else-if, so from version 8 every block runs in
	 * order. SQLiteOpenHelper runs this in one transaction and stores the new version only after
	 * it returns. An exception escaping any unwrapped statement therefore rolls back every step,
	 * and the upgrade is tried again on the next open.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 9) {
			create_lists(db);		
		}
		if (oldVersion < 10) {
		
			// These two ALTERs are not wrapped in a try, so a duplicate-column error here aborts
			// the whole upgrade.
			db.execSQL(MIGRATE_3_to_4_1);
			db.execSQL(MIGRATE_3_to_4_2);	

		}
		if (oldVersion < 13) {
			// Rebuilding ubconfig drops its rows; the version 21 step rebuilds it again on the
			// same pass.
			create_config(db);
		}
		if (oldVersion < 14) {
			// Both ALTERs share one try, so if the first fails, the second is skipped.
			try{
				db.execSQL(MIGRATE_LISTS1);	
				db.execSQL(MIGRATE_LISTS2);	
			} catch(Exception ex) {
				
			}
		}
		
		if (oldVersion < 15) {
			try{
				// Coming from below 13, ubconfig was just rebuilt with themeitem and icon, so the
				// first ALTER fails and the icon ALTER is skipped. Both columns are still present
				// because the CREATE statement included them.
				db.execSQL(MIGRATE_UBCONFIG_FOR_THEME_ITEMS);	
				db.execSQL(MIGRATE_UBCONFIG_FOR_ICONS);	
			} catch(Exception ex) {
			}
		}
		if (oldVersion < 17) {
			try{
				db.execSQL(MIGRATE_FOR_FOLLOWERS_CIRCLE);	
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e(TAG,ex.getMessage());
				
			}
		}
		if (oldVersion < 19) {
			// Seeds a hidden configuration row with the fixed _id 16. SQLiteDatabase.insert
			// returns -1 rather than throwing if that id already exists. For any old version below
			// 19, the version 21 step then drops ubconfig, so this row does not survive those
			// upgrades.
			ContentValues cv = new ContentValues();
			cv.put("_id", 16);
			cv.put("tabid", 18);
			cv.put("fixed", 0);
			cv.put("hidden", 1);
			cv.put("caption", "Inner Circle");
			cv.put("type", 0);
			cv.put("themeitem", 0);
			db.insert(UTDatabaseOpenHelper.UBCONFIG_TABLE, null, cv);
		}
		if (oldVersion < 21) {
			try{
				// Recreating ubconfig empties it, which also clears any rows added by earlier
				// blocks in this run.
				create_config(db);
			}catch(Exception ex){
				ex.printStackTrace();
				Log.e(TAG,ex.getMessage());
			}
		}
		if(oldVersion < 26){
			// Rebuilds the five cache tables and discards their cached rows. tweetcache is rebuilt
			// a second time by the version 27 step on the same pass.
			UCLogger.d(TAG, "upgrading to ver 26");
			create_tweetcache(db);
			create_fbcache_table(db);
			create_columnstate(db);
			create_gaps(db);
			create_counters_table(db);
		}
		if(oldVersion < 27) {
			try {
				// Coming from 26, only this rebuild runs. The outer catch covers exceptions that
				// create_tweetcache does not catch itself.
				create_tweetcache(db);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,e.getMessage());
			} 
		}
		if(oldVersion < 28) {
			try {
				// When the version 27 step rebuilt tweetcache in this run, the table already has
				// retweeted_screenname. The ALTER then fails with a duplicate-column error that is
				// caught and logged.
				db.execSQL(MIGRATE_ADD_RETWEETED_SCREENNAME_TWEETCACHE);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,e.getMessage());
			} 
		}
		if(oldVersion < 29) {
			try {
				// All five statements share one try. On a table rebuilt by the version 27 step,
				// the first statement fails because tweetcache1 exists, and the rest are skipped;
				// those indexes also exist already.
				db.execSQL(CREATE_INDEX1);
				db.execSQL(CREATE_INDEX2);
				db.execSQL(CREATE_INDEX3);
				db.execSQL(CREATE_INDEX5);
				db.execSQL(CREATE_INDEX6);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,e.getMessage());
			} 
		}
		if(oldVersion < 30) { //add inner circle flag
			// Drops the three inner-circle tables and adds is_inner_circle to tweetcache. The
			// sender_id index that follows fails and is logged when create_tweetcache already made
			// it in this run.
			UpgradeTweetCacheToHaveInnerCircleFlag(db);
			try {
				db.execSQL(CREATE_INDEX7);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG,e.getMessage());
			} 
		}
		if(oldVersion<31){
			// Each helper has its own try, so one failed ALTER does not stop the other two.
			add_avatar_ulr_to_accounts(db);
			add_avatar_ulr_to_muted(db);
			add_isfollower_to_followers(db);
		}
		// Adds the position column, seeds it from _id, then shifts every position above 3 up by
		// one so slot 4 is free for the new row. With rows _id 1..16, positions 1..3 stay, 4..16
		// become 5..17, and the inserted row takes 4. The ALTER error is ignored because a table
		// rebuilt by create_config already has the column; the other statements are not wrapped,
		// so a failure there propagates out of onUpgrade.
		if (oldVersion < 32) {
			try {
				db.execSQL("ALTER TABLE " + UBCONFIG_TABLE + " ADD COLUMN position INTEGER NOT NULL DEFAULT 0;");
			} catch (SQLiteException ex) {
				// Concatenating with "" turns a null exception message into the text null before
				// it is passed to Log.e.
				Log.e(TAG, "" + ex.getMessage());
			}
			
			// If a rebuild earlier in this run left ubconfig empty, both UPDATEs touch no rows,
			// and the inserted row becomes the only row, at position 4.
			db.execSQL("UPDATE " + UBCONFIG_TABLE + " SET position=_id;");
			
			db.execSQL("UPDATE " + UBCONFIG_TABLE + " SET position=(position+1) WHERE position>3;");
			
			ContentValues cv = new ContentValues();
			cv.put("_id", 17);
			cv.put("tabid", 19);
			cv.put("fixed", 0);
			cv.put("hidden", 0);
			cv.put("caption", "Video Stream");
			cv.put("type", 0);
			cv.put("themeitem", 0);
			cv.put("position", 4);
			db.insert(UTDatabaseOpenHelper.UBCONFIG_TABLE, null, cv);
		}
	}
	
	/**
	 * Logs through UCLogger and carries on, so a duplicate isfollower column or any other ALTER
	 * failure does not stop the upgrade.
	 */
	private void add_isfollower_to_followers(SQLiteDatabase db){
		try {
			db.execSQL(MIGRATE_ADD_ISFOLLOWER_TO_FOLLOWERS);
		} catch (Exception e) {
			UCLogger.e(TAG,"error adding isFollower: ",e);
		} 
	}
	
	private void add_avatar_ulr_to_accounts(SQLiteDatabase db) {
		try {
			db.execSQL(MIGRATE_ADD_AVATAR_URL_TO_ACCOUNTS);
		} catch (Exception e) {
			UCLogger.e(TAG,"error adding avatar: ",e);
		} 
	}
	
	private void add_avatar_ulr_to_muted(SQLiteDatabase db) {
		try {
			db.execSQL(MIGRATE_ADD_AVATAR_URL_TO_MUTED);
		} catch (Exception e) {
			UCLogger.e(TAG,"error adding avatar to muted: ",e);
		} 
	}
	/**
	 * Called by onCreate and by the version 13 and 21 upgrade steps. Each call discards every
	 * configuration row, including the seeded row with _id 16.
	 */
	private void create_config(SQLiteDatabase db) {
		try {
			db.execSQL("drop table "  + UBCONFIG_TABLE + " ;");
		} catch (Exception ex) {
			// ignore
		}
		try {
			db.execSQL(CREATE_TABLE_UB_CONFIG);
			
		} catch (SQLiteException exw) {

		}
	}
	
	/**
	 * Unlike most helpers, this prints stack traces for both steps, including the drop failure
	 * expected on a new database.
	 */
	private void create_fbcache_table(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " +TABLE_FBCACHE + ";");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			db.execSQL(CREATE_TABLE_FBCACHE);
		} catch (Exception exw) {
			exw.printStackTrace();
		}
	}
	
	private void create_counters_table(SQLiteDatabase db) {
		try {
			db.execSQL("drop table " +TABLE_COUNTERS + ";");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			db.execSQL(CREATE_TABLE_COUNTERS);
		} catch (Exception exw) {
			exw.printStackTrace();
		}
	}
	
	
	/**
	 * Each drop has its own try, so a table that never existed only prints a trace, and the
	 * remaining drops and the ALTER still run. The ALTER fails on a tweetcache rebuilt earlier in
	 * this run, since that table already declares is_inner_circle.
	 */
	private void UpgradeTweetCacheToHaveInnerCircleFlag(SQLiteDatabase db) {
		try {
			db.execSQL("drop table "+INNERCIRCLE_TEMP_TABLE+";");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			db.execSQL("drop table "+INNERCIRCLE_TWEETS_TABLE+";");
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			db.execSQL("drop table "+INNERCIRCLE_DM_TABLE+";");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			db.execSQL(MIGRATE_ADD_INNER_CIRCLE_FLAG_TWEETCACHE);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,e.getMessage());
		} 
	}
	
	
}
