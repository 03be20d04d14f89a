/*
 * Keeps one shared dispatcher that, once init is given a Context, opens a single writable SQLite
 * database held in a static field.
 */
package com.lantator.dao.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseDispatcher {
	private static DatabaseDispatcher instance = new DatabaseDispatcher();
	private UTDatabaseOpenHelper dbHelper;
	
	private static SQLiteDatabase db;
	
	public static synchronized DatabaseDispatcher getInstance() {
		if (instance == null) {
			instance = new DatabaseDispatcher();
		}
		return instance;
	}
	
	public void init(Context ctx){
		// Because db is static, only the first init opens the database; later calls do nothing.
		if(db == null) {
			dbHelper = new UTDatabaseOpenHelper(ctx);
			db = dbHelper.getWritableDatabase();
		}
	}
	
	private DatabaseDispatcher() {
		
	}
}
