/*
 * Opens the app's SQLite file at schema version 3. A new database gets the mensajes table, and any
 * version change drops that table and recreates it empty.
 */
package net.cydevex.megatur.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 3;
    private static final String DB_NAME = "megatur.sqlite";    
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MensajesDB.CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		// Every stored message is discarded on upgrade. Nothing is migrated, whatever the old and
		// new versions are.
		db.execSQL(MensajesDB.DROP_TABLE);
		onCreate(db);		
	}

}
