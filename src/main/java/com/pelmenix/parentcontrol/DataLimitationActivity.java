/*
 * Preference screen for one profile's mobile-data limit, using the per-profile preferences file
 * like the other limitation screens. When a setting changes for the profile that Utils reports as
 * active, it keeps a repeating alarm that broadcasts ALARM_RECORD_DATA in step with the on/off
 * switch and the update frequency. It also sets "data_limit_reach_flag" by comparing the stored
 * usage with the allowance. Summaries are refreshed after every change, and the listener is
 * registered only between onResume and onPause.
 */
package com.pelmenix.parentcontrol;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.math.BigDecimal;

public class DataLimitationActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private static final String TAG = "DataLimitation";
    /**
     * Bytes in one megabyte, 1024 × 1024 = 1,048,576.
     */
    private static final long MbInBytes = 1024*1024;
	private String mThemeId;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mThemeId = getIntent().getStringExtra("profile_id");
        getPreferenceManager().setSharedPreferencesName("com.pelmenix.parentcontrol_preferences" + mThemeId);
		addPreferencesFromResource(R.xml.activity_data_limitation);
        // Only a whole number that fits in an int is stored, so parsing the allowance cannot fail.
        findPreference("key_data_usage_allowed").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Example: "500" is accepted, while "", "5.5", "-1" and the ten-digit "1234567890"
                // are all rejected and not stored.
                return ((String) newValue).matches("\\d{1,9}");
            }
        });
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
        updateSummary();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Alarms and flags are only touched for the active profile
        if(mThemeId.equals(Utils.getActiveTheme(getApplicationContext()))) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The frequency is stored as a string of seconds, so "30" becomes 30000 ms; the cast
            // to long comes before the multiplication, so the product is computed in long.
            long dataUpdateFrequency = (long)Integer.parseInt(sharedPreferences.getString("key_data_update_frequency", "30"))*1000;
            if(key.equals("key_limit_data_usage")) {
                boolean enabled = sharedPreferences.getBoolean("key_limit_data_usage", false);
                if(enabled) {
                    enableRecordDataAlarm(this, dataUpdateFrequency);
                } else {
                    disableRecordDataAlarm(this);
                    // Turning the limit off also clears the reached flag.
                    editor.putBoolean("data_limit_reach_flag", false);
                    editor.commit();
                }
            } else if(key.equals("key_data_usage_allowed")) {
                int dataLimit = Integer.parseInt(sharedPreferences.getString("key_data_usage_allowed", "0"));
                int dataCurrent = sharedPreferences.getInt("key_current_data_usage", 0);
                // Example: a usage of 120 with an allowance of 100 sets the flag, while a usage of
                // exactly 100 leaves it false.
                if(dataCurrent > dataLimit) {
                    editor.putBoolean("data_limit_reach_flag", true);
                    editor.commit();
                } else {
                    editor.putBoolean("data_limit_reach_flag", false);
                    editor.commit();
                }
                // Cancelling and then enabling restarts the repeating schedule from now at the
                // current frequency, while the limit is on.
                disableRecordDataAlarm(this);
                if(sharedPreferences.getBoolean("key_limit_data_usage", false)) {
                    enableRecordDataAlarm(this, dataUpdateFrequency);
                }
            } else if(key.equals("key_data_update_frequency")) {
                // A new frequency takes effect only by cancelling and scheduling the alarm again;
                // while limiting is off, the alarm stays cancelled.
                disableRecordDataAlarm(this);
                if(sharedPreferences.getBoolean("key_limit_data_usage", false)) {
                    enableRecordDataAlarm(this, dataUpdateFrequency);
                }
            }
        }
    updateSummary();
    }

	 void updateSummary() {
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        String dataUsageAllowed = prefs.getString("key_data_usage_allowed",
                Integer.toString(Utils.DEFAULT_DATA_USAGE));
        String currentDataUsage = Integer.toString(prefs.getInt("key_current_data_usage", 0));
	        ListPreference dataUpdateFreqPref = (ListPreference) findPreference("key_data_update_frequency");
	        // getEntry returns the display label of the selected list item, so the summary shows
	        // that label and not the raw stored value.
	        String dataUpdateFrequency = dataUpdateFreqPref.getEntry().toString();
	
	        findPreference("key_data_usage_allowed")
	                .setSummary(String.format(getString(R.string.data_usage_summary),  dataUsageAllowed));
		      
	        findPreference("key_current_data_usage")
	                .setSummary(String.format(getString(R.string.data_usage_summary), currentDataUsage));
		      
        findPreference("key_data_update_frequency")
                .setSummary(String.format(getString(R.string.data_update_frequency_summary), dataUpdateFrequency));
	 
	 }


    /**
     * Fires the broadcast at once (the first time is now on the elapsed-realtime clock) and then
     * every millis ms, waking the device. FLAG_CANCEL_CURRENT replaces any earlier pending intent
     * with request code 0 for this action.
     */
    public static void enableRecordDataAlarm(Context context, long millis) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        	Intent dataRecordIntent = new Intent("com.pelmenix.parentcontrol.action.ALARM_RECORD_DATA");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
        		dataRecordIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long firstTime = SystemClock.elapsedRealtime();
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, millis,
                sender);
        Log.d(TAG, "Change refresh rate to " + millis + " millis");
    }
    
    
    private static void disableRecordDataAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels by passing a PendingIntent built from the same action and request code 0 that
        // enableRecordDataAlarm uses.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent("com.pelmenix.parentcontrol.action.ALARM_RECORD_DATA"),
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(sender);
    }
    
    private static String parseBytesToMB(long value, int scale) {
        BigDecimal dividend = new BigDecimal(value);
        BigDecimal divisor = new BigDecimal(MbInBytes);
        // Example: 1,572,864 bytes with scale 2 gives "1.50"; exact ties round toward the even
        // digit.
        return dividend.divide(divisor, scale, BigDecimal.ROUND_HALF_EVEN).toString();
    }
}
