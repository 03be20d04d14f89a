/*
 * Creates and migrates the app's SQLite schema through SQLiteOpenHelper. A fresh database runs
 * onCreate, which builds every table from the recreate helpers. An existing one runs onUpgrade,
 * which applies each version-gated step whose threshold is above the stored version. Most recreate
 * helpers drop the table in one try block and create it in another, so a missing table does not
 * stop the create, and most failures are swallowed or only logged instead of ending the migration.
 * The tweetcache and entities tables are linked by a trigger that deletes a tweet's entity rows
 * when the tweet row is deleted.
 */
package com.galvibex.dao.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solronex.helper.LogHelper;

public class GalvibexDatabaseHelper extends SQLiteOpenHelper {
    

	/**
	 * Column names of the history table built by createPurchaseTables, listed in a different order
	 * from its CREATE statement.
	 */
	private static final String[] sHistoryColumns = new String[] {
		"_id", "productId", "state", "purchaseTime", "developerPayload"
	};

	/**
	 * Column names of the purchased table built by createPurchaseTables.
	 */
	private static final String[] sPurchasedColumns = new String[] {
		"_id", "quantity"
	};

	
	/**
	 * Current schema version of the "twitdroid" database.
	 */
	private static final int DATABASE_VERSION = 52;
	
	/**
	 * Opens the database file named twitdroid with the default cursor factory; SQLiteOpenHelper
	 * compares the stored version with DATABASE_VERSION to choose between onCreate and onUpgrade.
	 */
	public GalvibexDatabaseHelper(Context context ) {
        super(context , "twitdroid", null , DATABASE_VERSION);
        
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // Builds each table from scratch; because every recreate helper drops first, this also
        // works when a table already exists.
        recreateAccounts( db );
        recreateHashtags( db );
        recreateSettings( db);
        recreateSavedSearches( db );
        recreateSubscribedLists( db );
        recreateFollowers( db );
        recreateOutbox( db);
        recreateMutedTableQuietly(db);
        
        recreateUbconfig( db ); 

        recreateTweetCache( db );
        
        recreateFbCache(db);
        
        recreateColumnState(db);
        recreateGaps(db);
        recreateCounters( db );
        
        // Unlike the recreate helpers, this call has no drop and no try block, so an error
        // creating the purchase tables propagates out of onCreate.
        createPurchaseTables(db);

        recreateEntities(db);
        // The trigger is declared on tweetcache, so it must run after recreateTweetCache above;
        // its body deletes from entities, which recreateEntities has just built.
        createEntitiesDeleteTrigger(db);
	}


	/**
	 * Each block runs when the stored version is below its threshold, in the order written;
	 * upgrading from version 20 runs every block with a threshold of 21 or more. Later blocks
	 * often rebuild tables that earlier ones altered, so many steps sit in try blocks. There, an
	 * existing column or index makes a statement throw and the rest of that block is skipped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		if ( oldVersion < 9 ) {
			//this remakes lists
			recreateSubscribedLists( db );
		}
		
	
	
		if ( oldVersion < 10 ) {
			// Existing account rows get 0 in both new columns; these statements have no try block,
			// so an error here propagates out of onUpgrade.
			db.execSQL("alter table accounts add column is_verified integer default '0';");
			db.execSQL("alter table accounts add column selectedaccount integer default '0';");
        }
		
	
		
        if ( oldVersion < 13 ) { //if in version before 13 change ubconfig column set
        	//drops old ubconfig and
        	//creates updated one
        	recreateUbconfig( db );
        }
        
        if ( oldVersion < 14 ) { //if in version before 14 add subscriber and member count columns to subscribedlists
        	// If the first ALTER throws, for example because the column already exists, the second
        	// is skipped too and the exception is discarded without logging.
        	try {
				db.execSQL("alter table subscribedlists add column subscriber_count integer default '0';");
				db.execSQL("alter table subscribedlists add column member_count integer default '0';");
			} catch (Exception e) {
			}
        	
        }

        
        if ( oldVersion < 15 ) { //if in version before 15 add theme item and icon columns to ubconfig
        	try {
				db.execSQL("alter table ubconfig add column themeitem integer default '0';");
				db.execSQL("alter table ubconfig add column icon integer default '0';");
			} catch (Exception e) {
			}
        	
        }

        
        if ( oldVersion < 17 ) { //if in version before 17 add is_in_circle to followers 
        	try {
				db.execSQL("alter table followers add column is_in_circle int DEFAULT 0;");
			} catch (Exception e) {
				e.printStackTrace();
	        	Log.e("UTDatabaseOpenHelper", e.getMessage());
			}
        	        	
        }
        
        if ( oldVersion < 19 ) { //if in version before 19 add Inner Circle tab
        	// Adds a hidden tab row with fixed _id 16; SQLiteDatabase.insert reports a conflicting
        	// _id by returning -1 instead of throwing, and the result is not checked.
        	ContentValues values = new ContentValues();
        	values.put("_id", 16);
        	values.put("tabid", 18);
    		values.put("fixed", 0);
    		values.put("hidden", 1);
    		values.put("caption", "Inner Circle");
    		values.put("type", 0);
    		values.put("themeitem", 0);
    		db.insert("ubconfig", null, values);
        }

        // Dropping and recreating ubconfig leaves it empty, which also removes the row inserted
        // just above for databases older than version 19.
        if ( oldVersion < 21 ) { //if in version before 21 recreate ubconfig
        	try{ 
		        recreateUbconfig( db );
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.e("UTDatabaseOpenHelper", e.getMessage());
            }
		}
        
        
        // Rebuilds the tweet cache, Facebook cache, column state, gaps and counters tables with
        // their current schemas; their contents are lost.
        if ( oldVersion < 26 ) { 
        	LogHelper.logDebug("UTDatabaseOpenHelper", "upgrading to ver 26");
        	recreateTweetCache( db );
            recreateFbCache(db);
            recreateColumnState(db);
            recreateGaps(db);
            recreateCounters( db );
		}
        
        
        // A database below version 26 has tweetcache rebuilt twice, once in the block above and
        // once here.
        if ( oldVersion < 27 ) { 
        	try{ 
		        recreateTweetCache( db );
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.e("UTDatabaseOpenHelper", e.getMessage());
            }
		}
        
        //ver 28
        if ( oldVersion < 28 ) {
        	try {
        		db.execSQL("alter table tweetcache add column retweeted_screenname text DEFAULT '';");
        	} catch (Exception e) {
            	e.printStackTrace();
            	Log.e("UTDatabaseOpenHelper", e.getMessage());
            }
        }
        
        // The statements run in order, so if tweetcache1 already exists, as it does after
        // recreateTweetCache, the first CREATE INDEX throws and the remaining four are skipped.
        if ( oldVersion < 29 ) {
        	try{ 
		       
        		db.execSQL("CREATE INDEX tweetcache1 ON tweetcache (created_at);");
        		db.execSQL("CREATE INDEX tweetcache2 ON tweetcache (is_public);");
        		db.execSQL("CREATE INDEX tweetcache3 ON tweetcache (deleted);");
        		db.execSQL("CREATE INDEX tweetcache5 ON tweetcache (account);");
        		db.execSQL("CREATE INDEX tweetcache6 ON tweetcache (type);");
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.e("UTDatabaseOpenHelper", e.getMessage());
            }
		}
        
        if ( oldVersion < 30 ) {
        	// Besides dropping three tables, the helper adds is_inner_circle to tweetcache; a
        	// tweetcache rebuilt by recreateTweetCache already declares it, so that ALTER then
        	// fails and is logged.
        	dropInnerCircleTables(db);
         
        	try{ 
		        db.execSQL("CREATE INDEX tweetcache7 ON tweetcache (sender_id);");
            } catch (Exception e) {
            	e.printStackTrace();
            	Log.e("UTDatabaseOpenHelper", e.getMessage());
            }
		} 

	     // Each helper has its own try block, so a failure adding one column does not stop the
	     // other two.
	     if (oldVersion < 31) {
	          addAccountAvatarColumn(db);
	          addMutedAvatarColumn(db);
	          addFollowerIsFollowerColumn(db);
	      }
	     
	     if (oldVersion < 32) {
	    	 try {
	    		 // Gives every tab a position equal to its _id, then moves positions above 3 up by
	    		 // one, freeing slot 4 for the new row. For example, _id 3 keeps position 3, _id 4
	    		 // becomes 5 and _id 16 becomes 17. If position already exists, as in a table
	    		 // built by recreateUbconfig, this ALTER throws and neither the updates nor the
	    		 // insert run.
	    		 db.execSQL("ALTER TABLE ubconfig ADD COLUMN position INTEGER NOT NULL DEFAULT 0;");
	    		 db.execSQL("UPDATE ubconfig SET position=_id;");
	    		 db.execSQL("UPDATE ubconfig SET position=(position+1) WHERE position>3;");
	    		 ContentValues values = new ContentValues();
	    		 values.put("_id", 17);
	    		 values.put("tabid", 19);
	    		 values.put("fixed", 0);
	    		 values.put("hidden", 0);
	    		 values.put("caption", "Video Stream");
	    		 values.put("type", 0);
	    		 values.put("themeitem", 0);
	    		 values.put("position", 4);
	    		 db.insert("ubconfig", null, values);
	    	 } catch (Exception e) {
	    		 LogHelper.logWarning("UTDatabaseOpenHelper", "Tried to insert duplicated column to ubconfig.");
	    	 }
	     }
	     
	     if (oldVersion < 33) {
	    	 addMutedSyncColumn(db);
	     }
	     
	     // recreateMutedTable drops and creates in one try block, so if the drop fails the create
	     // is skipped as well.
	     if (oldVersion < 34) {
	    	 recreateMutedTable(db);
	     }
	     
	     if (oldVersion < 35) {
	    	 recreateEntities(db);
	     }
	     
	     // This trigger matches entities on owner_id alone; the version 50 step creates one under
	     // the same name that also matches the account.
	     if (oldVersion < 36) {
	    	 createLegacyEntitiesDeleteTrigger(db);
	     }
	     
	     if (oldVersion < 41) {
	    	 LogHelper.logDebug("UTDatabaseOpenHelper", "Cleaning tweetcache, gaps and entities");
	    	 // Deleting from tweetcache fires entities_delete_trigger for each row where the
	    	 // trigger exists; entities and gaps are then emptied directly, and the table
	    	 // definitions stay.
	    	 db.delete("tweetcache", null, null);
	    	 db.delete("entities", null, null);
	    	 db.delete("gaps", null, null);
	     }

	     
	     // Dropping tweetcache inside recreateTweetCache also drops any trigger attached to it,
	     // which lets createEntitiesDeleteTrigger reuse the name entities_delete_trigger. The two
	     // extra indexes on tweetcache.id and entities._id are created only by this step.
	     if (oldVersion < 50) {
         	try{ 
         		recreateTweetCache( db );
         		recreateEntities(db);
         		createEntitiesDeleteTrigger(db);
 		        db.execSQL("CREATE INDEX tweetcache8 ON tweetcache (id);");
 		        db.execSQL("CREATE INDEX entities_index ON entities (_id);");
             } catch (Exception e) {
             	e.printStackTrace();
             	Log.e("UTDatabaseOpenHelper", e.getMessage());
             }
           }
	     
	     // Empties tweetcache, entities and gaps again, keeping the tables and their triggers and
	     // indexes.
	     if (oldVersion < 52) {
	         	try{ 
	         		db.delete("tweetcache", null, null);
	        		db.delete("entities", null, null);
	        		db.delete("gaps", null, null);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	Log.e("UTDatabaseOpenHelper", e.getMessage());
	            }
	           }
		  // This block sits after the version 50 and 52 blocks, so for any database below 39
		  // tweetcache has already been rebuilt with the quoted columns when it runs.
		  if (oldVersion < 39) {
			  addQuotedColumns(db);
		  }
	}
	
	
	
    /**
     * Adds the seven quoted-tweet columns one at a time; the first one that already exists throws,
     * the rest are skipped and a warning is logged.
     */
    private void addQuotedColumns(SQLiteDatabase db) {
		try {
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_id  integer default 0;");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_text text DEFAULT '';");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_username text DEFAULT '';");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_screenname text DEFAULT '';");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_picture text DEFAULT '';");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_video  integer default 0;");
			 db.execSQL("ALTER TABLE tweetcache ADD COLUMN quoted_media_count  integer default 0;");
		 } catch (Exception e) {
			 LogHelper.logWarning("UTDatabaseOpenHelper", "Tried to insert duplicated column to tweetcache.");
		 }
	}

	/**
	 * Rebuilds entities, which holds per-tweet rows keyed by _id and account; owner_id holds the
	 * tweetcache id that the delete trigger matches. Existing entity rows are lost.
	 */
	private void recreateEntities(SQLiteDatabase db) {
    	 //drop entity table
         //recreate entity table
        try{ 
            db.execSQL("drop table entities;");
        } catch (Exception e) {}
        try {
        	// The composite key lets the same _id appear once per account, and account defaults to
        	// -1 when not given.
        	db.execSQL("CREATE TABLE entities ( " +
        			"    _id             INTEGER," +
        			"    owner_id       INTEGER NOT NULL," +
        			"    media_id       INTEGER DEFAULT 0," +
        			"    idx_start       INTEGER," +
        			"    idx_end         INTEGER," +
        			"    media_url       TEXT DEFAULT ''," +
        			"    media_url_https TEXT DEFAULT ''," +
        			"    url             TEXT DEFAULT ''," +
        			"    display_url     TEXT DEFAULT ''," +
        			"    expanded_url    TEXT DEFAULT ''," +
        			"    type            INTEGER," +
        			"    sizes           TEXT DEFAULT ''," +
        			"    aspect_ratio    TEXT DEFAULT ''," +
        			"    variants        TEXT DEFAULT ''," +
        			"    account int(11) DEFAULT -1, " +
        			"    duration        INTEGER DEFAULT 0," +
        			"    hashtag_text    TEXT DEFAULT ''," +
        			"    name            TEXT DEFAULT ''," +
        			"    screen_name     TEXT DEFAULT ''," +
        			"    user_id         INTEGER DEFAULT 0," +
        			"    PRIMARY KEY (_id, account));"); 

        } catch (Exception e) {
        	 e.printStackTrace();
        }
        }

	/**
	 * After each tweetcache row is deleted, removes entity rows whose owner_id and account both
	 * match it, so entities of the same tweet id cached under another account stay. If a trigger
	 * with this name exists, the CREATE fails and only a stack trace is printed.
	 */
	private void createEntitiesDeleteTrigger(SQLiteDatabase db) {
        try {
        	db.execSQL("CREATE TRIGGER entities_delete_trigger AFTER DELETE ON tweetcache" +
                    " FOR EACH ROW BEGIN" +
                    " delete from entities where owner_id = OLD.id AND account = OLD.account;" +
                    " END;");
         } catch (Exception e) {
         	e.printStackTrace();
         }
	}
	
	/**
	 * Same trigger name, but it deletes entities by owner_id alone, across all accounts.
	 */
	private void createLegacyEntitiesDeleteTrigger(SQLiteDatabase db) {
        try {
        	db.execSQL("CREATE TRIGGER entities_delete_trigger AFTER DELETE ON tweetcache" +
                    " FOR EACH ROW BEGIN" +
                    " delete from entities where owner_id = OLD.id;" +
                    " END;");
         } catch (Exception e) {
         	e.printStackTrace();
         }
	}
	
	/**
	 * Drop and create share one try block, so a missing muted table makes the drop throw and the
	 * table is not created. UNIQUE(screen_name, account_id) allows one mute per screen name per
	 * account.
	 */
	private void recreateMutedTable(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE muted;");
			db.execSQL("create table muted (_id integer primary key AUTOINCREMENT, screen_name text DEFAULT ''," +
					"muted_until integer default 0," +
					"avatar_url text DEFAULT ''," +
					"sync integer default 0," +
					"account_id integer NOT NULL default 0," +
					"UNIQUE(screen_name, account_id));");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Existing mutes get sync 0; a failure such as a duplicate column is logged with its
	 * throwable.
	 */
	private void addMutedSyncColumn(SQLiteDatabase db) {
		try {
			db.execSQL("alter table muted add column sync integer default 0;");
		} catch (Exception e) {
			LogHelper.logErrorWithThrowable("UTDatabaseOpenHelper", "error adding sync flag to mutes: ", e);
		}
	} 

    /**
     * Existing follower rows get 0; a failure is logged, not rethrown.
     */
    private void addFollowerIsFollowerColumn(SQLiteDatabase db) {
    	try {
    		db.execSQL("alter table followers add column isfollower int DEFAULT '0';");
    	} catch (Exception e) {
    		LogHelper.logErrorWithThrowable("UTDatabaseOpenHelper", "error adding isFollower: ", e);
    	}
    }  
      
    /**
     * Existing accounts get an empty avatar_url; a failure is logged, not rethrown.
     */
    private void addAccountAvatarColumn(SQLiteDatabase db) {
    	try {
    		db.execSQL("alter table accounts add column avatar_url text DEFAULT '';");
    	} catch (Exception e) {
    		LogHelper.logErrorWithThrowable("UTDatabaseOpenHelper", "error adding avatar: ", e);
    	}
    }  
      
    /**
     * Existing mutes get an empty avatar_url; this needs the muted table to exist.
     */
    private void addMutedAvatarColumn(SQLiteDatabase db) {
    	try {
    		db.execSQL("alter table muted add column avatar_url text DEFAULT '';");
    	} catch (Exception e) {
    		LogHelper.logErrorWithThrowable("UTDatabaseOpenHelper", "error adding avatar to muted: ", e);
    	}
    }  	  
    
    /**
     * uri is the primary key, so each list is stored once regardless of account; the table already
     * includes the subscriber and member counts added by the version 14 step.
     */
    private void recreateSubscribedLists(SQLiteDatabase db) {
    	 //subscribed lists
        try{ 
            db.execSQL("drop table subscribedlists ;");
        } catch (Exception e) {}
        try {
        	db.execSQL("create table subscribedlists " +
        			"(uri text primary key, " +
        			"listowner text DEFAULT '', " +
        			" account int(11) DEFAULT -1," +
        			"listname text DEFAULT '', " +
        			" imageurl text DEFAULT '', " +
        			" is_public integer default '0', " +
        			" subscriber_count int(11) DEFAULT 0," +
        			"member_count int(11) DEFAULT 0," +
        			"enablenotification integer default '0' );"); 

        } catch (SQLiteException e) {        }        
	}

    /**
     * Drop and create sit in separate try blocks, so a fresh database with no muted table still
     * gets one; errors on create are discarded.
     */
    private void recreateMutedTableQuietly(SQLiteDatabase db) {
    	try{ 
             db.execSQL("drop table muted ;");
         } catch (Exception e) {}
         try {
         	 db.execSQL("create table muted (_id integer primary key AUTOINCREMENT, screen_name text DEFAULT ''," +
         	 		"muted_until integer default 0," +
         	 		"avatar_url text DEFAULT ''," +
         	 		"sync integer default 0," +
         	 		"account_id integer NOT NULL default 0," +
         	 		"UNIQUE(screen_name, account_id));");         
         } catch (SQLiteException e) {        }         
    }


    /**
     * vkey is the primary key, so each key has one row with a text and a numeric value column.
     */
    private void recreateSettings(SQLiteDatabase db) {
        //settings
        try{ 
            db.execSQL("drop table settings ;");
        } catch (Exception e) {}
        try {
        	db.execSQL("create table settings (vkey text primary key , valtext text DEFAULT '', valnumber integer default '0');"); 

        } catch (SQLiteException e) {        }         
	}


	/**
	 * hashtag is UNIQUE, so inserting the same tag twice fails.
	 */
	private void recreateHashtags(SQLiteDatabase db) {
        try{ 
            db.execSQL("drop table hashtags;");
        } catch (Exception e){}
        try {
        	db.execSQL("create table hashtags (id integer primary key AUTOINCREMENT, hashtag text UNIQUE DEFAULT '');");
        } catch (SQLiteException e) {
        	e.printStackTrace();        }
    }    

	/**
	 * Rows get an AUTOINCREMENT id, default account 0 and coordinates 0, and errormessage starts
	 * empty.
	 */
	private void recreateOutbox(SQLiteDatabase db) {
        try{ 
            db.execSQL("drop table outbox;");
        } catch (Exception e){}
        try {
        	db.execSQL("create table outbox (id integer primary key AUTOINCREMENT, message text DEFAULT '', mediaurl text DEFAULT '', errormessage text DEFAULT '',  account integer default '0', latitude REAL DEFAULT 0, longitude REAL default 0, messagetype int DEFAULT 0, place_id int DEFAULT 0);");
        } catch (SQLiteException e) {
        	e.printStackTrace();
        }
    }    

	
	/**
	 * Only SQLiteException is caught here, which covers the drop failing on a missing table. The
	 * column list already includes those the version 10 and 31 steps add to older tables.
	 */
	private void recreateAccounts(SQLiteDatabase db) {
		 try { 
			 db.execSQL("drop table accounts;");
	     } catch (SQLiteException e) { }
		 
		 try {
			 db.execSQL("create table accounts(id integer primary key, username text DEFAULT '', password text DEFAULT '',apiurl text DEFAULT '', enablessl integer default '0', user_id integer default '0', defaultaccount integer default '0', rememberme integer default '1', is_protected integer default '0', is_activated  integer default '0', is_verified integer default '0', selectedaccount integer default '0', tweet_id integer default '0', mention_id integer default '0', direct_id integer default '0', oauth_token text DEFAULT '', oauth_secret text DEFAULT '', enable_notifications integer default '1',avatar_url text DEFAULT '');");
		 } catch (SQLiteException e) { }		
	}

	/**
	 * The column list includes is_in_circle and isfollower, which the version 17 and 31 steps add
	 * to older tables.
	 */
	private void recreateFollowers(SQLiteDatabase db) {
		try{
			db.execSQL("drop table followers;");
		} catch (SQLiteException e){}
		
		try {
		 	 db.execSQL("create table followers (_id integer primary key, name text DEFAULT '', screenname text DEFAULT '',location text DEFAULT '', description text DEFAULT '', profileimageurl text DEFAULT '', " +
		 		" url text DEFAULT '',lastupdate integer default '0',dirty integer default '0',device_updates integer default '0', account int(11) DEFAULT -1,is_in_circle int DEFAULT 0,isfollower int DEFAULT 0);");
		 } catch (SQLiteException e) {}
	}

	/**
	 * id and account form the key, so the same tweet can be cached once per account. Six indexes
	 * are created in the same try block as the table, so a failure on any statement skips the ones
	 * after it.
	 */
	private void recreateTweetCache( SQLiteDatabase db ) {
		 try{
			 db.execSQL("drop table tweetcache;");
		 } catch (Exception e) {}
		 
		 try {
			 
			 db.execSQL("create table tweetcache (id integer, sender_id int DEFAULT 0, message text DEFAULT '', created_at integer DEFAULT 0, " +
		 				"deleted int(11) DEFAULT 0, tsource text DEFAULT '', purge int(11) DEFAULT 0, user_name text DEFAULT '', user_screenname text DEFAULT '', " +
		 				"user_avatar text DEFAULT '', preview_url text DEFAULT '', account int(11) DEFAULT -1, readflag int(11) DEFAULT 0, type int DEFAULT 0," +
		 				" favorite  integer default 0, target_user_id  integer default 0, target_screenname text DEFAULT '', target_username text DEFAULT '', " +
		 				"in_reply_to_status_id  integer default 0, is_public int(11) DEFAULT 1, verified int(11) DEFAULT 0, retweet_count int(11) DEFAULT 0, " +
		 				"latitude REAL DEFAULT 0, longitude REAL default 0, location_name text DEFAULT '', " +
		 				"retweeted_status_id integer default 0, retweeted_username text DEFAULT '', is_outbox int(11) DEFAULT 0, " +
		 				"target_avatar text DEFAULT '',spans text default '', " +
		 				"retweeted_screenname text DEFAULT '', is_inner_circle integer default 0, " +
		 				//quoted tweet columns
		 				"quoted_id  integer default 0, " +
		 				"quoted_text text DEFAULT '', " +
		 				"quoted_username text DEFAULT '', " +
		 				"quoted_screenname text DEFAULT '', " + 
		 				"quoted_picture text DEFAULT '', " + 
		 				"quoted_video  integer default 0, " + 
		 				"quoted_media_count  integer default 0," +
		 				"PRIMARY KEY (id, account));");
			 
			db.execSQL("CREATE INDEX tweetcache1 ON tweetcache (created_at);");
	 		db.execSQL("CREATE INDEX tweetcache2 ON tweetcache (is_public);");
	 		db.execSQL("CREATE INDEX tweetcache3 ON tweetcache (deleted);");
	 		db.execSQL("CREATE INDEX tweetcache5 ON tweetcache (account);");
	 		db.execSQL("CREATE INDEX tweetcache6 ON tweetcache (type);");
	 		db.execSQL("CREATE INDEX tweetcache7 ON tweetcache (sender_id);");
	 		
		 } catch (SQLiteException e) {}
	}

	/**
	 * Holds one row per timeline and account, with a message id, timestamp and yPos.
	 */
	private void recreateColumnState(SQLiteDatabase db) {
		 try {
			 db.execSQL("drop table column_state;");
		 } catch (Exception e) { }
		 
		 try {
			 db.execSQL("create table column_state (timeline text not null, account_id integer not null, message_id integer not null, timestamp integer not null, yPos integer DEFAULT 0, PRIMARY KEY (timeline,account_id));");
		 } catch (SQLiteException e) { }
	}
	
	/**
	 * Holds one row per timeline and account; the previous and next ids and timestamps default to
	 * -1.
	 */
	private void recreateGaps(SQLiteDatabase db) {
		try {
			 db.execSQL("drop table gaps;");
		 } catch (Exception e) { }
		 
		 try {
			 db.execSQL("create table gaps (timeline text not null, account_id integer not null, prev_id integer default -1, next_id integer default -1, prev_timestamp integer default -1, next_timestamp integer default -1, PRIMARY KEY (timeline,account_id));");
		 } catch (SQLiteException e) { }
	}

	/**
	 * remote_id is UNIQUE with default -1, so only one row can keep that default.
	 */
	private void recreateSavedSearches( SQLiteDatabase db ) {
		try {
			db.execSQL("drop table savedsearches;");
		} catch (Exception e) { }
		 
		 try {
			 db.execSQL("create table savedsearches (id integer primary key AUTOINCREMENT, searchstring text DEFAULT '',  nearbysearch integer default '0',  enablealert integer default '0', account int(11) DEFAULT -1, remote_id int(11)  UNIQUE DEFAULT -1 );");
		 } catch (SQLiteException e) { }
	}

	/**
	 * Builds ubconfig with no rows; it already has the themeitem, icon and position columns that
	 * the version 15 and 32 steps add to older tables.
	 */
	private void recreateUbconfig(SQLiteDatabase db) {
		//ubconfig
        try{
            db.execSQL("drop table ubconfig ;");
        } catch (Exception e) {}

        try{
        	db.execSQL("create table ubconfig (_id integer primary key AUTOINCREMENT, tabid integer DEFAULT -1,fixed integer DEFAULT 0,hidden integer DEFAULT 0,param string DEFAULT '',caption string DEFAULT '',type integer default 0,themeitem integer default 0,iconUrl text, icon integer default 0,position integer not null default 0);");
        } catch (SQLiteException e) { }
	}

	/**
	 * id is text and the primary key; errors on drop or create are printed and not rethrown.
	 */
	private void recreateFbCache(SQLiteDatabase db) {
		//create facebook
        
        try {
            db.execSQL("drop table fbcache;");
        } catch (Exception e) {
        	 e.printStackTrace();
        }                

        try {
            db.execSQL("create table fbcache (id " +
                    "text primary " +
                    "key, fromId text DEFAULT '', " +
                    "fromName text DEFAULT '', " +
                    "message text DEFAULT '', " +
                    "pictureUrl text DEFAULT '', " +
                    "thumbnailPictureUrl text DEFAULT '', " +
                    "normalPictureUrl text DEFAULT '', " +
                    "albumPictureUrl text DEFAULT '', " +
                    "link text DEFAULT '', " +
                    "linkName text DEFAULT '', " +
                    "linkDescription text DEFAULT '', " +
                    "commentsCount integer DEFAULT 0, " +
                    " likesCount integer DEFAULT 0, " +
                    " createdTime integer DEFAULT 0, " +
                    "type text DEFAULT '', " +
                    "linkCaption text DEFAULT '', " +
                    "story text DEFAULT '');");
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * counters has no primary key or unique constraint, so nothing in the schema prevents several
	 * rows for one timeline.
	 */
	private void recreateCounters( SQLiteDatabase db ) {
		try {
			 db.execSQL("drop table counters;");
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 try {
			 db.execSQL("create table counters (timeline text not null, total_new integer not null, uncached integer not null);");
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * Each drop has its own try block, so a missing table does not stop the drops after it or the
	 * column added at the end.
	 */
	private void dropInnerCircleTables(SQLiteDatabase db) {
		try{ 
	        db.execSQL("drop table innercircletemp;");
	    } catch (Exception e) {
	    	 e.printStackTrace();
	    
	     }

		try{ 
	   	        db.execSQL("drop table innercircletweets;");
	   	    } catch (Exception e) {
	   	    	 e.printStackTrace();
	      }

		try{ 
	   	    db.execSQL("drop table innercircledm;");
	   	   	} catch (Exception e) {
	   	   	    	 e.printStackTrace();
	   	    }
		
		 try{ 
		   	        db.execSQL("alter table tweetcache add column is_inner_circle integer default 0;");
		   	    } catch (Exception e) {
		   	    	 e.printStackTrace();
		   	    	 Log.e("UTDatabaseOpenHelper", e.getMessage());
		   	      }
	}
	
	/**
	 * The two tables match sHistoryColumns and sPurchasedColumns; _id is text in both, and each
	 * statement throws if its table already exists.
	 */
	private void createPurchaseTables(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE history(_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
		db.execSQL("CREATE TABLE purchased(_id TEXT PRIMARY KEY, quantity INTEGER)");

	}

}
