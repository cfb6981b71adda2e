/*
 * Stores schedules in an SQLite table keyed by a theme (profile) column, and keeps one pending
 * AlarmManager broadcast set to the soonest start time among the enabled schedules of the active
 * theme. addSchedule, setSchedule, deleteSchedule and enableSchedule each write the row, close the
 * database and then call refreshAlarm when the schedule belongs to the active theme. refreshAlarm
 * cancels the current alarm, scans enabled rows from getFilteredSchedulesCursor, computes each
 * next start with calculateAlarm and arms the earliest. enableAlert and disableAlert build the
 * same intent and request code so that a cancel matches what was armed. The formatTime helpers
 * pick a 12- or 24-hour pattern from the device setting.
 */
package com.pelmenix.parentcontrol.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelmenix.parentcontrol.DatabaseHelper;
import com.pelmenix.parentcontrol.Utils;

import java.util.Calendar;
import java.util.Date;

public class Schedules {

    /**
     * Intent extra key for a Schedule parcelable; SetSchedule reads its schedule to edit from this
     * key.
     */
    public static final String SCHEDULE_INTENT_EXTRA = "intent.extra.schedule";
    /**
     * Action of the broadcast armed by enableAlert; disableAlert must build its intent with the
     * same action so AlarmManager.cancel finds the pending one.
     */
    public static final String ALARM_DISABLE_ACTION = "com.pelmenix.parentcontrol.ALARM_DISABLE";
    /**
     * Marks a schedule with no stored row: deleteSchedule ignores it and SetSchedule uses it to
     * choose between insert and update.
     */
    public static final int INVALID_SCHEDULE_ID = -1;

    private static final String M12 = "h:mm aa";
    static final String M24 = "kk:mm";

    /**
     * Returns the active theme's rows, highest id first; the caller owns the cursor and must close
     * it.
     */
    public static Cursor getSchedulesCursor(Context context) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        String selectWhere = "theme=?";
        String selectThemeName[] = {Utils.getActiveTheme(context)};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(Schedule.TABLE_NAME, 
        	Schedule.Columns.SCHEDULE_QUERY_COLUMNS, selectWhere, selectThemeName, null, null,
                " _id desc"); 
        return cursor;
    }

    /**
     * Same query as above, but for an explicitly given profile name instead of the active theme.
     */
    public static Cursor getSchedulesCursor(Context context, String profileName) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        String selectWhere = "theme=?";
        String selectThemeName[] = {profileName};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(Schedule.TABLE_NAME, 
        	Schedule.Columns.SCHEDULE_QUERY_COLUMNS, selectWhere, selectThemeName, null, null,
                " _id desc"); 
        return cursor;
    }

   /**
    * Only enabled rows of the active theme; enabled is stored as 1 or 0 by createContentValues, so
    * this is the set refreshAlarm schedules from.
    */
   public static Cursor getFilteredSchedulesCursor(Context context) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selectWhere = "theme=? AND enabled=1";
        String selectThemeName[] = {Utils.getActiveTheme(context)};
        Cursor cursor = db.query(Schedule.TABLE_NAME, 
        	Schedule.Columns.SCHEDULE_QUERY_COLUMNS, selectWhere, selectThemeName, null, null,
                " _id desc"); 
        return cursor;
   }
    
    static boolean get24HourMode(final Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Sets today's date to the given time with seconds and milliseconds zeroed, with no rollover
     * to tomorrow; for example, (21, 5) gives today 21:05:00.000 even if that time has passed.
     */
    static Calendar calculateTime(int hour, int minute) {
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static String formatTime(final Context context, int hour,
            int minute) {
        final Calendar calendar = calculateTime(hour, minute);
        return formatTime(context, calendar);
    }

    /**
     * A null calendar yields an empty string rather than an exception.
     */
    public static String formatTime(final Context context, Calendar c) {
        String format = get24HourMode(context) ? M24 : M12;
        return c == null ? "" : (String)DateFormat.format(format, c);
    }

    /**
     * The alarm is refreshed only for an enabled schedule of the active theme, because any other
     * new row cannot change the earliest armed start.
     */
    public static void addSchedule(Context context, Schedule schedule) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues contentValues = createContentValues(schedule);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(Schedule.TABLE_NAME, null, contentValues);
        db.close();
        if (schedule.themeId.equals(Utils.getActiveTheme(context)) && schedule.enabled) {
			Schedules.refreshAlarm(context);
        }
    }    

    /**
     * Rewrites all stored columns of the row whose _id equals schedule.id; if no row has that id,
     * the update changes nothing.
     */
    public static void setSchedule(Context context, Schedule schedule) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues contentValues = createContentValues(schedule);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String updateWhere = "_id=?";
        String updateID[] = {Integer.toString(schedule.id)};
        db.update(Schedule.TABLE_NAME, contentValues, updateWhere, updateID);
        db.close();
        // Saving a schedule as disabled also cancels or moves the pending alarm.
        if (schedule.themeId.equals(Utils.getActiveTheme(context))) {
			Schedules.refreshAlarm(context);
        }
    }

    /**
     * profileId is compared with equals, so it must not be null; the alarm is rescanned only when
     * the deleted row belonged to the active theme.
     */
    public static void deleteSchedule(Context context, int id, String profileId) {
        if (id == INVALID_SCHEDULE_ID) return;

    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selectWhere = "_id=?";
        String selectID[] = {Integer.toString(id)};
        db.delete(Schedule.TABLE_NAME, selectWhere, selectID);
        db.close();
		if (profileId.equals(Utils.getActiveTheme(context))) {
	        Schedules.refreshAlarm(context);
		}
    }

    /**
     * Deletes every schedule of the given profile and returns how many rows were removed.
     */
    public static int deleteTheme(Context context, String profileId) {
        SQLiteDatabase db = (new DatabaseHelper(context)).getWritableDatabase();
        String selectWhere = "theme=?";
        String selectID[] = {profileId};
        int count = db.delete(Schedule.TABLE_NAME, selectWhere, selectID);
        db.close();
        return count;
    }

    /**
     * Column names here must match Schedule.Columns and the query filters; booleans become 1 or 0
     * so the enabled=1 filter works, and days of week are stored as their coded int.
     */
    private static ContentValues createContentValues(Schedule schedule) {
        ContentValues contentValues = new ContentValues(11);
        contentValues.put("theme", schedule.themeId);
        contentValues.put("description", schedule.description);
        contentValues.put("enabled", schedule.enabled ? 1 : 0);
        contentValues.put("startHour", schedule.startHour);
        contentValues.put("startMin", schedule.startMin);
        contentValues.put("endHour", schedule.endHour);
        contentValues.put("endMin", schedule.endMin);
        contentValues.put("daysofweek", schedule.daysOfWeek.getCoded());
        contentValues.put("blockcall", schedule.blockCall ? 1 : 0);
        contentValues.put("blockdata", schedule.blockData ? 1 : 0);
        contentValues.put("blocksms", schedule.blockSms ? 1 : 0);
        return contentValues;
    }

    /**
     * Writes only the enabled column; the schedule object supplies just its id for the row match
     * and its themeId for the refresh check.
     */
    public static void enableSchedule(Context context, Schedule schedule, boolean enabled) {
    	DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("enabled", enabled ? 1 : 0);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String updateWhere = "_id=?";
        String updateID[] = {Integer.toString(schedule.id)};
        db.update(Schedule.TABLE_NAME, contentValues, updateWhere, updateID);
        db.close();
        if (schedule.themeId.equals(Utils.getActiveTheme(context))) {
			Schedules.refreshAlarm(context);
        }
    }

	/**
	 * Cancels first, so if no enabled schedule remains, no alarm is left armed. minAlarmTime 0
	 * stands for none found, and the first row (i == 0) seeds the minimum. For example, next
	 * starts of 07:00 tomorrow and 22:00 today arm 22:00 today.
	 */
	public static void refreshAlarm(Context context) {
		disableAlert(context);
		long minAlarmTime = 0;
		
		Cursor filteredCursor = getFilteredSchedulesCursor(context);
		
		int i = 0;
		while (filteredCursor.moveToNext()) {
			Schedule schedule = new Schedule(filteredCursor);

			if (i == 0) {
				minAlarmTime = calculateAlarm(schedule.startHour, schedule.startMin, schedule.daysOfWeek);
			} else {
				if (calculateAlarm(schedule.startHour, schedule.startMin, schedule.daysOfWeek) < minAlarmTime)
					minAlarmTime = calculateAlarm(schedule.startHour, schedule.startMin, schedule.daysOfWeek);
			}
			i++;
		}

		Log.d("Schedules", "final minAlarmTimeInMillis = " + minAlarmTime);
		filteredCursor.close();
		if (minAlarmTime != 0) {
			enableAlert(context, minAlarmTime);
		}
	}

	@SuppressWarnings("deprecation")
	private static void enableAlert(Context context, long atTimeInMillis) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(ALARM_DISABLE_ACTION);
    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	am.set(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
    	
		// Decomposes the armed time only for the debug log.
		Date date = new Date(atTimeInMillis);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Log.d("Schedules", "The next alarm will start at: " +
		   cal.get(Calendar.YEAR) + "/" +
		   (cal.get(Calendar.MONTH) + 1) + "/" +
		   cal.get(Calendar.DAY_OF_MONTH) + " " + 
		   cal.get(Calendar.HOUR_OF_DAY) + ":" +
		   cal.get(Calendar.MINUTE) + ":" +
		   cal.get(Calendar.SECOND)
		);
	}

    /**
     * Builds the same action and request code 0 as enableAlert so the resulting PendingIntent
     * matches the armed one for AlarmManager.cancel.
     */
    static void disableAlert(Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(ALARM_DISABLE_ACTION);
    	PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	am.cancel(sender);
    }

    /**
     * Returns epoch millis of the next start. For example, if it is now 14:30, then 14:30 is
     * treated as passed and moves to tomorrow, while 15:00 stays today.
     */
    static long calculateAlarm(int hour, int minute, Schedule.DaysOfWeek daysOfWeek) {
        // start with now
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // if alarm is behind current time, advance one day
        if ((hour < nowHour) || (hour == nowHour && minute <= nowMinute)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        // Takes the day offset from getNextAlarm on the already advanced date and adds it only
        // when it is positive.
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) c.add(Calendar.DAY_OF_WEEK, addDays);
        return c.getTimeInMillis();
    }
}
