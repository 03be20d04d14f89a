/*
 * Serves rows of the tweetcache table whose type is 3 as a read-only content provider. The static
 * matcher classifies each incoming URI as the collection or a single item, and query turns that
 * code into a SQLiteQueryBuilder restriction over the shared projection map. onCreate must run
 * first, because it builds the database helper that query opens on every call. insert, update and
 * delete change nothing and report zero rows or a null URI.
 */
package com.lantator.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lantator.dao.sqlite.UTDatabaseOpenHelper;

import java.util.HashMap;

/**
 * Content provider for direct messages
 * 
 * 
 */
public class DirectMessageProvider extends ContentProvider {

	/**
	 * Base URI for the whole collection; appending a numeric id gives the single-item form, which
	 * the matcher reports as code 2.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.lantator.ubersocial.provider.DirectMessage/directs");

	/**
	 * Code 1 is the bare collection path and code 2 is that path plus one all-digit segment;
	 * anything else yields NO_MATCH, which makes getType and query throw.
	 */
	private static final UriMatcher uriMatcher;

	/**
	 * Column names a caller may request, each mapped to itself; the query builder rejects any
	 * requested name that is not a key here.
	 */
	private static HashMap<String, String> projectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.lantator.ubersocial.provider.DirectMessage", "directs", 1);
		uriMatcher.addURI("com.lantator.ubersocial.provider.DirectMessage", "directs/#", 2);

		projectionMap = new HashMap<String, String>();
		projectionMap.put("id", "id");
		projectionMap.put("sender_id", "sender_id");
		projectionMap.put("message", "message");
		projectionMap.put("created_at", "created_at");
		projectionMap.put("is_outbox", "is_outbox");
		projectionMap.put("deleted", "deleted");
		projectionMap.put("tsource", "tsource");
		projectionMap.put("user_name", "user_name");
		projectionMap.put("user_screenname",
				"user_screenname");
		projectionMap.put("user_avatar",
				"user_avatar");
		projectionMap.put("target_screenname",
				"target_screenname");
		projectionMap.put("target_user_id",
				"target_user_id");
		projectionMap.put("target_username",
				"target_username");
		projectionMap.put("target_avatar",
				"target_avatar");

	}

	private UTDatabaseOpenHelper dbHelper;
	/**
	 * Reassigned by every query call, so it holds only the most recently fetched handle.
	 */
	private SQLiteDatabase database;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new UTDatabaseOpenHelper(getContext());
		return (dbHelper == null ? false : true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// deleting through provider not supported
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String result = null;
		switch (uriMatcher.match(uri)) {
		case 1:
			// Collection URIs report the dir MIME type and single-id URIs the item type.
			result = "vnd.android.cursor.dir/vnd.galvibex.directmessage";
			break;
		case 2:
			result = "vnd.android.cursor.item/vnd.galvibex.directmessage";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// insert through provider not supported
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		// The handle is fetched from the helper built in onCreate, so query cannot work before
		// onCreate has run.
		database = dbHelper.getReadableDatabase();
		database.setLockingEnabled(true);
		String orderBy;

		switch (uriMatcher.match(uri)) {
		case 1:
			qb.setTables("tweetcache");
			qb.setProjectionMap(projectionMap);
			// The collection form returns every type 3 row, including outbox and deleted ones;
			// only the item form adds those filters.
			qb.appendWhere("type=3");
			break;

		case 2:
			qb.setTables("tweetcache");
			qb.setProjectionMap(projectionMap);
			// The # pattern ensures the second path segment is all digits, so for .../directs/42
			// this clause becomes "id=42 and is_outbox=0 and deleted=0 and type=3" and is combined
			// with any caller selection.
			qb.appendWhere("id="
					+ uri.getPathSegments().get(1)
					+ " and is_outbox=0 and deleted=0 and type=3");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null or empty sort order falls back to created_at descending, newest first.
		if (TextUtils.isEmpty(sortOrder))
			orderBy = "created_at desc";
		else
			orderBy = sortOrder;

		Cursor c = qb.query(database, projection, selection, selectionArgs,
				null, null, orderBy);
		// Registers the request URI on the cursor, so notifications sent for that URI reach
		// whoever holds the cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// update through provider not supported
		return 0;
	}

	@Override
	public void finalize() {
		try {
			// Any Throwable from the parent finalizer is printed and then swallowed.
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
