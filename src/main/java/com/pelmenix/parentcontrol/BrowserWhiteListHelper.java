/*
 * Stores website keywords per profile in the "browser_whitelist" table, opening the database
 * through a new DatabaseHelper on each call. The write methods close the database after their
 * statements. getAllWebsites returns an open cursor sorted by keyword and leaves it for the caller
 * to close.
 */
package com.pelmenix.parentcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.HashSet;

public class BrowserWhiteListHelper {

	public class Columns implements BaseColumns {
		public static final String WEBSITE_KEYWORD = "website_keyword";
		public static final String THEME = "theme";
	}
	
	public static final String TABLE_NAME = "browser_whitelist";
	
	public static long addWebsiteKeyword(Context context, String theme, String website) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Columns.THEME, theme);
		values.put(Columns.WEBSITE_KEYWORD, website);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		long rowId = db.insert(TABLE_NAME, null, values);
		db.close();
		return rowId;
	}

    public static long addWebsiteKeyword(Context context, String website) {
        // This overload files the keyword under whichever profile Utils.getActiveTheme reports.
        String theme = Utils.getActiveTheme(context);
        return addWebsiteKeyword(context, theme, website);
    }

	public static Cursor getAllWebsites(Context context, String theme) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// The profile is bound through "?", so its text is passed as a value and not spliced into
		// the SQL string.
		String[] selectionArgs = {theme};
		String rawQuery = "SELECT " + Columns._ID + "," + Columns.WEBSITE_KEYWORD + " FROM " + TABLE_NAME +
				" WHERE " + Columns.THEME + "=?" +
				" ORDER BY " + Columns.WEBSITE_KEYWORD;
		Cursor resultCursor = db.rawQuery(rawQuery, selectionArgs);
		return resultCursor;
	}

	public static void updateWebsiteKeyword(Context context, int id, String website) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		String whereClause = Columns._ID + "=?";
		String[] whereArgs = { Integer.toString(id) };
		values.put(Columns.WEBSITE_KEYWORD, website);
		// Matches on the row id alone; the profile column of that row is left unchanged.
		db.update(TABLE_NAME, values, whereClause, whereArgs);
		db.close();
	}

    public static int deleteSelectedItems(Context context, HashSet<Integer> hashSet) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = Columns._ID + "=?";
        int deletedRows = 0;
        // Issues one DELETE per id; ids with no matching row add 0, so the total can be smaller
        // than the set, and an empty set returns 0.
        for(int id: hashSet) {
            String[] whereArgs = { Integer.toString(id) };
            deletedRows += db.delete(TABLE_NAME, whereClause, whereArgs);
        }
        db.close();
        return deletedRows;
    }

    public static int deleteTheme(Context context, String theme) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String whereClause = Columns.THEME + "=?";
        String[] whereArgs = {theme};
        // Removes every keyword of one profile and returns how many rows went.
        int deletedRows = db.delete(TABLE_NAME, whereClause, whereArgs);
        db.close();
        return deletedRows;
    }
	

}
