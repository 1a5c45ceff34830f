/*
 * Wraps the mensajes table, where each row holds a message text, a sender code and a user id. The
 * queries split rows by that id: an empty usu_id belongs to the operator conversation and a
 * non-empty one to the user conversation. Inserts open and close the database themselves. The read
 * methods return raw cursors that the caller must close, and the two deletes clear either the user
 * conversation or the whole table.
 */
package net.cydevex.megatur.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MensajesDB {
	// Table Name
	public static final String TABLE_NAME = "mensajes";
	
	// Columns
	public static final String ME_ID = "_id";
	public static final String ME_MENSAJE = "mensaje";
	public static final String ME_REMITE = "remite";
	public static final String ME_USU_ID = "usu_id";
	
	// SQL statements to create the Table
	public static final String CREATE_TABLE = " create table if not exists mensajes (_id integer primary key autoincrement," +
			" mensaje text not null," +
			" remite text not null," +
			" usu_id text not null );";
	/**
	 * Used by DBHelper on upgrade, before CREATE_TABLE is run again.
	 */
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + MensajesDB.TABLE_NAME;
	
	//Our database
	private DBHelper dbHelper;

	public MensajesDB(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	// Inserts a new Mensaje into the database
	public void insertMensaje(String mensaje, String remite, String usu_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();		
		contentValues.put(MensajesDB.ME_MENSAJE, mensaje);
		contentValues.put(MensajesDB.ME_REMITE, remite);
		contentValues.put(MensajesDB.ME_USU_ID, usu_id);
		db.insert(MensajesDB.TABLE_NAME, null, contentValues);
		// The connection is closed after the single insert. The query methods leave it open,
		// because their returned cursor still reads from it.
		db.close();
	}

	// get the mensajes con la operadora
	public Cursor getMensajesConOperadora() {
		// DISTINCT over text and sender means identical messages from the same sender appear once.
		// Rows with sender U and rows with any non-empty user id are left out.
		return dbHelper.getWritableDatabase().rawQuery(
				"SELECT DISTINCT mensaje,remite " +
				" FROM mensajes WHERE remite!='U' AND usu_id='' ",
				null);
	}
	
	// get the mensajes con usuario
	public Cursor getMensajesConUsuario() {
		// Returns every row with a non-empty user id, whatever the sender, and again collapses
		// duplicates of the same text and sender.
		return dbHelper.getWritableDatabase().rawQuery(
				"SELECT DISTINCT mensaje,remite " +
				" FROM mensajes WHERE usu_id!='' ",
				null);
	}
	
	/**
	 * Clears only the user conversation. Rows with an empty usu_id, the operator chat, stay in
	 * place.
	 */
	public void borrarMensajesUsuario() {
		dbHelper.getWritableDatabase().execSQL("DELETE FROM mensajes WHERE usu_id!='' ");
	}
	
	// Deletes all rows of the table
	public void deleteMensajes() {
		dbHelper.getWritableDatabase().execSQL("DELETE FROM mensajes");
	}
	
}
