/*
 * Keeps saved Twitter searches in the local savedsearches table and mirrors them with the remote
 * API through TwitterApiWrapper. save and destroySavedSearch first look up a local row by search
 * text, then call the API, and only afterwards insert or delete the row. syncSavedSearches and
 * getSavedSearch turn API JSON into rows or objects.
 */
package com.lantator.model.twitter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lantator.helper.DBHelper;
import com.lantator.net.api.twitter.TwitterApiWrapper;
import com.lantator.net.api.twitter.TwitterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {
  public static final String TAG = "SavedSearch";
  public static final String SAVEDSEARCHES_TABLE = "savedsearches";
  int account;
  String searchstring;
  boolean enablealert;
  long remote_id;
  boolean nearbysearch;

  public SavedSearch(String searchstring, boolean enablealert, int account, long remote_id,
      boolean nearbysearch) {
    this.searchstring = searchstring;
    this.enablealert = enablealert;
    this.account = account;
    this.remote_id = remote_id;
    this.nearbysearch = nearbysearch;
  }

  public SavedSearch() {
    searchstring = "";
    enablealert = false;
    account = -1;
    remote_id = -1;
    nearbysearch = false;
  }

  /**
   * Loads the first row, ordered by searchstring, whose text contains the given string, so "cat"
   * matches both "cats" and "bobcat". With no match the fields keep Java defaults: remote_id is 0
   * and searchstring is null, which save reads as not yet saved.
   */
  public SavedSearch(SQLiteDatabase db, String searchstring) {
    Cursor cursor =
        db.query(SAVEDSEARCHES_TABLE, new String[] {"id", "searchstring", "enablealert", "account ",
            "remote_id", "nearbysearch"}, "searchstring LIKE ?",
            new String[] {"%" + searchstring + "%"}, null, null, "searchstring");
    if (cursor.getCount() == 0) {
      cursor.close();
      return;
    }
    cursor.moveToFirst();
    this.searchstring = cursor.getString(1);
    this.enablealert = cursor.getInt(2) > 0;
    this.account = cursor.getInt(3);
    this.remote_id = cursor.getLong(4);
    this.nearbysearch = cursor.getInt(5) > 0;
    cursor.moveToNext();
    cursor.close();
  }


  public static boolean save(SQLiteDatabase db, TwitterApiWrapper api, String searchstring,
      int enablealert, boolean nearby) {
    boolean ret = false;
    SavedSearch search = new SavedSearch(db, searchstring);
    // Only a search with no stored remote id is sent to the API; one already saved returns false
    // without any API call.
    if (search.remote_id <= 0) {
      search = api.saveSearch(searchstring);
      // Any exception while building or inserting the row is swallowed and leaves ret false.
      try {
        ContentValues values = new ContentValues();
        values.put("searchstring", searchstring);
        values.put("nearbysearch", nearby);
        values.put("account", api.getAccount().getAccountId());
        values.put("enablealert", enablealert);
        values.put("remote_id", search.remote_id);
        long s = DBHelper.dbLockSafeInsert(db, SAVEDSEARCHES_TABLE, null, values);
        if (s > 0)
          ret = true;
      } catch (Exception e) {

      }
    }
    return ret;
  }

  /**
   * Returns null when the response is not a JSON object holding "query" and a numeric "id".
   */
  public static SavedSearch getSavedSearch(String responseString) {
    Log.i(TAG, responseString);
    SavedSearch search = null;
    JSONObject respobj;
    try {
      respobj = new JSONObject(responseString);
      search = new SavedSearch();
      search.searchstring = respobj.getString("query");
      search.remote_id = respobj.getLong("id");
    } catch (JSONException e) {
      e.printStackTrace();
      search = null;
    }
    return search;
  }

  /**
   * Inserts one row per array element with only text, account and remote id, so enablealert and
   * nearbysearch are not set here. A parse error stops the loop but keeps the rows already
   * inserted.
   */
  public static void syncSavedSearches(SQLiteDatabase db, TwitterApiWrapper api, String jsonString) {
    try {
      JSONArray searches = new JSONArray(jsonString);
      for (int index = 0; index < searches.length(); index++) {
        String searchstring;
        long remote_id;
        JSONObject o = searches.getJSONObject(index);
        searchstring = o.getString("query");
        remote_id = o.getLong("id");
        ContentValues values = new ContentValues();
        values.put("searchstring", searchstring);
        values.put("account", api.getAccount().getAccountId());
        values.put("remote_id", remote_id);
        db.insert(SAVEDSEARCHES_TABLE, null, values);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The remote delete runs first; if it throws TwitterException, nothing is removed locally and
   * false is returned. Once it succeeds, the result is true even if the local delete fails.
   */
  public boolean delete(SQLiteDatabase db, TwitterApiWrapper api)

  {
    boolean ret = false;
    try {
      api.saveSearchDelete(this.remote_id);
    } catch (TwitterException e) {
      return ret;
    }

    try {
      // No wildcards are added to the pattern, so it matches rows whose text equals the string,
      // apart from LIKE's case folding and any % or _ inside the string.
      db.delete(SAVEDSEARCHES_TABLE, "searchstring LIKE ?",
          new String[] {String.valueOf(searchstring)});
    } catch (SQLException e) {

    }
    return true;
  }

  public static boolean destroySavedSearch(SQLiteDatabase db, TwitterApiWrapper api,
      String searchstring) {
    SavedSearch search = new SavedSearch(db, searchstring);
    return search.delete(db, api);
  }

  public int getAccountId() {
    return this.account;
  }

}
