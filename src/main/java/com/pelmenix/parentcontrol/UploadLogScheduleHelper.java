/*
 * Stores upload-log schedules in the upload_log_schedules table through DatabaseHelper, one row
 * per schedule, each tied to a theme id. The query methods return a Cursor whose columns follow
 * QUERY_COLUMNS, so callers read values with the COLUMN_*_INDEX constants. Those methods leave the
 * database open because the cursor still reads from it, and the caller must close the cursor. The
 * write methods open a writable database, run one statement and close it. Booleans are stored as 1
 * or 0, and the enabled=1 filter in getEnabledSchedules depends on that.
 */
package com.pelmenix.parentcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.pelmenix.parentcontrol.schedule.Schedule;

public class UploadLogScheduleHelper
{
    public static final String TABLE_NAME = "upload_log_schedules";
    
    /**
     * Each constant is a position in QUERY_COLUMNS: index 3 reads start_hour because START_HOUR is
     * the fourth entry. Reordering either list without the other makes cursor reads return the
     * wrong field.
     */
    public static final int COLUMN_ID_INDEX                 = 0;
    public static final int COLUMN_DESCRIPTION_INDEX        = 1;
    public static final int COLUMN_ENABLED_INDEX            = 2;
    public static final int COLUMN_START_HOUR_INDEX         = 3;
    public static final int COLUMN_START_MIN_INDEX          = 4;
    public static final int COLUMN_END_HOUR_INDEX           = 5;
    public static final int COLUMN_END_MIN_INDEX            = 6;
    public static final int COLUMN_DAYS_OF_WEEK_INDEX       = 7;
    public static final int COLUMN_BLOCK_CALL_INDEX         = 8;
    public static final int COLUMN_BLOCK_DATA_INDEX         = 9;
    public static final int COLUMN_BLOCK_SMS_INDEX          = 10;
    public static final int COLUMN_THEME_INDEX              = 11;
    
    /**
     * Both queries use this projection, so every cursor returned here has the same twelve columns
     * in this order.
     */
    public static final String QUERY_COLUMNS[] = new String[]
        {
            Columns._ID, 
            Columns.DESCRIPTION, 
            Columns.ENABLED,
            Columns.START_HOUR, 
            Columns.START_MIN,
            Columns.END_HOUR,
            Columns.END_MIN,
            Columns.DAYS_OF_WEEK,
            Columns.BLOCK_CALL,
            Columns.BLOCK_DATA,
            Columns.BLOCK_SMS,
            Columns.THEME
        };
    
    /**
     * _ID comes from BaseColumns; the remaining column names are declared here.
     */
    public class Columns implements BaseColumns
    {
        public static final String THEME        = "theme";
        public static final String DESCRIPTION  = "description";
        public static final String ENABLED      = "enabled";
        public static final String START_HOUR   = "start_hour";
        public static final String START_MIN    = "start_min";
        public static final String END_HOUR     = "end_hour";
        public static final String END_MIN      = "end_min";
        public static final String DAYS_OF_WEEK = "days_of_week";
        public static final String BLOCK_CALL   = "block_call";
        public static final String BLOCK_DATA   = "block_data";
        public static final String BLOCK_SMS    = "block_sms";
    }
    
    public static Cursor getEnabledSchedules(Context context)
    {
        // Scopes the query to the theme chosen in the common preferences, which is "0" when none
        // has been set.
        String id = Utils.getActiveTheme(context);
        
        return getEnabledSchedules(context, id);
    }
    
    public static Cursor getEnabledSchedules(Context context, String id)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Selects only the rows of the given theme whose enabled column is 1. The theme id is
        // bound as an argument rather than concatenated into the SQL, and results come back in
        // ascending _ID order.
        String where = Columns.THEME + "=?" + " AND " + Columns.ENABLED + "=1";
        String[] whereArgs = { id };
        Cursor cursor = db.query(
                TABLE_NAME,
                QUERY_COLUMNS,
                where,
                whereArgs,
                null /* groupBy*/, 
                null /*having*/,  
                Columns._ID /*sortBy*/);
        
        return cursor;
    }
    
    public static void delete(Context context, String id)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = Columns._ID + "=?";
        String[] whereArgs = { id };
        
        // An id that matches no row deletes nothing and raises no error; the returned row count is
        // not used.
        db.delete(TABLE_NAME, where, whereArgs);
        db.close();
    }
    
    public static Cursor get(Context context, String id)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String where = Columns._ID + "=?";
        String[] whereArgs = { id };
        // Uses the same projection and ordering as getEnabledSchedules but selects by _ID
        // regardless of theme or enabled flag, so the cursor is empty when the id does not exist.
        Cursor cursor =  db.query(
                TABLE_NAME,
                QUERY_COLUMNS,
                where,
                whereArgs,
                null /* groupBy*/, 
                null /*having*/,  
                Columns._ID /*sortBy*/);
        
        return cursor;
    }
    
    public static void insert(Context context, Schedule schedule)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        ContentValues values = new ContentValues();
        // The theme id is written only here, and update leaves it alone, so a schedule stays in
        // the theme it was created under.
        values.put(Columns.THEME, schedule.themeId);
        values.put(Columns.DESCRIPTION, schedule.description);
        // _ID is not put, so the database assigns it.
        values.put(Columns.ENABLED, schedule.enabled ? 1 : 0);
        values.put(Columns.START_HOUR, schedule.startHour);
        values.put(Columns.START_MIN, schedule.startMin);
        values.put(Columns.END_HOUR, schedule.endHour);
        values.put(Columns.END_MIN, schedule.endMin);
        // Days of week are stored as the single coded value from getCoded, and must be decoded the
        // same way when read back through COLUMN_DAYS_OF_WEEK_INDEX.
        values.put(Columns.DAYS_OF_WEEK, schedule.daysOfWeek.getCoded());
        values.put(Columns.BLOCK_CALL, schedule.blockCall ? 1 : 0);
        values.put(Columns.BLOCK_DATA, schedule.blockData ? 1 : 0);
        values.put(Columns.BLOCK_SMS, schedule.blockSms ? 1 : 0);
        
        db.insert(TABLE_NAME, null, values);
        
        db.close();
    }
    
    public static void update(Context context, Schedule schedule)
    {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = Columns._ID + "=?";
        // The row is found by the schedule's int id, converted to text for the bound argument; if
        // no row has that id, the update changes nothing.
        String[] whereArgs = new String[] { Integer.toString(schedule.id) };
        
        ContentValues values = new ContentValues();
        // Every column except _ID and theme is overwritten with the schedule's current values.
        values.put(Columns.DESCRIPTION, schedule.description);
        values.put(Columns.ENABLED, schedule.enabled ? 1 : 0);
        values.put(Columns.START_HOUR, schedule.startHour);
        values.put(Columns.START_MIN, schedule.startMin);
        values.put(Columns.END_HOUR, schedule.endHour);
        values.put(Columns.END_MIN, schedule.endMin);
        values.put(Columns.DAYS_OF_WEEK, schedule.daysOfWeek.getCoded());
        values.put(Columns.BLOCK_CALL, schedule.blockCall ? 1 : 0);
        values.put(Columns.BLOCK_DATA, schedule.blockData ? 1 : 0);
        values.put(Columns.BLOCK_SMS, schedule.blockSms ? 1 : 0);
        
        db.update(TABLE_NAME, values, where, whereArgs);
        
        db.close();
    }
    
    public static int deleteTheme(Context c, String themeId) 
    {
        DatabaseHelper helper = new DatabaseHelper(c);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        String whereClause = Columns.THEME + "=?";
        String[] whereArgs = new String[] { themeId };
        
        // Returns how many schedules the theme had, or 0 when it had none; deleteThemeProfile
        // calls this when a theme is removed.
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        
        db.close();
        
        return count;
    }
    
}
