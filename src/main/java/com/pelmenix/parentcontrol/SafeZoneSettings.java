/*
 * Preference screen for one profile's zone alert, backed by a preferences file named from the
 * profile_id extra. Turning the alert checkbox on without a stored latitude opens SafeZoneActivity
 * for the same profile; with a zone, it adds a proximity alert from the stored values, and turning
 * it off removes the alert. The static helpers add and remove that alert through a broadcast
 * PendingIntent with a fixed action, and SafeZoneActivity calls them as well.
 */
package com.pelmenix.parentcontrol;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SafeZoneSettings extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	public static final String SMS_ALERT_ENABLED 		= "sms_alert_enabled";
	public static final String PARENT_CONTROL_SETTINGS = "parent_control_settings";
  private static final String TAG = "ParentControlActivity";
	
	private String mThemeId;
	
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mThemeId = intent.getStringExtra("profile_id");
		
		// Set before the preferences are inflated, so the screen reads and writes this profile's
		// file, the same one SafeZoneActivity uses.
		getPreferenceManager().setSharedPreferencesName("com.pelmenix.parentcontrol_preferences" + mThemeId);

		addPreferencesFromResource(R.xml.safe_zone_menu);
		
		// Passes the profile on to nested screens, so the activities they launch open the same
		// file.
		setInvokedTheme(mThemeId);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = getPreferenceScreen().getSharedPreferences();
		boolean smsAlertEnabled = settings.getBoolean("key_enable_safe_zone_alert", false);
		// If the user resumes this activity while smsAlertEnabled == true but the user has not
		// selected a safe zone, change smsAlertEnabled to false. This can happen if the user clicks
		// the back button in safe zone menu select activity. 
		if (smsAlertEnabled && !isSafeZoneSet()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("key_enable_safe_zone_alert", false);
			editor.commit();
			// The stored value and the visible checkbox are both turned off so that they agree.
			CheckBoxPreference safeZonePref = (CheckBoxPreference) findPreference("key_enable_safe_zone_alert");
			safeZonePref.setChecked(false);
		}
		
		// Registered here and unregistered in onPause, so changes made while this screen is
		// hidden, such as those from SafeZoneActivity, do not reach onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("key_enable_safe_zone_alert")) {
			boolean enabled = sharedPreferences.getBoolean("key_enable_safe_zone_alert", false);
			if (enabled) {
				// Without a zone the picker opens instead, and its Set path adds the alert, so
				// nothing is added here.
				if (!isSafeZoneSet()) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), SafeZoneActivity.class);
					intent.putExtra("profile_id", mThemeId);
					startActivity(intent);
				}
				else
					enableSmsAlert(getApplicationContext(), sharedPreferences);
			}
			else
				removeSafeZoneAlert(getApplicationContext());
		}
	}
	
	@SuppressWarnings("deprecation")
	private boolean isSafeZoneSet() {
		Preference pref = getPreferenceScreen();
		SharedPreferences sharedPreferences = pref.getSharedPreferences();
		String latitude = sharedPreferences.getString("pref_safe_zone_latitude", null);
		if (latitude != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Adds an alert only when a latitude is stored; a missing longitude or radius keeps its -1
	 * start value and is passed on unchanged.
	 */
	public static void enableSmsAlert(Context context, SharedPreferences sharedPreferences) {
		double latitude, longitude = -1;
		int radius = -1;
		String latString = sharedPreferences.getString("pref_safe_zone_latitude", null);
		if (latString != null) {
			latitude = Double.parseDouble(latString);

			// has safe zone set
			String longString = sharedPreferences.getString("pref_safe_zone_longitude", null);
			if (longString != null)
				longitude = Double.parseDouble(longString);

			String radiusString = sharedPreferences.getString("pref_safe_zone_radius", null);
			if (radiusString != null)
				radius = Integer.parseInt(radiusString);
			
			addSafeZoneAlert(context, latitude, longitude, radius);
		}
	}
	
	/* add safe zone alert */
	public static void addSafeZoneAlert(Context context, double latitude, double longitude, float radius) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);	
		// The remove uses an identical PendingIntent: request code 0 and the fixed action are the
		// same for every profile. Adding an alert therefore replaces the previous one, even one
		// added for another profile.
		removeSafeZoneAlert(context);
		// add proximity alert
		long expiration = -1; // no expiration
		PendingIntent alarmPendingIntent = 
				PendingIntent.getBroadcast(context, 0, new Intent("com.pelmenix.parentcontrol.PROXIMITY_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);
		locationManager.addProximityAlert(latitude, longitude, radius, expiration, alarmPendingIntent);
	}
	
	/* remove safe zone alert */
	public static void removeSafeZoneAlert(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		PendingIntent alarmPendingIntent = 
				PendingIntent.getBroadcast(context, 0, new Intent("com.pelmenix.parentcontrol.PROXIMITY_ALERT"), PendingIntent.FLAG_CANCEL_CURRENT);
		// Failures here are logged, not thrown, so callers such as onDestroy and the checkbox
		// handler carry on.
		try {
			locationManager.removeProximityAlert(alarmPendingIntent);
		} catch (Exception ex) {
			Log.e("ParentControl", "exception while remove safe zone alert: " + ex.toString());
		}
	}

	
	@SuppressWarnings("deprecation")
	void setInvokedTheme(String themeId) {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		int numberOfChildPreferences = preferenceScreen.getPreferenceCount();
		// Only direct children that are PreferenceScreens get the extra; deeper levels keep their
		// intents unchanged.
		for(int j = 0; j < numberOfChildPreferences; j++) {
			Preference childPreference = preferenceScreen.getPreference(j);
			if ( childPreference instanceof PreferenceScreen ) {
				Intent intent = childPreference.getIntent();
				intent.putExtra("profile_id", themeId);
				childPreference.setIntent(intent);
			}
		}
	}
}
