package com.lantator.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Facilitates sharing settings and other information with other apps
 * 
 * 
 */
public class SettingsProvider extends ContentProvider {

	private static int mentionsCount = 0;
	private static int tweetsCount = 0;
	private static int directCount = 0;
	private static int innerCircleCount = 0;

	private static String newText = "";
	
	private static long jumpToTweetId = -1;

	public SettingsProvider() {
		super();

	}

	@Override
	public boolean onCreate() {
		// nothing here
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// deleting through provider not supported
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		if (values.containsKey("new.text")) {
			newText = (String) values.get("new.text");
		}

		if (values.containsKey("new.tweets")) {
			if (values.containsKey("addvalue")) {
				tweetsCount += new Integer(values.get("value").toString())
						.intValue();
			} else {
				tweetsCount = new Integer(values.get("value").toString())
						.intValue();
			}
		}

		if (values.containsKey("new.direct")) {
			if (values.containsKey("addvalue")) {
				directCount += new Integer(values.get("value").toString())
						.intValue();
			} else {
				directCount = new Integer(values.get("value").toString())
						.intValue();
			}
		}

		if (values.containsKey("new.innercircle")) {
			if (values.containsKey("addvalue")) {
				innerCircleCount += new Integer(values.get("value").toString())
						.intValue();
			} else {
				innerCircleCount = new Integer(values.get("value").toString())
						.intValue();
			}
		}

		if (values.containsKey("new.mentions")) {
			if (values.containsKey("addvalue")) {
				mentionsCount += new Integer(values.get("value").toString())
						.intValue();
			} else {
				mentionsCount = new Integer(values.get("value").toString())
						.intValue();
			}
		}
		
		if(values.containsKey("jump_to_tweet")) {
			jumpToTweetId = new Long(values.get("value").toString()).longValue();
			Log.i("SettingsProvider", "Remember TweetID: " + jumpToTweetId);
		}

		return uri;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return new SettingsCursor(selection);

	}

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
		}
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

	private static class SettingsCursor extends AbstractCursor {

		int intValue;
		String stringValue;
		long longValue;

		public SettingsCursor(String key) {

			if (key.equals("new.mentions"))
				intValue = mentionsCount;
			if (key.equals("new.tweets"))
				intValue = tweetsCount;
			if (key.equals("new.direct"))
				intValue = directCount;
			if (key.equals("new.innercircle"))
				intValue = innerCircleCount;
			
			if (key.equals("jump_to_tweet"))
				longValue = jumpToTweetId;

			if (key.equals("new.mentions") || key.equals("new.tweets")
					|| key.equals("new.direct")
					|| key.equals("new.innercircle")) {
				stringValue = new Integer(intValue).toString();
			}

			if (key.equals("new.text")) {
				stringValue = newText;
			}

		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String[] getColumnNames() {

			return new String[] { "test", "test2" };
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public double getDouble(int column) {
			return 0;
		}

		@Override
		public float getFloat(int column) {

			return 0;
		}

		@Override
		public int getInt(int column) {
			return intValue;
		}

		@Override
		public long getLong(int column) {
			return longValue;
		}

		@Override
		public short getShort(int column) {

			return 0;
		}

		@Override
		public String getString(int column) {
			return stringValue;
		}

		@Override
		public boolean isNull(int column) {

			return false;
		}

		@Override
		public void close() {
			// nothing here
		}

	}

}
