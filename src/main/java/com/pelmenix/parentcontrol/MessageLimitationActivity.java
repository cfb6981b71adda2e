/*
 * Preference screen for one profile's SMS limit, stored in the per-profile preferences file named
 * from the "profile_id" extra. When the limit switch changes for the profile that Utils reports as
 * active, it broadcasts LIMIT_NUMBER_OF_MESSAGES with the new on/off state. For other profiles the
 * change is only saved. The summaries of the allowance and the current message count are refreshed
 * on resume and after each change while the listener is registered.
 */
package com.pelmenix.parentcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MessageLimitationActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
    private Context mContext;
    private String mThemeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mThemeId = getIntent().getStringExtra("profile_id");
        getPreferenceManager().setSharedPreferencesName("com.pelmenix.parentcontrol_preferences" + mThemeId);
        addPreferencesFromResource(R.xml.activity_message_limitation);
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
        // A change to a profile that is not active only updates its preferences file, and no
        // broadcast is sent.
        if(mThemeId.equals(Utils.getActiveTheme(mContext))) {
            if(key.equals("key_limit_number_of_messages")) {
                boolean enabled = sharedPreferences.getBoolean("key_limit_number_of_messages", false);
                Intent replaceSMSIntent = new Intent("com.pelmenix.parentcontrol.LIMIT_NUMBER_OF_MESSAGES");
                // The new state goes out as a boolean extra under the same key as the preference.
                replaceSMSIntent.putExtra("key_limit_number_of_messages", enabled);
                sendBroadcast(replaceSMSIntent);
            }
        }
        updateSummary();
    }
    

   //Needed for updating preferences summary
    void updateSummary() {
    	 SharedPreferences rootPreferences = getPreferenceScreen().getSharedPreferences();
         // The allowance is a string with a Utils default, while the current count is an int that
         // defaults to 0; both fill the same format string.
         String numberOfMessages = rootPreferences.getString("key_messages_allowed", Integer.toString(Utils.DEFAULT_NUMBER_OF_MESSAGES));
         String currentNumberOfMessages = Integer.toString(
                 rootPreferences.getInt("key_current_message_usage", 0));

         findPreference("key_messages_allowed")
                 .setSummary(String.format(getString(R.string.number_of_messages_summary),
                         numberOfMessages));
         findPreference("key_current_message_usage")
                 .setSummary(String.format(getString(R.string.number_of_messages_summary),
                         currentNumberOfMessages));
    }

}
