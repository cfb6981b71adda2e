/*
 * Exercises the background service through the alarms and broadcasts it reacts to. Each scenario
 * is seeded in the profile "0" preferences, or in the schedule and parent-number stores, before
 * the service starts. start() creates the service and delivers one start command. Alarms are then
 * fired through the alarm shadow, and the main looper is idled so the resulting broadcasts run.
 * Effects are read back as stored data usage, limit flags, started block windows, armed alarms and
 * sent texts.
 */
package com.pelmenix.parentcontrol;

import static com.pelmenix.parentcontrol.TestSupport.alarm;
import static com.pelmenix.parentcontrol.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.telephony.SmsManager;

import com.pelmenix.parentcontrol.schedule.Schedule;
import com.pelmenix.parentcontrol.schedule.Schedules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ParentControlServiceTest {

    /**
     * Bytes in one megabyte, used to set the traffic counters in whole or half megabytes.
     */
    private static final int MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The profile "0" preference file, whose settings these tests seed and read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Utils.PREFERENCE_FILE_PREFIX + "0", 0);

    private ServiceController<ParentControlService> start() {
        // Runs create, then startCommand with flags 0 and start id 1; the alarms armed during
        // start are the ones fire() later triggers.
        return Robolectric.buildService(ParentControlService.class).create().startCommand(0, 1);
    }

    /** Lets the alarm armed for this action go off. */
    private void fire(String action) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // fireAlarm sends the alarm's pending intent, and idling runs the receivers it reaches.
        shadowOf(am).fireAlarm(alarm(action));
        idle();
    }

    /** Sets the mobile traffic counters and lets the recording alarm go off. */
    private int record(int txBytes, int rxBytes) {
        ShadowTrafficStats.setMobileTxBytes(txBytes);
        ShadowTrafficStats.setMobileRxBytes(rxBytes);
        fire(Utils.ACTION_ALARM_RECORD_DATA);
        // The -1 default tells an unset usage apart from zero.
        return prefs.getInt(Utils.KEY_CURRENT_DATA_USAGE, -1);
    }

    private Integer nextBlockWindow() {
        // Returns the block message extra of the next started activity, or null when none was
        // started; each call consumes one recorded start.
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        assertEquals(BlockWindowActivity.class.getName(), started.getComponent().getClassName());
        return started.getIntExtra("block_message", 0);
    }

    @Test
    public void dataRecordsAddWholeMegabytesAndBlockUsageOverTheLimit() {
        // Turns the limit on with one megabyte allowed.
        prefs.edit().putBoolean(Utils.KEY_LIMIT_DATA_USAGE, true).putString(Utils.KEY_DATA_USAGE_ALLOWED, "1").commit();
        start();
        // Recording is armed on a 30 second repeat only when the limit is on; the next test finds
        // no such alarm without it.
        assertEquals(30000, alarm(Utils.ACTION_ALARM_RECORD_DATA).getIntervalMs());

        // Usage is the whole-megabyte count of total traffic, so 1.5 MB reads as 1. At 3 MB the
        // limit of 1 is passed, the flag is set and one block window opens with message 111.
        assertEquals(0, record(0, 0));
        assertEquals(1, record(MB, MB / 2));
        assertFalse(prefs.getBoolean(Utils.DATA_LIMIT_REACH_FLAG, false));
        assertNull(nextBlockWindow());
        assertEquals(3, record(2 * MB, MB));
        assertTrue(prefs.getBoolean(Utils.DATA_LIMIT_REACH_FLAG, false));
        assertEquals(Integer.valueOf(111), nextBlockWindow());
        // Unchanged counters keep usage at 3 and open no further window, while a rise to 4 opens
        // one again. When the counters then fall to 2 MB, that 2 is added on top of 4, giving 6.
        assertEquals(3, record(2 * MB, MB));
        assertNull(nextBlockWindow());
        assertEquals(4, record(3 * MB, MB));
        assertEquals(Integer.valueOf(111), nextBlockWindow());
        // After a reboot the counters start again from 0.
        assertEquals(6, record(2 * MB, 0));
    }

    @Test
    public void dataRecordsWithoutTheLimitNeverBlock() {
        // Only an allowance is set, with no limit flag. Recording is driven by sending the
        // broadcast directly, because no alarm exists.
        prefs.edit().putString(Utils.KEY_DATA_USAGE_ALLOWED, "1").commit();
        start();
        assertNull(alarm(Utils.ACTION_ALARM_RECORD_DATA));
        for (int rx : new int[] { 0, 5 * MB }) {
            ShadowTrafficStats.setMobileTxBytes(0);
            ShadowTrafficStats.setMobileRxBytes(rx);
            app.sendBroadcast(new Intent(Utils.ACTION_ALARM_RECORD_DATA));
            idle();
        }
        // Usage is still tracked, with 5 MB read as 5, but nothing is flagged or blocked.
        assertEquals(5, prefs.getInt(Utils.KEY_CURRENT_DATA_USAGE, -1));
        assertFalse(prefs.getBoolean(Utils.DATA_LIMIT_REACH_FLAG, false));
        assertNull(nextBlockWindow());
    }

    /**
     * Stores an enabled schedule ending at hour 24 for the given profile, repeat-day mask and
     * block choices; fields left unset keep the Schedule defaults.
     */
    private void addSchedule(String profile, int days, boolean call, boolean data, boolean sms) {
        Schedule schedule = new Schedule();
        schedule.themeId = profile;
        schedule.enabled = true;
        schedule.endHour = 24;
        schedule.daysOfWeek = new Schedule.DaysOfWeek(days);
        schedule.blockCall = call;
        schedule.blockData = data;
        schedule.blockSms = sms;
        Schedules.addSchedule(app, schedule);
    }

    @Test
    public void runningScheduleBlocksAndArmsTheNextStart() {
        // Profile "0" blocks SMS every day, profile "1" blocks calls every day, and a second
        // profile "0" schedule blocks calls only tomorrow. The day bit is (DAY_OF_WEEK + 5) % 7,
        // which puts Monday (2) at bit 0 and Sunday (1) at bit 6, the same order as the 0x5
        // Monday-and-Wednesday mask in ScheduleTest.
        addSchedule("0", 0x7f, false, false, true);
        addSchedule("1", 0x7f, true, false, false);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        addSchedule("0", 1 << ((tomorrow.get(Calendar.DAY_OF_WEEK) + 5) % 7), true, false, false);
        start();
        fire(Schedules.ALARM_DISABLE_ACTION);
        // Firing the schedule alarm opens exactly one block window, with message 112, so neither
        // the other profile's schedule nor tomorrow's adds one; a later alarm is armed again.
        assertEquals(Integer.valueOf(112), nextBlockWindow());
        assertNull(nextBlockWindow());
        assertNotNull(alarm(Schedules.ALARM_DISABLE_ACTION));
    }

    @Test
    public void scheduleWithoutRepeatDaysBlocksWhenItsAlarmFires() {
        // A mask of zero means no repeat days, yet firing the alarm still opens a block window,
        // here with message 110.
        addSchedule("0", 0, true, false, false);
        start();
        fire(Schedules.ALARM_DISABLE_ACTION);
        assertEquals(Integer.valueOf(110), nextBlockWindow());
    }

    @Test
    public void leavingTheSafeZoneTextsTheParents() {
        // Adds two numbers for profile "0" and one for profile "1".
        ParentNumberHelper.addParentNumber(app, "0", "Dad", "555-0101");
        ParentNumberHelper.addParentNumber(app, "0", "Mum", "555-0102");
        ParentNumberHelper.addParentNumber(app, "1", "Zed", "555-0199");
        ServiceController<ParentControlService> service = start();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Intent leaving = new Intent(Utils.ACTION_PROXIMITY_ALERT).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

        // With SMS alerts off, leaving the zone sends nothing.
        app.sendBroadcast(leaving);
        idle();
        assertNull(sms.getLastSentTextMessageParams());

        prefs.edit().putBoolean(SafeZoneSettings.SMS_ALERT_ENABLED, true).commit();
        // With alerts on, entering the zone sends nothing; only the leaving broadcast after it
        // does.
        app.sendBroadcast(new Intent(Utils.ACTION_PROXIMITY_ALERT).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        idle();
        assertNull(sms.getLastSentTextMessageParams());

        app.sendBroadcast(leaving);
        idle();
        // The last text goes to the second profile "0" number and carries the leave-zone message.
        assertEquals("555-0102", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.leave_safe_zones_sms), sms.getLastSentTextMessageParams().getText());

        sms.clearLastSentTextMessageParams();
        // Once the service is destroyed it no longer reacts, so the same broadcast sends nothing.
        service.destroy();
        app.sendBroadcast(leaving);
        idle();
        assertNull(sms.getLastSentTextMessageParams());
    }
}
