package com.pelmenix.parentcontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.TrafficStats;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.pelmenix.parentcontrol.schedule.Schedule;
import com.pelmenix.parentcontrol.schedule.Schedules;

import java.util.Calendar;

/**
 * Runs while parent control is on. It receives the alarms armed by the settings screens and acts
 * on them for the active profile, opening BlockWindowActivity when something is blocked.
 */
public class ParentControlService extends Service {

    private static final long MB_IN_BYTES = 1024 * 1024;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Utils.ACTION_ALARM_RECORD_DATA.equals(action)) {
                recordDataUsage();
            } else if (Schedules.ALARM_DISABLE_ACTION.equals(action)) {
                checkSchedules();
            } else if (Utils.ACTION_PROXIMITY_ALERT.equals(action)
                    && !intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)) {
                alertLeavingSafeZone();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Utils.ACTION_ALARM_RECORD_DATA);
        filter.addAction(Schedules.ALARM_DISABLE_ACTION);
        filter.addAction(Utils.ACTION_PROXIMITY_ALERT);
        registerReceiver(mReceiver, filter);

        SharedPreferences prefs = Utils.getActiveThemePreference(this);
        if (prefs.getBoolean(Utils.KEY_LIMIT_DATA_USAGE, false)) {
            long seconds = Long.parseLong(prefs.getString(Utils.KEY_DATA_UPDATE_FREQUENCY,
                    Integer.toString(Utils.DEFAULT_DATA_UPDATE_FREQUENCY / 1000)));
            DataLimitationActivity.enableRecordDataAlarm(this, seconds * 1000);
        }
        Schedules.refreshAlarm(this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds the mobile traffic since the last record to the usage in whole MB; the rest under 1 MB
     * is carried to the next record. Usage added while over the limit opens the block window.
     */
    void recordDataUsage() {
        SharedPreferences prefs = Utils.getActiveThemePreference(this);
        long total = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
        long previous = prefs.getLong(Utils.DATA_PREVIOUS, 0);
        if (total < previous) {
            // The counters start again from 0 after a reboot.
            previous = 0;
        }
        long addedMb = (total - previous) / MB_IN_BYTES;
        int usage = prefs.getInt(Utils.KEY_CURRENT_DATA_USAGE, 0) + (int) addedMb;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Utils.DATA_PREVIOUS, previous + addedMb * MB_IN_BYTES);
        editor.putInt(Utils.KEY_CURRENT_DATA_USAGE, usage);

        int allowed = Integer.parseInt(prefs.getString(Utils.KEY_DATA_USAGE_ALLOWED,
                Integer.toString(Utils.DEFAULT_DATA_USAGE)));
        boolean reachNow = prefs.getBoolean(Utils.KEY_LIMIT_DATA_USAGE, false) && usage > allowed;
        if (reachNow) {
            editor.putBoolean(Utils.DATA_LIMIT_REACH_FLAG, true);
        }
        editor.commit();
        if (reachNow && addedMb > 0) {
            showBlockWindow(111);
        }
    }

    /**
     * Opens the block window for each schedule of the active profile that runs now, then arms the
     * next start. A schedule with no repeat day runs on the day its alarm fires.
     */
    void checkSchedules() {
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Cursor cursor = Schedules.getFilteredSchedulesCursor(this);
        while (cursor.moveToNext()) {
            Schedule schedule = new Schedule(cursor);
            boolean running = schedule.daysOfWeek.getNextAlarm(now) <= 0
                    && minutes >= schedule.startHour * 60 + schedule.startMin
                    && minutes < schedule.endHour * 60 + schedule.endMin;
            int type = schedule.blockCall ? 110 : schedule.blockData ? 111 : schedule.blockSms ? 112 : 0;
            if (running && type != 0) {
                showBlockWindow(type);
            }
        }
        cursor.close();
        Schedules.refreshAlarm(this);
    }

    /**
     * Texts every parent number of the active profile, when its SMS alert is on.
     */
    void alertLeavingSafeZone() {
        SharedPreferences prefs = Utils.getActiveThemePreference(this);
        if (!prefs.getBoolean(SafeZoneSettings.SMS_ALERT_ENABLED, false)) {
            return;
        }
        String text = getString(R.string.leave_safe_zones_sms);
        Cursor cursor = ParentNumberHelper.getAllParentNumbers(this);
        while (cursor.moveToNext()) {
            String number = cursor.getString(cursor.getColumnIndex(ParentNumberHelper.Columns.PHONE_NUMBER));
            SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
        }
        cursor.close();
    }

    private void showBlockWindow(int type) {
        Intent intent = new Intent(this, BlockWindowActivity.class);
        intent.putExtra("block_message", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
