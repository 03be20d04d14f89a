/*
 * Wraps SQLiteDatabase writes so that a failed statement returns -1 or is dropped instead of
 * propagating. Update, delete and execSQL are tried up to three times, with a 15 ms sleep after
 * each SQLiteException. Insert is tried once and also swallows IllegalStateException.
 */
package com.lantator.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DBHelper {
	
	
	/**
	 * Returns the new row id, or -1 when insert reports failure or throws one of the two caught
	 * exceptions.
	 */
	public static long dbLockSafeInsert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values ) {
		try {
			return db.insert(table, nullColumnHack, values);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	
	
	// Retries up to three times when the database is locked; returns -1 if all tries fail.
	public static long dbLockSafeUpdate(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) {
		int tryCount = 3;
		
		while(tryCount > 0) {
			try {
				return db.update(table, values, whereClause, whereArgs);
			} catch(SQLiteException e) {
				e.printStackTrace();
				tryCount--;
				sleepBeforeNextTry();
			}
		}
		
		return -1;
	}
	
	

	/**
	 * Returns the deleted row count, or -1 after three failed tries; exceptions other than
	 * SQLiteException propagate.
	 */
	public static long dbLockSafeDelete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
		int tryCount = 3;
		
		while(tryCount > 0) {
			try {
				return db.delete(table, whereClause, whereArgs);
			} catch(SQLiteException e) {
				e.printStackTrace();
				tryCount--;
				sleepBeforeNextTry();
			}
		}
		
		return -1;
	}
	
	/**
	 * table is concatenated into the SQL, so it must be a plain table name; a count query always
	 * returns exactly one row.
	 */
	public static int getRowsCount(SQLiteDatabase db, String table) {
		final Cursor c = db.rawQuery("select count(*) as total_messages from " + table, null);
		c.moveToFirst();
		int number = c.getInt(0);
		c.close();
		return number;
	}
	
	

	/**
	 * Returns normally whether or not the statement succeeded; after three failures the SQL is
	 * simply not run.
	 */
	public static void locksafeExecSQL(SQLiteDatabase db, String sql) {
		int retry = 3;
		
		while (retry > 0) {
			try {
				db.execSQL(sql);
				break;
			} catch (SQLiteException e) {
				e.printStackTrace();
				retry--;
				sleepBeforeNextTry();
			}
		}
		
	}
	
	
	/**
	 * An interrupt ends the sleep early and is only printed, so the retry loop carries on.
	 */
	private static void sleepBeforeNextTry() {
		try {
			Thread.sleep(15);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
