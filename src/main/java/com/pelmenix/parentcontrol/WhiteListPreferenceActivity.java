/*
 * Shows the browser white-list settings for one theme, whose id arrives in the profile_id extra.
 * Preferences are bound to that theme's own file, so the same screen edits a different file for
 * each theme. While the activity is in the foreground it listens for changes, and broadcasts
 * ACTION_MONITOR_BROWSER with the new enabled flag whenever the browser-monitor switch flips.
 * Child screens are handed the theme id so they edit the same theme.
 */
package com.pelmenix.parentcontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class WhiteListPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

    private String mThemeId;
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        mThemeId = intent.getStringExtra("profile_id");
        
        PreferenceManager manager = getPreferenceManager();
        String name = Utils.PREFERENCE_FILE_PREFIX + mThemeId;
        // Must run before addPreferencesFromResource, so the inflated preferences load from and
        // save to the theme's file instead of the default one.
        manager.setSharedPreferencesName(name);
        
        addPreferencesFromResource(R.xml.activity_white_list);
        
        // Runs after inflation, because the child screens exist only then.
        setInvokedTheme(mThemeId);
        
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() 
    {
        super.onResume();
        // Registered in onResume and removed in onPause, so changes are broadcast only while the
        // screen is visible and the listener is never registered twice.
        getPreferenceScreen().getSharedPreferences().
            registerOnSharedPreferenceChangeListener(this);
    }

    
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() 
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().
            unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) 
    {
        if (key.equals(Utils.KEY_ENABLE_BROWSER_MONITOR))
        {
            // Reads the value just saved, defaulting to false, and sends it as the enabled extra.
            boolean enabled = preferences.getBoolean(Utils.KEY_ENABLE_BROWSER_MONITOR, false);
            
            Intent intent = new Intent(Utils.ACTION_MONITOR_BROWSER);
            intent.putExtra("enabled", enabled);
            
            this.sendBroadcast(intent);
        }
        
    }

    
    // Passes the profile id on to every child preference screen
    @SuppressWarnings("deprecation")
    void setInvokedTheme(String profileId)
    {
        PreferenceScreen rootPrefScreen = getPreferenceScreen();
        int numberOfChildPreferences = rootPrefScreen.getPreferenceCount();
        for (int i = 0; i < numberOfChildPreferences; i++)
        {
            Preference childPref = rootPrefScreen.getPreference(i);
            if (childPref instanceof PreferenceScreen)
            {
                // The intent comes from the preference XML; adding profile_id lets the launched
                // child screen open the same theme's file.
                Intent intent = childPref.getIntent();
                intent.putExtra("profile_id", profileId);
                childPref.setIntent(intent);
            }
        }
        
    }
}
