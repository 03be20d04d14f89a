/*
 * Wraps SQLiteDatabase writes so failures are logged through LogHelper and become a -1 result
 * instead of an exception. Inserts are tried once and also absorb IllegalStateException. Update,
 * delete and raw statements are tried up to three times with a 15 ms pause after each failed
 * attempt, and absorb only SQLiteException. countRows has no error handling.
 */
package com.galvibex.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.solronex.helper.LogHelper;

public class SafeDatabaseHelper {

    /**
     * Returns the new row id, or -1 both when insert itself reports failure and when it throws, so
     * callers cannot tell the two apart.
     */
    public static long insertSafely(SQLiteDatabase database, String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insert(table, nullColumnHack, values);
        } catch (SQLException ex) {
            LogHelper.logException(ex);
        } catch (IllegalStateException ex) {
            LogHelper.logException(ex);
        }
        return -1;
    }

    /**
     * CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary key and then
     * inserts the new one; returns the row id, or -1 on failure.
     */
    public static long insertOrReplace(SQLiteDatabase database, String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException ex) {
            LogHelper.logException(ex);
        } catch (IllegalStateException ex) {
            LogHelper.logException(ex);
        }
        return -1;
    }

    // Tries up to three times, pausing briefly after each SQLiteException.
    public static long updateSafely(SQLiteDatabase database, String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Counts attempts: one try plus two retries. Each failed attempt sleeps 15 ms, so three
        // failures block the calling thread for about 45 ms before -1 is returned.
        int retry = 3;
        while (retry > 0) {
            try {
                return database.update(table, values, whereClause, whereArgs);
            } catch (SQLiteException ex) {
                LogHelper.logException(ex);
            } finally {
                retry--;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                LogHelper.logException(e);
            }
        }
        return -1;
    }

    /**
     * Same retry scheme as updateSafely; returns the number of deleted rows, or -1 after three
     * SQLiteExceptions.
     */
    public static long deleteSafely(SQLiteDatabase database, String table, String whereClause, String[] whereArgs) {
        int retry = 3;
        while (retry > 0) {
            try {
                return database.delete(table, whereClause, whereArgs);
            } catch (SQLiteException ex) {
                LogHelper.logException(ex);
            } finally {
                retry--;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                LogHelper.logException(e);
            }
        }
        return -1;
    }

    /**
     * The table name is placed into the SQL text as is, because identifiers cannot be bound as
     * arguments. count(*) returns exactly one row even for an empty table, so moveToFirst followed
     * by getInt(0) reads 0 in that case.
     */
    public static int countRows(SQLiteDatabase database, String tableName) {
        Cursor cursor = database.rawQuery("select count(*) as total_messages from " + tableName, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * Runs a statement that returns no data; after three SQLiteExceptions it gives up without any
     * signal to the caller.
     */
    public static void execSqlSafely(SQLiteDatabase database, String statement) {
        int retry = 3;
        while (retry > 0) {
            try {
                database.execSQL(statement);
                return;
            } catch (SQLiteException ex) {
                LogHelper.logException(ex);
            } finally {
                retry--;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                LogHelper.logException(e);
            }
        }
    }
}
