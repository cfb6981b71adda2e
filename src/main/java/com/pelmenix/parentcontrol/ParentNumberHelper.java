package com.pelmenix.parentcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.telephony.PhoneNumberUtils;

import java.util.HashSet;

/**
 * Utility for handling all sql on parent numbers table.
 * 
 * PARENT NUMBERS TABLE store parent phone numbers, grouped by theme.
 */
public class ParentNumberHelper {

	public static final String TABLE_NAME = "parent_numbers";

	/**
	 * _ID is inherited from BaseColumns and is the row key used by update and delete.
	 */
	public class Columns implements BaseColumns {

		/**
		 * Text field.
		 * Theme name that this number belong to.
		 */
		public static final String THEME="theme";

		/**
		 * Text field.
		 * Name of the parent. Set by the user.
		 */
		public static final String NAME="name";

		/**
		 * Text field.
		 * Phone number that represent parent.
		 */
		public static final String PHONE_NUMBER="phone_number";
	}

	/**
	 * Add parent number to parent numbers table.
	 * 
	 * @param context Application context.
	 * @param theme Theme to which this number belongs.
	 * @param name Name of the parent.
	 * @param num Phone number.
	 * @return Row id of the inserted row, or -1 on error.
	 */
	public static long addParentNumber(Context context, String theme, String name, String num) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Columns.THEME, theme);
		values.put(Columns.NAME, name);
		values.put(Columns.PHONE_NUMBER, num);
		long retval = db.insert(TABLE_NAME, null, values);
		db.close();
		return retval;
	}

	/**
	 * Add to parent number table using theme name set to active theme
	 * 
	 * @param context Application context.
	 * @param name Name of the parent.
	 * @param num Phone number.
	 * @return Row id of the inserted row, or -1 on error.
	 */
	public static long addParentNumber(Context context, String name, String num) {
		String theme = Utils.getActiveTheme(context);
		return addParentNumber(context, theme, name, num);
	}

	/**
	 * Get all parent numbers from associated theme from parent numbers table
	 * 
	 * @param context Application context.
	 * @param theme Theme whose parent numbers are returned.
	 * @return Cursor that contain list of parent numbers from parent numbers table
	 *	associated with the given theme.
	 */
	public static Cursor getAllParentNumbers(Context context, String theme) {
		// The database is left open because the returned cursor reads from it. The caller must
		// close the cursor.
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String sql = "SELECT " 
				+ android.provider.BaseColumns._ID + "," 
				+ Columns.NAME + "," 
				+ Columns.PHONE_NUMBER
				+ " FROM " + TABLE_NAME + " WHERE " + Columns.THEME + "=?" 
				+ " ORDER BY " + Columns.NAME;
		
		String selectionArgs[] = {theme};
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		
		return cursor;
	}

	/**
	 * Get all parent numbers from active theme from parent numbers table
	 * 
	 * @param context Application context.
	 * @return Cursor that contain list of parent numbers from parent numbers table
	 * 	associated with active theme.
	 */
	public static Cursor getAllParentNumbers(Context context) {
		// This repeats the query in getAllParentNumbers(Context, String). If one query changes,
		// change the other to match.
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		String sql = "SELECT " 
				+ android.provider.BaseColumns._ID + "," 
				+ Columns.NAME + "," 
				+ Columns.PHONE_NUMBER
				+ " FROM " + TABLE_NAME + " WHERE " + Columns.THEME + "=?" 
				+ " ORDER BY " + Columns.NAME;
		
		// The active theme is read again on each call, so the rows follow whichever theme is
		// active at that moment.
		String selectionArgs[] = {Utils.getActiveTheme(context)};
		
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		return cursor;
	}

	/**
	 * Check if the given number is on parent numbers table
	 * 
	 * @param context Application context.
	 * @param theme Compare number with parent numbers from this theme
	 * @param num Phone number in question
	 * @return true if given number is in parent numbers table, false otherwise.
	 */
	public static boolean isParentNumber(Context context, String theme, String num) {
		boolean result = false;
		Cursor cursor = getAllParentNumbers(context, theme); 
		// PhoneNumberUtils.compare matches numbers loosely, so the same number written with
		// different formatting still counts. The loop stops at the first match, and an empty theme
		// returns false.
		if (cursor.moveToFirst()) {
			do {
				String parentNumber = cursor.getString(cursor.getColumnIndex(Columns.PHONE_NUMBER));
				if (PhoneNumberUtils.compare(num, parentNumber)) {
					result = true;
					break;
				}
			} while (cursor.moveToNext());
		}
		// The cursor is closed on every path because getAllParentNumbers hands ownership of it to
		// the caller.
		cursor.close();

		return result;
	}

	/**
	 * Update parent numbers table
	 * 
	 * @param context Application context.
	 * @param id Unique id in parent numbers table
	 * @param name Name of the parent
	 * @param num New phone number
	 */
	public static void updateParentNumber(Context context, int id, String name, String num) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		String where = android.provider.BaseColumns._ID + "=?";
		String idstr = Integer.toString(id);
		String[] whereArgs = new String[]{idstr};

		ContentValues values = new ContentValues();
		values.put(Columns.NAME, name);
		values.put(Columns.PHONE_NUMBER, num);

		// Only the name and number change; the row keeps its theme. If no row has this id, nothing
		// is updated and no error is raised.
		db.update(TABLE_NAME, values, where, whereArgs);

		db.close();		

	}

	/**
	 * Delete from parent numbers table for given ids
	 * 
	 * @param context Application context.
	 * @param ids Set containing ids to delete from parent numbers table.
	 * @return Number of successfully deleted row.
	 */
	public static int deleteSelectedItems(Context context, HashSet<Integer> ids) {
		int num_delete = 0;
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();

		String where = android.provider.BaseColumns._ID + "=?";

		// Each id is deleted on its own. Ids with no row add 0, and an empty set returns 0.
		for(int id : ids) {
			String idstr = Integer.toString(id);
			String[] whereArgs = new String[] {idstr};
			num_delete += db.delete(TABLE_NAME, where, whereArgs);
		}

		db.close();

		return num_delete;
	}
	
	/**
	 * Delete all parent numbers associated with the given theme.
	 * @param context Application context.
	 * @param theme Name of the theme parent numbers belong to.
	 * @return number of successfully deleted rows.
	 */
	public static int deleteTheme(Context context, String theme) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		
		String where = Columns.THEME + "=?";
		String[] whereArgs = new String[] {theme};
		// Returns 0 when the theme has no parent numbers.
		int retval = db.delete(TABLE_NAME, where, whereArgs);
		
		db.close();
		
		return retval;
	}
}
