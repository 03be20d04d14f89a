/*
 * Models one microblogging account and stores it as a row in the SQLite "accounts" table. Rows are
 * read through a SQLiteQueryBuilder that projects ALL_FIELDS, and the Cursor constructor and
 * fromCursor read that result by column position. save inserts or updates the row and keeps
 * exactly one row flagged as default. Static helpers list accounts, pick a default or selected
 * one, and recreate the table when a query fails and the table is gone. Accounts can also be
 * turned into JSON and read back from it.
 */
package com.lantator.model.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.lantator.dao.sqlite.TwitterApiPlus;
import com.lantator.helper.UCLogger;
import com.lantator.net.oauth.OauthClient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterAccount implements BaseColumns, OauthClient {
	static final String TAG = "TwitterAccount";

	public static final String TWITTER_API_ENDPOINT_11 = "api.twitter.com/1.1";

	/**
	 * Table schema; rememberme and enable_notifications default to 1, and every other flag and id
	 * column defaults to 0.
	 */
	public static final String CREATE_TABLE_ACCOUNTS = "create table accounts ("
			+ "id integer primary key, "
			+ "username text DEFAULT '', "
			+ "password text DEFAULT '',"
			+ "apiurl text DEFAULT '', enablessl integer default '0', user_id integer default '0', defaultaccount integer default '0', rememberme integer default '1', is_protected integer default '0', is_activated  integer default '0', is_verified integer default '0', selectedaccount integer default '0', tweet_id integer default '0', mention_id integer default '0', direct_id integer default '0', oauth_token text DEFAULT '', oauth_secret text DEFAULT '', enable_notifications integer default '1',avatar_url text DEFAULT ''"
			+ ");";

	static final String ACCOUNTS_TABLE = "accounts";
	/**
	 * Column order matters: readers take id at 0, username 1, password 2, apiurl 3, user_id 5,
	 * defaultaccount 6, rememberme 7, oauth_token 8, oauth_secret 9, is_protected 10 and
	 * enable_notifications 11, so reordering this array changes what every cursor reader loads.
	 */
	private static final String[] ALL_FIELDS = new String[] { "id", "username",
			"password", "apiurl", "enablessl", "user_id", "defaultaccount",
			"rememberme", "oauth_token", "oauth_secret", "is_protected",
			"enable_notifications", "is_verified", "selectedaccount",
			"avatar_url" };
	/**
	 * Identity projection map: each column name maps to itself, and every name in ALL_FIELDS has
	 * an entry here.
	 */
	private static HashMap<String, String> sTwitterAccountProjectionMap;

	static {
		sTwitterAccountProjectionMap = new HashMap<String, String>();
		sTwitterAccountProjectionMap.put("id", "id");
		sTwitterAccountProjectionMap.put("username", "username");
		sTwitterAccountProjectionMap.put("password", "password");
		sTwitterAccountProjectionMap.put("apiurl", "apiurl");
		sTwitterAccountProjectionMap.put("defaultaccount", "defaultaccount");
		sTwitterAccountProjectionMap.put("enablessl", "enablessl");
		sTwitterAccountProjectionMap.put("user_id", "user_id");
		sTwitterAccountProjectionMap.put("rememberme", "rememberme");
		sTwitterAccountProjectionMap.put("oauth_token", "oauth_token");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("oauth_secret", "oauth_secret");
		sTwitterAccountProjectionMap.put("tweet_id", "tweet_id");
		sTwitterAccountProjectionMap.put("is_protected", "is_protected");
		sTwitterAccountProjectionMap.put("is_verified", "is_verified");
		sTwitterAccountProjectionMap.put("selectedaccount", "selectedaccount");
		sTwitterAccountProjectionMap.put("enable_notifications",
				"enable_notifications");
		sTwitterAccountProjectionMap.put("avatar_url", "avatar_url");
	}

	private String username = "", password = "",
			apiurl = TWITTER_API_ENDPOINT_11, oauth_token, oauth_secret;
	/**
	 * -1 marks an account whose remote user id is not known yet.
	 */
	private long user_id = -1;
	private boolean enableSSL = true, defaultAccount, rememberme = true,
			is_protected = false, is_activated = false, is_verified = false,
			is_selectedAccount = false;
	private String avatar_url = "";

	/**
	 * Held only in memory; neither save nor toJSONObject writes it.
	 */
	private transient SecretKeySpec secretKeySpec;

	/**
	 * 0 or less means the account has no row yet, so save inserts instead of updating.
	 */
	private int account_id = 0;

	public boolean isprotected() {
		return is_protected;
	}

	public void setProtected(boolean is_protected) {
		this.is_protected = is_protected;
	}

	public TwitterAccount() {
		super();
	}

	/**
	 * Expects a cursor positioned on a row projected with ALL_FIELDS. Column 4 is skipped and SSL
	 * is forced on. Column 11 (enable_notifications) becomes is_activated, matching how save
	 * writes it.
	 */
	public TwitterAccount(Cursor c) {
		super();
		this.setAccount_id(c.getInt(0));
		this.username = c.getString(1).trim();
		this.password = c.getString(2).trim();
		this.apiurl = c.getString(3);
		this.enableSSL = true;
		this.user_id = c.getLong(5);
		this.defaultAccount = c.getInt(6) > 0 ? true : false;
		this.rememberme = c.getInt(7) > 0 ? true : false;
		this.oauth_token = c.getString(8);
		this.oauth_secret = c.getString(9);
		this.is_protected = c.getInt(10) > 0 ? true : false;
		this.is_activated = c.getInt(11) > 0 ? true : false;
		this.avatar_url = c.getString(c.getColumnIndex("avatar_url"));
	}

	/**
	 * Loads the first row of query(db, ""), which sorts by defaultaccount descending, so the
	 * default account wins if one exists; with no rows the fields keep their defaults.
	 */
	public TwitterAccount(SQLiteDatabase db) {
		super();

		Cursor c = query(db, "");
		if (c.getCount() > 0) {
			c.moveToFirst();
			fromCursor(c);
		}
		c.close();

	}

	/**
	 * The id is concatenated into the where clause; if no row matches, the object keeps its
	 * default field values.
	 */
	public TwitterAccount(SQLiteDatabase db, int id) {
		super();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, ALL_FIELDS, "id=" + id, null, null, null, "");
		if (c.moveToFirst()) {
			fromCursor(c);
		}
		c.close();

	}

	public TwitterAccount(String username, String password, String apiUrl,
			boolean defaultAccount, long user_id, String oauth_token,
			String oauth_secret, boolean is_protected,
			boolean is_activated_before, String avatar_url) {
		super();
		this.username = username.trim();
		this.password = password.trim();
		this.apiurl = apiUrl.trim();
		this.enableSSL = true;
		this.defaultAccount = defaultAccount;
		this.user_id = user_id;
		this.oauth_token = oauth_token;
		this.oauth_secret = oauth_secret;
		this.is_protected = is_protected;
		this.is_activated = is_activated_before;
		this.avatar_url = avatar_url;
	}

	/**
	 * The required keys share one try block, so the first missing key stops the rest of that block
	 * and leaves later fields at their defaults. Optional keys are read in separate blocks whose
	 * exceptions are swallowed.
	 */
	public TwitterAccount(JSONObject obj) {
		try {
			this.user_id = obj.getLong("user_id");
			this.username = obj.getString("username").trim();
			this.password = obj.getString("password").trim();
			this.apiurl = obj.getString("apiurl").trim();
			this.enableSSL = true;
			this.defaultAccount = obj.getBoolean("defaultAccount");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// optionals
		try {
			// getString throws when the key is absent, so the null checks never stop anything; the
			// catch is what skips missing keys.
			if (obj.getString("oauth_token") != null)
				this.oauth_token = obj.getString("oauth_token");
			if (obj.getString("oauth_secret") != null)
				this.oauth_secret = obj.getString("oauth_secret");
		} catch (Exception e) {

		}

		try {
			if (obj.getString("is_protected") != null)
				this.is_protected = obj.getBoolean("is_protected");
		} catch (Exception e) {

		}

		try {
			if (obj.getString("is_activated") != null)
				this.is_activated = obj.getBoolean("is_activated");
		} catch (Exception e) {

		}
	}

	/**
	 * Both token and secret must be non-null and non-empty; an empty secret alone makes this
	 * false.
	 */
	public boolean isOAUTH() {
		return oauth_token != null && oauth_secret != null
				&& oauth_token.length() > 0 && oauth_secret.length() > 0;
	}

	/**
	 * Writes enableSSL, rememberme and avatar_url too, although the JSON constructor does not read
	 * those keys back.
	 */
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("username", this.username);
			obj.put("password", this.password);
			obj.put("apiurl", this.apiurl);
			obj.put("enableSSL", this.enableSSL);
			obj.put("user_id", this.user_id);
			obj.put("defaultAccount", this.defaultAccount);
			obj.put("rememberme", this.rememberme);
			obj.put("oauth_token", this.oauth_token);
			obj.put("oauth_secret", this.oauth_secret);
			obj.put("is_protected", this.is_protected);
			obj.put("is_activated", this.is_activated);
			obj.put("avatar_url", this.avatar_url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;

	}

	/**
	 * Rows come back without a sort order, which is the order getDefaultTwitterAccount scans them
	 * in.
	 */
	public static ArrayList<TwitterAccount> getAccounts(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null, "");

		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				accounts.add(new TwitterAccount(c));
			} while (c.moveToNext());
		}

		c.close();

		return accounts;
	}

	public static ArrayList<TwitterAccount> getNonActivatedAccounts(
			SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = new ArrayList<TwitterAccount>();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		// The flag column is enable_notifications, which save fills from is_activated, so this
		// returns accounts whose activation flag is 0.
		Cursor c = qb.query(db, ALL_FIELDS, "enable_notifications=0", null,
				null, null, "");

		if (c.getCount() > 0) {
			c.moveToFirst();
			do {
				accounts.add(new TwitterAccount(c));
			} while (c.moveToNext());
		}

		c.close();

		return accounts;
	}

	/**
	 * With an empty table this returns a blank account. The default flag is set only on the
	 * returned object, not in the database. If the query throws, for example because the table is
	 * gone, the table is recreated and the blank account is returned.
	 */
	public static TwitterAccount getDefaultAccount(SQLiteDatabase db) {

		TwitterAccount account = new TwitterAccount();
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(ACCOUNTS_TABLE);
			qb.setProjectionMap(sTwitterAccountProjectionMap);

			// Sorting by defaultaccount descending puts the flagged row first, or else some row if
			// none is flagged.
			Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null,
					"defaultaccount desc");

			if (c.getCount() > 0) {
				c.moveToFirst();
				account = new TwitterAccount(c);
				if (account.isDefaultAccount() == false)
					account.setDefaultAccount(true);

			}
			c.close();

		} catch (Exception e) {
			if (!accountsTableExists(db))
				TwitterAccount.create_accounts(db);
		}
		return account;
	}

	/**
	 * If the existence check itself throws, it reports true, so getDefaultAccount does not drop
	 * and recreate the table.
	 */
	private static boolean accountsTableExists(SQLiteDatabase db) {
		try {
			Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?",
					new String[] { ACCOUNTS_TABLE });
			boolean exists = c.getCount() > 0;
			c.close();
			return exists;
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * Drops any existing table first, and the error is only printed when there is none, so calling
	 * this on a populated table erases every account.
	 */
	public static void create_accounts(SQLiteDatabase db) {
		try {
			db.execSQL("drop table accounts;");
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		try {
			db.execSQL(CREATE_TABLE_ACCOUNTS);
			checkBackupFile(db);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first account whose apiurl contains "twitter.com"; if there is none, the result
	 * of getDefaultAccount, which may be a blank account.
	 */
	public static TwitterAccount getDefaultTwitterAccount(SQLiteDatabase db) {
		ArrayList<TwitterAccount> accounts = getAccounts(db);

		for (TwitterAccount account : accounts) {
			if (account.isTwitter())
				return account;
		}

		// If no twitter a/c, return the default a/c
		return getDefaultAccount(db);
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getAccountsCursor(SQLiteDatabase db) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		return qb.query(db, ALL_FIELDS, null, null, null, null, "");
	}

	/**
	 * Each value needs at least two characters; a one-letter username counts as missing.
	 */
	public boolean has_credentials() {
		return this.username.length() > 1 && this.password.length() > 1;
	}

	public boolean isTwitter() {
		return apiurl.contains("twitter.com");
	}

	public boolean isWozai() {
		return apiurl.contains("wozai");
	}

	public String serviceName() {
		String name = "Unknown";

		try {
			Uri uri = Uri.parse("http://" + this.apiurl);

			if (uri.getHost().contains("wozai.cc")) {
				name = "Wozai";
			} else if (uri.getHost().contains("twitter.com")) {
				name = "Twitter";
			} else if (uri.getHost().contains("status")) {
				name = "StatusNet";
			} else if (uri.getHost().contains("identi")) {
				name = "Identica";
			}
		} catch (Exception e) {
		}
		return name;
	}

	public boolean has_default_account(SQLiteDatabase db) {
		Cursor c = query(db, "defaultaccount=1");
		boolean hasDefault = c.getCount() > 0;
		c.close();

		return hasDefault;
	}

	/**
	 * Same column mapping as the Cursor constructor, but username and password are not trimmed
	 * here.
	 */
	private void fromCursor(Cursor c) {
		this.setAccount_id(c.getInt(0));
		this.username = c.getString(1);
		this.password = c.getString(2);
		this.apiurl = c.getString(3);
		this.enableSSL = true;
		this.user_id = c.getLong(5);
		this.defaultAccount = c.getInt(6) > 0 ? true : false;
		this.rememberme = c.getInt(7) > 0 ? true : false;
		this.oauth_token = c.getString(8);
		this.oauth_secret = c.getString(9);
		this.is_protected = c.getInt(10) > 0 ? true : false;
		this.is_activated = c.getInt(11) > 0 ? true : false;
		this.avatar_url = c.getString(c.getColumnIndex("avatar_url"));
	}

	/**
	 * A selection of fewer than two characters, such as "", is ignored and every row is returned,
	 * default row first.
	 */
	public Cursor query(SQLiteDatabase db, String selection) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		if (selection != null && selection.length() > 1)
			qb.appendWhere(selection);

		return qb.query(db, ALL_FIELDS, null, null, null, null,
				"defaultaccount desc");
	}

	/**
	 * Writes only is_protected, for this account's row id.
	 */
	public void updateProtectionStatus(SQLiteDatabase db) {
		db.execSQL("update accounts set is_protected="
				+ (this.is_protected ? "1" : "0") + " where id="
				+ this.getAccountId() + ";");
	}

	/**
	 * If no row is flagged default yet, this row is stored as default even when the object's own
	 * flag is false. The in-memory flag is not changed in that case.
	 */
	public void save(SQLiteDatabase db) {
		ContentValues values = new ContentValues();

		values.put("username", this.username);
		values.put("password", this.password);
		values.put("apiurl", this.apiurl);
		values.put("enablessl", this.enableSSL);
		values.put("user_id", this.user_id);
		values.put("rememberme", this.rememberme);
		values.put("oauth_token", this.oauth_token);
		values.put("oauth_secret", this.oauth_secret);
		values.put("is_protected", this.is_protected ? 1 : 0);
		values.put("enable_notifications", this.is_activated ? 1 : 0);
		values.put("avatar_url", this.avatar_url);

		if (has_default_account(db) == false) {
			values.put("defaultaccount", true);
		} else
			values.put("defaultaccount", this.defaultAccount);

		if (this.getAccountId() <= 0) {

			// insertOrThrow returns the new row id, which becomes this object's id, so later saves
			// update instead of inserting again.
			this.setAccount_id(db.insertOrThrow(ACCOUNTS_TABLE, null, values));
		} else {
			db.update(ACCOUNTS_TABLE, values, "id = ?",
					new String[] { String.valueOf(this.getAccountId()) });
		}

		// Runs after the write so the row exists; setDefaultAccount then clears the flag on every
		// other row.
		if (this.defaultAccount)
			this.setDefaultAccount(db);
	}

	public void delete(SQLiteDatabase db) {
		// Cached messages are removed before the account row, using the id that is still set on
		// this object.
		cleanupAllData(db);
		db.delete(ACCOUNTS_TABLE, "id=" + this.getAccountId(), null);
		// The returned account is discarded. This call writes nothing unless the accounts table
		// is missing, which creates it.
		getDefaultAccount(db); // to get the new default after delete

	}

	/**
	 * Both deletes share one try, so a failure on messages skips dmmessages; the error is logged
	 * and not rethrown.
	 */
	public void cleanupAllData(SQLiteDatabase db) {
		try {
			db.delete("messages",
					"account=" + this.getAccountId(), null);
			db.delete("dmmessages",
					"account=" + this.getAccountId(), null);
		} catch (Exception e) {
			Log.i(TAG,
					"Exception while cleaning cached tweet/messages: "
							+ e.toString());
			e.printStackTrace();
		}
	}

	public String getUsername() {
		return username;
	}

	public void setOAUTHCredentials(String token, String secret) {
		this.oauth_token = token;
		this.oauth_secret = secret;
	}

	public void setOAUTHToken(String token) {
		this.oauth_token = token;
	}

	public void setOAUTHSecret(String secret) {
		this.oauth_secret = secret;
	}

	public String getPassword() {
		return password;
	}

	public String getApiUrl() {
		return apiurl;
	}

	public void setUsername(String u) {
		this.username = u.trim();
	}

	public String getOAUTHToken() {
		return oauth_token;
	}

	public String getOAUTHSecret() {
		return oauth_secret;
	}

	public void setPassword(String p) {
		this.password = p.trim();
	}

	@Deprecated
	public void setApiUrl(String url) {
		if (url.startsWith("http")) {
			Uri uri = Uri.parse(url);
			this.apiurl = uri.getHost()
					+ (uri.getPath() == null ? "" : uri.getPath());
		} else {
			this.apiurl = url.trim();
		}
	}

	/**
	 * Clears the flag on all rows before setting it on this id; reversing the two statements would
	 * leave no default.
	 */
	public void setDefaultAccount(SQLiteDatabase db) {
		db.execSQL("update accounts set defaultaccount=0;");
		db.execSQL("update accounts set defaultaccount=1 where id="
				+ this.getAccountId() + ";");
	}

	/**
	 * Concatenates the raw values, so "a" + "bc" and "ab" + "c" give the same signature; enableSSL
	 * is appended as "true" or "false".
	 */
	public String getSettingsSignature() {
		return this.username + this.password + this.apiurl + this.enableSSL;
	}

	/**
	 * Reports true regardless of the enableSSL field.
	 */
	public boolean isEnableSSL() {
		return true;
	}

	/**
	 * Only user_id is compared, so two accounts that both still hold -1 are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null) {
			TwitterAccount tAcc = (TwitterAccount) obj;
			if (this.user_id == tAcc.user_id) {
				equal = true;
			}
		}

		return equal;
	}

	public long getUser_id() {
		return user_id;
	}

	public long setUser_id(long user_id) {
		this.user_id = user_id;
		return user_id;
	}

	/**
	 * The long row id is narrowed to int.
	 */
	public void setAccount_id(long id) {
		this.account_id = (int) id;
	}

	public int getAccountId() {
		return account_id;
	}

	public boolean isDefaultAccount() {
		return defaultAccount;
	}

	public boolean isSelectedAccount() {
		return this.is_selectedAccount;
	}

	public void setDefaultAccount(boolean isDefaultAccount) {
		this.defaultAccount = isDefaultAccount;
	}

	public void setSelectedAccount(boolean s) {
		this.is_selectedAccount = s;
	}

	@Override
	public String toString() {
		return (serviceName().contains("Twitter") ? this.username : this.username + "@"
				+ serviceName());
	}

	public void setRememberMe(boolean b) {
		this.rememberme = b;
	}

	public boolean isRememberMe() {
		return rememberme;
	}

	public boolean isActivated() {
		return is_activated;
	}

	public boolean isVerified() {
		return is_verified;
	}

	/**
	 * Sets the flag and persists it at once through save, which writes it to enable_notifications.
	 */
	public void setActivated(SQLiteDatabase db) {
		this.is_activated = true;
		this.save(db);
	}

	public String getAvatarUrl() {
		return avatar_url;
	}

	public void setAvatarUrl(String url) {
		this.avatar_url = url;
	}

	/**
	 * Fetches the user by username through the shared TwitterApiPlus instance and saves to that
	 * instance's database, not to a caller-supplied one. Any failure is logged and reported as
	 * false.
	 */
	public boolean updateAvatarUrl() {
		boolean updated = false;
		try {
			User u = TwitterApiPlus.getInstance().getTwitterApi().show(this.getUsername());
			this.setAvatarUrl(u.getProfileImageUrl());
			this.save(TwitterApiPlus.getInstance().getDB());
			updated = true;
		} catch (Exception e) {
			UCLogger.e(TAG, "error updating avatar: ", e);
			updated = false;
		}

		return updated;
	}

	/**
	 * Picks the row flagged selected, then default. The Cursor constructor never reads
	 * selectedaccount, so the new object's flag is false whenever a row is found, and the row is
	 * saved again. save does not write the selectedaccount column.
	 */
	public TwitterAccount getSelectedAccount(SQLiteDatabase db) {
		TwitterAccount account = new TwitterAccount();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(ACCOUNTS_TABLE);
		qb.setProjectionMap(sTwitterAccountProjectionMap);

		Cursor c = qb.query(db, ALL_FIELDS, null, null, null, null,
				"selectedaccount desc, defaultaccount desc");

		if (c.getCount() > 0) {
			c.moveToFirst();
			account = new TwitterAccount(c);
			if (account.isSelectedAccount() == false) {
				account.setSelectedAccount(true);
				account.save(db);
			}
		}
		c.close();

		return account;
	}

	public void setSecretKeySpec(SecretKeySpec secretKeySpec) {
		this.secretKeySpec = secretKeySpec;
	}

	public SecretKeySpec getSecretKeySpec() {
		return secretKeySpec;
	}

	@Deprecated
	public static void backup2File(SQLiteDatabase db) {
	}

	@Deprecated
	public static void checkBackupFile(SQLiteDatabase db) {
	}

}
