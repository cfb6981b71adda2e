/*
 * Checks the schedule editor and the Schedules store behind it. SetSchedule opens with a profile
 * id and, to edit, an existing Schedule in an extra. Its save, delete and enabled controls write
 * rows, which are read back with Schedules.getSchedulesCursor, and they arm or cancel the alarm
 * that fires ALARM_DISABLE_ACTION. The last test checks DaysOfWeek on its own, where bit 0 is
 * Monday and 0x7f sets every day.
 */
package com.pelmenix.parentcontrol.schedule;

import static com.pelmenix.parentcontrol.TestSupport.alarm;
import static com.pelmenix.parentcontrol.TestSupport.dialog;
import static com.pelmenix.parentcontrol.TestSupport.press;
import static com.pelmenix.parentcontrol.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelmenix.parentcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the editor for the given intent and runs it through setup.
     */
    private SetSchedule open(Intent intent) {
        return Robolectric.buildActivity(SetSchedule.class, intent).setup().get();
    }

    private Intent newSchedule() {
        return new Intent(app, SetSchedule.class).putExtra("profile_id", "0");
    }

    private void pickTime(SetSchedule editor, String key, int hour, int minute) {
        // Taps the time preference, sets the picker and confirms, so the chosen time reaches the
        // editor's listener.
        tap(editor, key);
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private Cursor rows() {
        // Returns all schedule rows of profile "0".
        return Schedules.getSchedulesCursor(app, "0");
    }

    @Test
    public void newScheduleIsSavedAndItsStartArmed() {
        SetSchedule editor = open(newSchedule());
        // A new schedule has no delete button.
        assertEquals(View.GONE, editor.findViewById(R.id.schedule_delete).getVisibility());
        ((EditText) editor.findViewById(R.id.label)).setText("School");
        pickTime(editor, "starttime", 9, 0);
        pickTime(editor, "endtime", 10, 30);
        tap(editor, "setRepeat");
        // Picking items 0 and 2 in the repeat list sets Monday and Wednesday, stored as mask 0x5
        // and summarised as "Mon, Wed".
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getListView().performItemClick(null, 2, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mon, Wed", editor.findPreference("setRepeat").getSummary().toString());
        ((CheckBox) editor.findViewById(R.id.block_call)).setChecked(true);
        // Saving a valid schedule closes the editor.
        editor.findViewById(R.id.schedule_save).performClick();
        assertTrue(editor.isFinishing());

        Cursor rows = rows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        // A Schedule can be rebuilt from a cursor row.
        Schedule saved = new Schedule(rows);
        rows.close();
        assertEquals("0", saved.themeId);
        assertEquals("School", saved.description);
        assertTrue(saved.enabled);
        assertEquals(9, saved.startHour);
        assertEquals(0, saved.startMin);
        assertEquals(10, saved.endHour);
        assertEquals(30, saved.endMin);
        assertEquals(0x5, saved.daysOfWeek.getCoded());
        assertTrue(saved.blockCall);
        assertFalse(saved.blockData || saved.blockSms);

        // The expected start is the first 9:00 strictly after now that falls on a Monday or
        // Wednesday. For example, on a Wednesday at 10:00 that day's 9:00 has passed and Thursday
        // to Sunday are skipped, giving the following Monday.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 9);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        while (next.getTimeInMillis() <= System.currentTimeMillis()
                || (next.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && next.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        ScheduledAlarm alarm = alarm(Schedules.ALARM_DISABLE_ACTION);
        // The schedule alarm wakes the device at that exact wall-clock time.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
    }

    @Test
    public void endBeforeStartIsRejected() {
        SetSchedule editor = open(newSchedule());
        pickTime(editor, "starttime", 10, 0);
        // An end one minute before the start is refused with a toast; the editor stays open and
        // nothing is stored.
        pickTime(editor, "endtime", 9, 59);
        editor.findViewById(R.id.schedule_save).performClick();
        assertEquals(app.getString(R.string.invalid_time_range), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        assertEquals(0, rows().getCount());
    }

    /** Stores an enabled schedule of the active profile and returns it as read back. */
    private Schedule stored() {
        Schedule schedule = new Schedule();
        schedule.themeId = "0";
        schedule.description = "Homework";
        schedule.enabled = true;
        schedule.startHour = 18;
        schedule.endHour = 20;
        schedule.daysOfWeek = new Schedule.DaysOfWeek(0x7f);
        schedule.blockData = true;
        Schedules.addSchedule(app, schedule);
        Cursor rows = rows();
        rows.moveToFirst();
        Schedule stored = new Schedule(rows);
        rows.close();
        return stored;
    }

    @Test
    public void existingScheduleOpensWithItsValuesAndCanBeDeleted() {
        // Passing the stored schedule in the extra opens it for editing. Fields are filled from
        // it, the every-day mask shows as the every_day summary, and the delete button is shown.
        SetSchedule editor = open(newSchedule().putExtra(Schedules.SCHEDULE_INTENT_EXTRA, stored()));
        assertEquals("Homework", ((EditText) editor.findViewById(R.id.label)).getText().toString());
        assertEquals(app.getString(R.string.every_day), editor.findPreference("setRepeat").getSummary().toString());
        assertTrue(((CheckBox) editor.findViewById(R.id.block_data)).isChecked());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.schedule_delete).getVisibility());

        editor.findViewById(R.id.schedule_delete).performClick();
        // Confirming delete removes the row and cancels its alarm.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, rows().getCount());
        assertNull(alarm(Schedules.ALARM_DISABLE_ACTION));
    }

    @Test
    public void savingAScheduleAsDisabledCancelsItsAlarm() {
        SetSchedule editor = open(newSchedule().putExtra(Schedules.SCHEDULE_INTENT_EXTRA, stored()));
        // The stored schedule already has its alarm armed.
        assertNotNull(alarm(Schedules.ALARM_DISABLE_ACTION));
        // Tapping the enabled preference switches the schedule off, and saving it then cancels the
        // alarm.
        tap(editor, "enabled");
        editor.findViewById(R.id.schedule_save).performClick();
        assertNull(alarm(Schedules.ALARM_DISABLE_ACTION));
    }

    @Test
    public void daysOfWeekCountToTheNextSetDay() {
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        Schedule.DaysOfWeek mondayAndWednesday = new Schedule.DaysOfWeek(0x5);
        // getNextAlarm counts days from the given day to the next set one. Wednesday is itself
        // set, giving 0; from Thursday the next set day is Monday, 4 days on.
        assertEquals(0, mondayAndWednesday.getNextAlarm(wednesday));
        wednesday.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(4, mondayAndWednesday.getNextAlarm(wednesday));
        // With no day set the result is negative, and the text form gives the never string.
        assertTrue(new Schedule.DaysOfWeek(0).getNextAlarm(wednesday) < 0);
        assertEquals(app.getString(R.string.never), new Schedule.DaysOfWeek(0).toString(app, true));
    }
}
