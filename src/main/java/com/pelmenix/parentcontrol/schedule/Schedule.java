/*
 * Holds one schedule row and moves it three ways: read from a cursor by fixed column indexes,
 * written to and read from a Parcel in one fixed field order, or made blank for a new entry.
 * Booleans travel as 1 or 0 ints, and the repeat days travel as the single coded int of
 * DaysOfWeek. DaysOfWeek packs seven weekdays into bits, turns them into a check array and names,
 * and counts the days to the next set day.
 */
package com.pelmenix.parentcontrol.schedule;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.pelmenix.parentcontrol.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One row of the schedule table: when a profile's features are blocked, and which ones.
 */
public final class Schedule implements Parcelable {

    public static final String TABLE_NAME = "schedules";

    public static class Columns implements BaseColumns {
        /**
         * Order must match the COLUMN_*_INDEX constants below.
         */
        public static final String[] SCHEDULE_QUERY_COLUMNS = {
                _ID, "theme", "description", "enabled", "startHour", "startMin",
                "endHour", "endMin", "daysofweek", "blockcall", "blockdata", "blocksms" };

        static final int COLUMN_ID_INDEX = 0;
        static final int COLUMN_THEME_INDEX = 1;
        static final int COLUMN_DESCRIPTION_INDEX = 2;
        static final int COLUMN_ENABLED_INDEX = 3;
        static final int COLUMN_START_HOUR_INDEX = 4;
        static final int COLUMN_START_MIN_INDEX = 5;
        static final int COLUMN_END_HOUR_INDEX = 6;
        static final int COLUMN_END_MIN_INDEX = 7;
        static final int COLUMN_DAYS_OF_WEEK_INDEX = 8;
        static final int COLUMN_BLOCK_CALL_INDEX = 9;
        static final int COLUMN_BLOCK_DATA_INDEX = 10;
        static final int COLUMN_BLOCK_SMS_INDEX = 11;
    }

    public int id;
    public String themeId;
    public String description;
    public boolean enabled;
    public int startHour;
    public int startMin;
    public int endHour;
    public int endMin;
    public DaysOfWeek daysOfWeek;
    public boolean blockCall;
    public boolean blockData;
    public boolean blockSms;

    /**
     * A schedule not stored yet: id is Schedules.INVALID_SCHEDULE_ID and no day is set.
     */
    public Schedule() {
        // Other fields keep Java defaults: themeId null, all times 0 and every block flag false.
        id = Schedules.INVALID_SCHEDULE_ID;
        description = "";
        daysOfWeek = new DaysOfWeek(0);
    }

    /**
     * Reads the cursor's current row, queried with Columns.SCHEDULE_QUERY_COLUMNS.
     */
    public Schedule(Cursor c) {
        id = c.getInt(Columns.COLUMN_ID_INDEX);
        themeId = c.getString(Columns.COLUMN_THEME_INDEX);
        description = c.getString(Columns.COLUMN_DESCRIPTION_INDEX);
        // Only the stored value 1 reads as true; 0 or any other number reads as false.
        enabled = c.getInt(Columns.COLUMN_ENABLED_INDEX) == 1;
        startHour = c.getInt(Columns.COLUMN_START_HOUR_INDEX);
        startMin = c.getInt(Columns.COLUMN_START_MIN_INDEX);
        endHour = c.getInt(Columns.COLUMN_END_HOUR_INDEX);
        endMin = c.getInt(Columns.COLUMN_END_MIN_INDEX);
        daysOfWeek = new DaysOfWeek(c.getInt(Columns.COLUMN_DAYS_OF_WEEK_INDEX));
        blockCall = c.getInt(Columns.COLUMN_BLOCK_CALL_INDEX) == 1;
        blockData = c.getInt(Columns.COLUMN_BLOCK_DATA_INDEX) == 1;
        blockSms = c.getInt(Columns.COLUMN_BLOCK_SMS_INDEX) == 1;
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field in one place
     * without the other shifts every later value.
     */
    private Schedule(Parcel p) {
        id = p.readInt();
        themeId = p.readString();
        description = p.readString();
        enabled = p.readInt() == 1;
        startHour = p.readInt();
        startMin = p.readInt();
        endHour = p.readInt();
        endMin = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        blockCall = p.readInt() == 1;
        blockData = p.readInt() == 1;
        blockSms = p.readInt() == 1;
    }

    /**
     * Rebuilds a Schedule from a Parcel through the private constructor; newArray only sizes an
     * empty array.
     */
    public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
        public Schedule createFromParcel(Parcel p) {
            return new Schedule(p);
        }

        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeString(themeId);
        p.writeString(description);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(startHour);
        p.writeInt(startMin);
        p.writeInt(endHour);
        p.writeInt(endMin);
        p.writeInt(daysOfWeek.getCoded());
        p.writeInt(blockCall ? 1 : 0);
        p.writeInt(blockData ? 1 : 0);
        p.writeInt(blockSms ? 1 : 0);
    }

    /**
     * The repeat days, one bit a weekday: bit 0 is Monday, bit 6 is Sunday.
     */
    public static final class DaysOfWeek {

        /**
         * Maps each bit index to its Calendar day constant, Monday first, so names can be picked
         * from DateFormatSymbols arrays, which are indexed by those constants.
         */
        private static final int[] CALENDAR_DAYS = {
                Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

        private int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public int getCoded() {
            return mDays;
        }

        /**
         * Day is a bit index from 0 to 6; for the coded value 0x41, days 0 and 6, Monday and
         * Sunday, are set.
         */
        public boolean isSet(int day) {
            return (mDays & (1 << day)) != 0;
        }

        public void set(int day, boolean set) {
            if (set) {
                mDays |= (1 << day);
            } else {
                mDays &= ~(1 << day);
            }
        }

        public void set(DaysOfWeek dow) {
            mDays = dow.mDays;
        }

        /**
         * Index i of the array is bit i, in the same order as getDayNames, which lets the repeat
         * dialog pre-tick its rows.
         */
        public boolean[] getBooleanArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; i++) {
                ret[i] = isSet(i);
            }
            return ret;
        }

        /**
         * Weekday names from Monday on, in the order of the bits.
         */
        static String[] getDayNames(boolean shortNames) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            String[] names = shortNames ? dfs.getShortWeekdays() : dfs.getWeekdays();
            String[] days = new String[7];
            for (int i = 0; i < 7; i++) {
                days[i] = names[CALENDAR_DAYS[i]];
            }
            return days;
        }

        /**
         * Days from c's day to the next set day: 0 when c's day is set, -1 when no day is.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; adding 5 modulo 7
            // moves Monday (2) to 0 and Sunday (1) to 6, the bit order. Wednesday, 4, gives 2.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int dayCount = 0;
            // Walks forward, wrapping past Sunday to Monday, until it reaches a set day: on a
            // Friday (4) with only Monday set it checks 4, 5, 6 and 0, and returns 3.
            while (!isSet((today + dayCount) % 7)) {
                dayCount++;
            }
            return dayCount;
        }

        public String toString(Context context, boolean showNever) {
            if (mDays == 0) {
                return showNever ? context.getText(R.string.never).toString() : "";
            }
            // 0x7f has all seven bits set.
            if (mDays == 0x7f) {
                return context.getText(R.string.every_day).toString();
            }
            // Otherwise joins the short names of the set days, Monday first, with the day_concat
            // text; 0x41 gives Monday's short name, then Sunday's.
            String[] dayNames = getDayNames(true);
            String concat = context.getText(R.string.day_concat).toString();
            StringBuilder ret = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if (isSet(i)) {
                    if (ret.length() > 0) {
                        ret.append(concat);
                    }
                    ret.append(dayNames[i]);
                }
            }
            return ret.toString();
        }
    }
}
