/*
 * Preference screen for one profile's call limits, kept in a preferences file whose name is built
 * from the "profile_id" extra. It shows the monthly call allowance, the current call count and the
 * call duration as summaries. The change listener is registered in onResume and removed in
 * onPause, so any change made while paused is picked up by the updateSummary call at the next
 * resume.
 */
package com.pelmenix.parentcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class CallLimitationActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private String mThemeId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mThemeId = getIntent().getStringExtra("profile_id");
        // Each profile keeps its own preferences file
        getPreferenceManager().setSharedPreferencesName("com.pelmenix.parentcontrol_preferences" + mThemeId);
		addPreferencesFromResource(R.xml.activity_call_limitation);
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


	 private void updateSummary() {
        SharedPreferences rootPreferences = getPreferenceScreen().getSharedPreferences();
        // The allowance and the duration are stored as strings and the current count as an int, so
        // different getters are used; the Utils defaults show until a value is saved.
        String numberOfCalls = rootPreferences.getString("key_number_of_call_per_month", Integer.toString(Utils.DEFAULT_NUMBER_OF_CALLS));
        String currentNumberOfCalls = Integer.toString(rootPreferences.getInt("key_current_number_of_calls", 0));
        String callDuration = rootPreferences.getString("key_call_duration", Integer.toString(Utils.DEFAULT_CALL_DURATION));

        findPreference("key_number_of_call_per_month")
                .setSummary(String.format(getString(R.string.number_of_calls_summary),
                        numberOfCalls));
        // The current count reuses the allowance's format string, so both lines read the same way.
        findPreference("key_current_number_of_calls")
                .setSummary(String.format(getString(R.string.number_of_calls_summary),
                        currentNumberOfCalls));
        findPreference("key_call_duration")
                .setSummary(String.format(getString(R.string.call_duration_summary),
                        callDuration));
	 
	 }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
     updateSummary();
    }
}
