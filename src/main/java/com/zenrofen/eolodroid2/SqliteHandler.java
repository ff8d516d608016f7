/*
 * Stores cell-site records and named option strings in a local SQLite database with two tables,
 * bts and opzioni. The helper creates both tables on first open and seeds the compass option as
 * true. Every public or package method opens its own connection and closes it before returning.
 * Option writes replace a row by deleting it and then inserting it again. Site rows go in one at a
 * time, or as a full replacement inside one transaction.
 */
package com.zenrofen.eolodroid2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------------
// Sqlite Class
//--------------------------------------------------------------------------------------------------
public class SqliteHandler extends SQLiteOpenHelper {
	/**
	 * Raising this value makes onUpgrade run, which drops both tables and recreates them, so all
	 * stored sites and options are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "eoloDroidDatabase";

	public SqliteHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: getAllBts reads SELECT * results by position as nome, lat, lon,
		// tech.
		String CREATE_BTS_TABLE = "CREATE TABLE bts (" + "nome TEXT, "
				+ "lat REAL, lon REAL, tech TEXT)";
		db.execSQL(CREATE_BTS_TABLE);

		String CREATE_OPZIONI_TABLE = "CREATE TABLE opzioni ("
				+ "nome TEXT, value TEXT)";
		db.execSQL(CREATE_OPZIONI_TABLE);

		// Seeds the only default option, so getBoolOpt("compass") returns true on a fresh install.
		String default_option_v = "INSERT INTO opzioni (nome,value) VALUES('compass','true')";
		db.execSQL(default_option_v);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS bts");
		db.execSQL("DROP TABLE IF EXISTS opzioni");

		// Create tables again
		onCreate(db);
	}

	// ------------------------ "opzioni" table methods ----------------//

	boolean getBoolOpt(String s) {
		SQLiteDatabase db = this.getReadableDatabase();
		// A missing option reads as false, and so does any stored value other than the exact
		// lowercase text "true".
		boolean rv = false;
		String query = "SELECT value FROM opzioni WHERE nome=?";
		Cursor c = db.rawQuery(query, new String[] { s });
		if (c != null && c.moveToFirst()) {
			rv = c.getString(0).equals("true");

		}
		c.close();
		db.close();
		return rv;
	}

	String getOpt(String s) {
		SQLiteDatabase db = this.getReadableDatabase();
		// A missing option comes back as an empty string rather than null.
		String rv = "";
		String query = "select value from OPZIONI where nome=?";

		Cursor c = db.rawQuery(query, new String[] { s });
		if (c != null && c.moveToFirst()) {
			rv = c.getString(0);
		}
		c.close();
		db.close();
		return rv;
	}

	void setOpt(String s, boolean v) {
		SQLiteDatabase db = this.getWritableDatabase();
		String r = "false";
		if (v)
			r = "true";
		// The table has no unique key, so deleting first keeps at most one row per name; the two
		// statements are not wrapped in a transaction.
		db.execSQL("DELETE FROM opzioni WHERE nome=?", new Object[] { s });
		db.execSQL("INSERT INTO opzioni (nome,value) VALUES(?,'" + r
				+ "')", new Object[] { s });
		db.close(); // Closing database connection
	}

	void setOpt(String s, String v) {
		SQLiteDatabase db = this.getWritableDatabase();
		// sqlEscapeString adds surrounding quotes and doubles inner ones, so a value like it's
		// becomes 'it''s' and stays a single SQL literal.
		String r = DatabaseUtils.sqlEscapeString(v);
		db.execSQL("DELETE FROM opzioni WHERE nome=?", new Object[] { s });
		db.execSQL("INSERT INTO opzioni (nome,value) VALUES(?," + r
				+ ")", new Object[] { s });
		db.close(); // Closing database connection
	}

	// ------------------------ "bts" table methods ----------------//

	void addBts(bts b) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("nome", b.getName()); // BTS name
		values.put("lat", b.getLat()); // BTS latitude
		values.put("lon", b.getLon()); // BTS longitude
		values.put("tech", b.getTech()); // BTS technology

		// Inserting Row
		db.insert("bts", null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Replaces the whole table; an empty list leaves the table empty after commit.
	 */
	void addAllBts(List<bts> btsarray) {
		SQLiteDatabase db = this.getWritableDatabase();

		// Start transaction
		db.beginTransaction();

		// Remove old data
		db.execSQL("DELETE FROM bts");

		for (int i = 0; i < btsarray.size(); i++) {
			bts b = btsarray.get(i);
			ContentValues values = new ContentValues();
			values.put("nome", b.getName()); // BTS name
			values.put("lat", b.getLat()); // BTS latitude
			values.put("lon", b.getLon()); // BTS longitude
			values.put("tech", b.getTech()); // BTS technology

			// Inserting Row
			db.insert("bts", null, values);
		}

		// Commit
		db.setTransactionSuccessful();
		// Commits only because setTransactionSuccessful was called first; without it the delete
		// and all inserts would be rolled back.
		db.endTransaction();
		db.close(); // Closing database connection
	}

	// Get a bts given a name
	bts getBts(String name) {
		// If no row matches, the empty object built here is returned with a null name.
		bts b = new bts();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query("bts", new String[] { "nome", "lat", "lon" },
				"nome=?", new String[] { name }, null, null, "nome", null);
		if (cursor != null && cursor.moveToFirst()) {
			// Only name and coordinates are queried, so the technology is always set to an empty
			// string; with duplicate names the first row in name order wins.
			b = new bts(cursor.getString(0), "", cursor.getFloat(1),
					cursor.getFloat(2));
		}
		cursor.close();
		db.close();
		return b;
	}

	// delete all bts
	public void clearAllBts() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("bts", null, null);
		db.close();
	}

	// Getting All bts
	public List<bts> getAllBts() {
		List<bts> allbts = new ArrayList<bts>();

		// Select All Query
		String selectQuery = "SELECT  * FROM bts ORDER BY nome asc";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				bts b = new bts();
				b.setName(cursor.getString(0));
				b.setLat(cursor.getFloat(1));
				b.setLon(cursor.getFloat(2));
				b.setTech(cursor.getString(3));
				// Adding bts to list
				allbts.add(b);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		return allbts;
	}

	// Getting bts Count
	public int getBtsCount() {
		String countQuery = "SELECT  * FROM bts";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		// Counts rows by running the full select and reading the cursor size.
		int c = cursor.getCount();
		cursor.close();
		db.close();
		return c;
	}
}
