/*
 * Opens the app's single SQLite file through SQLiteOpenHelper and, on first use, creates four
 * tables: parent numbers, browser whitelist keywords, schedules and upload-log schedules. Each
 * table has an integer _id key and a theme text column that ties its rows to a profile.
 * BrowserWhiteListHelper creates a new instance for every call, and all instances share the same
 * file name and version.
 */
package com.pelmenix.parentcontrol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pelmenix.parentcontrol.schedule.Schedule;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private final static String DATABASE_NAME = "parent_controll.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
	 */
	private final static int DATABASE_VERSION = 1;


	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onCreate run again from onUpgrade without failing on tables that are
		// still there.
		String createParentNumbersTable = "CREATE TABLE IF NOT EXISTS parent_numbers (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				"theme TEXT, " +
				"name TEXT, " +
				"phone_number TEXT);";
		db.execSQL(createParentNumbersTable);

		String createBrowserWhitelistTable = "CREATE TABLE IF NOT EXISTS " + BrowserWhiteListHelper.TABLE_NAME + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				BrowserWhiteListHelper.Columns.THEME + " TEXT, " +
				BrowserWhiteListHelper.Columns.WEBSITE_KEYWORD + " TEXT);";
		db.execSQL(createBrowserWhitelistTable);

		db.execSQL("CREATE TABLE IF NOT EXISTS " + Schedule.TABLE_NAME + " (" +
				BaseColumns._ID + " INTEGER PRIMARY KEY," +
				"theme TEXT, " +
				"description TEXT, " +
				"enabled INTEGER, " +
				"startHour INTEGER, " +
				"startMin INTEGER, " +
				"endHour INTEGER, " +
				"endMin INTEGER, " +
				"daysofweek INTEGER, " +
				"blockcall INTEGER, " +
				"blocksms INTEGER, " +
				"blockdata INTEGER);");

        // Unlike the schedule table, this one uses underscored column names and gives the enabled
        // and block flags a default of 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS upload_log_schedules (" +
                "_id INTEGER PRIMARY KEY," +
                "theme TEXT, " +
                "description TEXT, " +
                "enabled INTEGER default 0, " +
                "start_hour INTEGER, " +
                "start_min INTEGER, " +
                "end_hour INTEGER, " +
                "end_min INTEGER, " +
                "days_of_week INTEGER, " +
                "block_call INTEGER default 0, " +
                "block_sms INTEGER default 0, " +
                "block_data INTEGER default 0);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
		// Only parent_numbers is dropped; onCreate then recreates it, and the other tables keep
		// their rows because their CREATE statements are skipped.
		db.execSQL("DROP TABLE IF EXISTS parent_numbers");

		onCreate(db);
	}


	

}
