/*
 * Opens the call, data and message limit screens for a profile passed in the "profile_id" extra.
 * It checks that summaries show stored values or defaults with their units, and that edits land in
 * that profile's preference file. For the data limit, it follows the repeating record alarm as the
 * switch, allowed amount and frequency change, and the reach flag as allowed falls below usage.
 * For messages, it counts broadcasts. Profile "0" is the active one throughout, so profile "1"
 * shows what an inactive profile does.
 */
package com.pelmenix.parentcontrol;

import static com.pelmenix.parentcontrol.TestSupport.alarm;
import static com.pelmenix.parentcontrol.TestSupport.press;
import static com.pelmenix.parentcontrol.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LimitScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends PreferenceActivity> T open(Class<T> screen, String profile) {
        Intent intent = new Intent(app, screen).putExtra("profile_id", profile);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String summary(PreferenceActivity activity, String key) {
        return activity.findPreference(key).getSummary().toString();
    }

    /**
     * Reads the same per-profile file the screens write; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences prefs(String profile) {
        return app.getSharedPreferences(Utils.PREFERENCE_FILE_PREFIX + profile, 0);
    }

    @Test
    public void callLimitsShowStoredValuesAndDefaults() {
        CallLimitationActivity activity = open(CallLimitationActivity.class, "0");
        // Nothing is stored yet, so these are the defaults.
        assertEquals("10 calls", summary(activity, Utils.KEY_NUMBER_OF_CALLS_PER_MONTH));
        assertEquals("0 calls", summary(activity, Utils.KEY_CURRENT_NUMBER_OF_CALLS));
        assertEquals("15 minutes", summary(activity, Utils.KEY_CALL_DURATION));

        ((EditTextPreference) activity.findPreference(Utils.KEY_NUMBER_OF_CALLS_PER_MONTH)).setText("20");
        assertEquals("20 calls", summary(activity, Utils.KEY_NUMBER_OF_CALLS_PER_MONTH));
        // The stored value is the bare number as a string; the unit appears only in the summary.
        assertEquals("20", prefs("0").getString(Utils.KEY_NUMBER_OF_CALLS_PER_MONTH, null));
    }

    @Test
    public void dataLimitArmsAndCancelsTheRecordingAlarm() {
        DataLimitationActivity activity = open(DataLimitationActivity.class, "0");
        assertEquals("100 MB", summary(activity, Utils.KEY_DATA_USAGE_ALLOWED));
        assertEquals("0 MB", summary(activity, Utils.KEY_CURRENT_DATA_USAGE));
        assertEquals("Every 30 seconds", summary(activity, Utils.KEY_DATA_UPDATE_FREQUENCY));
        CheckBoxPreference limit = (CheckBoxPreference) activity.findPreference(Utils.KEY_LIMIT_DATA_USAGE);

        limit.setChecked(true);
        // Turning the limit on arms a repeating elapsed-time wakeup alarm; the default frequency
        // of 30 seconds becomes 30000 ms.
        ScheduledAlarm alarm = alarm(Utils.ACTION_ALARM_RECORD_DATA);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(30000, alarm.getIntervalMs());

        ((ListPreference) activity.findPreference(Utils.KEY_DATA_UPDATE_FREQUENCY)).setValue("300");
        // The value is in seconds: "300" reads as 5 minutes and re-arms the alarm at 300 × 1000 =
        // 300000 ms.
        assertEquals("Every 5 minutes", summary(activity, Utils.KEY_DATA_UPDATE_FREQUENCY));
        assertEquals(300000, alarm(Utils.ACTION_ALARM_RECORD_DATA).getIntervalMs());

        // Seeds the reach flag so the test can see that turning the limit off clears it.
        prefs("0").edit().putBoolean(Utils.DATA_LIMIT_REACH_FLAG, true).commit();
        limit.setChecked(false);
        assertNull(alarm(Utils.ACTION_ALARM_RECORD_DATA));
        assertFalse(prefs("0").getBoolean(Utils.DATA_LIMIT_REACH_FLAG, true));
        ((EditTextPreference) activity.findPreference(Utils.KEY_DATA_USAGE_ALLOWED)).setText("60");
        // With the limit off, changing the allowed amount or the frequency arms no alarm.
        assertNull(alarm(Utils.ACTION_ALARM_RECORD_DATA));
        ((ListPreference) activity.findPreference(Utils.KEY_DATA_UPDATE_FREQUENCY)).setValue("30");
        assertNull(alarm(Utils.ACTION_ALARM_RECORD_DATA));
    }

    @Test
    public void allowedDataBelowUsageSetsTheReachFlag() {
        prefs("0").edit().putInt(Utils.KEY_CURRENT_DATA_USAGE, 50).commit();
        DataLimitationActivity activity = open(DataLimitationActivity.class, "0");
        EditTextPreference allowed = (EditTextPreference) activity.findPreference(Utils.KEY_DATA_USAGE_ALLOWED);

        // Allowed 40 is below the stored usage 50, so the flag is set; at 50, usage no longer
        // exceeds allowed and the flag is cleared.
        allowed.setText("40");
        assertTrue(prefs("0").getBoolean(Utils.DATA_LIMIT_REACH_FLAG, false));
        assertEquals("40 MB", summary(activity, Utils.KEY_DATA_USAGE_ALLOWED));
        allowed.setText("50");
        assertFalse(prefs("0").getBoolean(Utils.DATA_LIMIT_REACH_FLAG, true));

        // Confirming an empty field in the dialog keeps the previous value of 50.
        tap(activity, allowed);
        allowed.getEditText().setText("");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("50 MB", summary(activity, Utils.KEY_DATA_USAGE_ALLOWED));
    }

    @Test
    public void dataLimitOfAnInactiveProfileArmsNothing() {
        DataLimitationActivity activity = open(DataLimitationActivity.class, "1");
        ((CheckBoxPreference) activity.findPreference(Utils.KEY_LIMIT_DATA_USAGE)).setChecked(true);
        // Profile "1" is not active, so enabling its limit leaves no alarm.
        assertNull(alarm(Utils.ACTION_ALARM_RECORD_DATA));
    }

    @Test
    public void messageLimitSwitchIsBroadcastForTheActiveProfileOnly() {
        MessageLimitationActivity activity = open(MessageLimitationActivity.class, "0");
        assertEquals("10 messages", summary(activity, Utils.KEY_NUMBER_OF_MESSAGES_ALLOWED));
        assertEquals("0 messages", summary(activity, Utils.KEY_CURRENT_MESSAGE_USAGE));
        ((CheckBoxPreference) activity.findPreference(Utils.KEY_LIMIT_NUMBER_OF_MESSAGES)).setChecked(true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast goes out, carrying the new switch state as a true extra.
        assertEquals(1, sent.size());
        assertEquals(Utils.ACTION_LIMIT_NUMBER_OF_MESSAGES, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra(Utils.KEY_LIMIT_NUMBER_OF_MESSAGES, false));

        MessageLimitationActivity other = open(MessageLimitationActivity.class, "1");
        ((CheckBoxPreference) other.findPreference(Utils.KEY_LIMIT_NUMBER_OF_MESSAGES)).setChecked(true);
        // The same switch on inactive profile "1" adds no broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
