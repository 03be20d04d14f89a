package com.lantator.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lantator.model.twitter.CommunicationEntity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Content provider for mentions: the tweet cache rows of the mention type, with the columns of
 * TweetProvider.
 */
public class MentionsProvider extends TweetProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.lantator.ubersocial.provider.Mentions/tweets");

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.lantator.ubersocial.provider.Mentions", "tweets", 1);
	}

	@Override
	public String getType(Uri uri) {
		if (uriMatcher.match(uri) != 1)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return "vnd.android.cursor.dir/vnd.galvibex.mention";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (uriMatcher.match(uri) != 1)
			throw new IllegalArgumentException("Unknown URI " + uri);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		database = dbHelper.getReadableDatabase();
		qb.setTables("tweetcache");
		qb.setProjectionMap(projectionMap);
		// The type argument comes first: the builder puts this clause before the selection.
		qb.appendWhere("type=?");
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(CommunicationEntity.MESSAGE_TYPE_MENTION));
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));

		String orderBy = TextUtils.isEmpty(sortOrder) ? "created_at desc" : sortOrder;
		Cursor c = qb.query(database, projection, selection, args.toArray(new String[args.size()]), null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

}
