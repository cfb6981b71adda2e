/*
 * Holds the app's preference keys, broadcast action names and default limits, plus static helpers
 * around two kinds of preference storage. The common file keeps the password and the id of the
 * active theme. Each theme also has its own preference file, named PREFERENCE_FILE_PREFIX plus the
 * theme id, which getActiveThemePreference opens for the active theme. Other helpers build a
 * Google Drive client and format timestamps. deleteThemeProfile removes a theme by deleting its
 * preference file and calling deleteTheme on four helper classes.
 */
package com.pelmenix.parentcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelmenix.parentcontrol.schedule.Schedules;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils 
{
    
    /**
     * Per-theme preference files are named with this prefix followed by the theme id.
     */
    static final String PREFERENCE_FILE_PREFIX    = "com.pelmenix.parentcontrol_preferences";
    /**
     * Theme id used whenever no active theme has been stored yet.
     */
    static final String DEFAULT_THEME_ID        = "0";
    
    /**
     * Name of the preference file shared across themes; it holds PREF_ACTIVE_THEME and
     * PREF_PASSWORD.
     */
    static final String COMMON_PREFERENCE_FILE  = "common";
    static final String PREF_ACTIVE_THEME       = "pref_theme";
    static final String PREF_PASSWORD           = "pref_password";
    
    public static final String KEY_PARENT_CONTROL            = "key_parent_control";
    
    // ------------CHECK DATA USAGE-------------------------------------------------------
    public static final String DATA_PREVIOUS           = "data_previous";
    public static final String DATA_LIMIT_REACH_FLAG    = "data_limit_reach_flag";
    public static final String DATA_BOOT_FLAG    = "data_boot_flag";
    
    // ------------MONITORING PERFORMANCE-------------------------------------------------------
    public static final String KEY_DATA_UPDATE_FREQUENCY     = "key_data_update_frequency";
    
    public static final String KEY_ENABLE_BROWSER_MONITOR        = "key_enable_browser_monitor";
    public static final String KEY_ENABLE_SAFE_ZONE_ALERT    = "key_enable_safe_zone_alert";
    public static final String KEY_ENABLE_UPLOAD_LOG         = "key_enable_upload_log";
    
    public static final String ALARM_ENABLE_UPLOAD_LOG       = "com.pelmenix.parentcontrol.uploadlog";
    
    // ------------ LIMIT OPTIONS-------------------------------------------------------
    public static final String KEY_LIMIT_DATA_USAGE          = "key_limit_data_usage";            
    public static final String KEY_LIMIT_NUMBER_OF_CALLS     = "key_limit_number_of_calls";
    public static final String KEY_LIMIT_CALL_DURATION       = "key_limit_call_duration";
    public static final String KEY_LIMIT_NUMBER_OF_MESSAGES  = "key_limit_number_of_messages";
    
    //--------- The maximum data usage per month------------------------------------------------
    public static final String KEY_DATA_USAGE_ALLOWED        = "key_data_usage_allowed";
    
    //--------number of calls----------------------------------------------------
    public static final String KEY_NUMBER_OF_CALLS_PER_MONTH         = "key_number_of_call_per_month";
    
    //--------- number of messages allowed------------------------------------------------
    public static final String KEY_NUMBER_OF_MESSAGES_ALLOWED        = "key_messages_allowed";
    
    // change password
    public static final String KEY_CHANGE_PASSWORD          = "key_change_password";
    
    //the current data usage
    public static final String KEY_CURRENT_DATA_USAGE          = "key_current_data_usage";
    public static final String KEY_CURRENT_NUMBER_OF_CALLS     = "key_current_number_of_calls";
    public static final String KEY_CURRENT_MESSAGE_USAGE       = "key_current_message_usage";
    
    
    // Setting such as Call Duration, etc.
    public static final String KEY_CALL_DURATION             = "key_call_duration";
    
    // ---------GOOGLE SERVICE--------------------
    public static final String GOOGLE_ACCOUNT_NAME           = "google_account_name";
    
    public static final String ACTION_MONITOR_BROWSER        = "com.pelmenix.parentcontrol.action.MONITOR_BROWSER";
    
    public static final String ACTION_ALARM_RECORD_DATA    =  "com.pelmenix.parentcontrol.action.ALARM_RECORD_DATA";
    
    // Action alarm
    public static final String ACTION_LIMIT_NUMBER_OF_MESSAGES = "com.pelmenix.parentcontrol.LIMIT_NUMBER_OF_MESSAGES";
    public static final String ACTION_PROXIMITY_ALERT = "com.pelmenix.parentcontrol.PROXIMITY_ALERT";
    
    // Default values
    public final static int DEFAULT_DATA_UPDATE_FREQUENCY                 = 30000;
    public final static int DEFAULT_NUMBER_OF_MESSAGES = 10;
    public final static int DEFAULT_CALL_DURATION = 15;
    public final static int DEFAULT_DATA_USAGE = 100;
    public final static int DEFAULT_NUMBER_OF_CALLS = 10;
    
    /**
     * Returns true only for an exact, case-sensitive match with the stored password. With no
     * stored password, or a null argument, the result is false, so no input unlocks the app before
     * a password is set.
     */
    public static boolean verifyPassword(Context context, String pass)
    {
        SharedPreferences preferences = context.getSharedPreferences(COMMON_PREFERENCE_FILE, 0);
        String currentPass = preferences.getString(PREF_PASSWORD, null);
        
        if (currentPass != null && pass != null && currentPass.equals(pass))
            return true;
        
        return false;
    }
    
    public static void updatePassword(Context context, String pass)
    {
        SharedPreferences preferences = context.getSharedPreferences(COMMON_PREFERENCE_FILE, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PASSWORD, pass);
        // commit writes synchronously, so a verifyPassword call made right afterwards sees the new
        // value.
        editor.commit();
    }
    
    public static boolean isPasswordExisted(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(COMMON_PREFERENCE_FILE, 0);
        
        // Checks only that the key exists, not what it holds.
        return preferences.contains(PREF_PASSWORD);
    }
    
    public static String getActiveTheme(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(COMMON_PREFERENCE_FILE, 0);
        
        // Falls back to DEFAULT_THEME_ID, so callers get "0" before setActiveTheme has run.
        return preferences.getString(PREF_ACTIVE_THEME, DEFAULT_THEME_ID);
    }
    
    public static void setActiveTheme(Context context, String id)
    {
        SharedPreferences preferences = context.getSharedPreferences(COMMON_PREFERENCE_FILE, 0);
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_ACTIVE_THEME, id);
        // Later calls to getActiveTheme, getActiveThemePreference and getEnabledSchedules(Context)
        // pick up the new id.
        editor.commit();
    }
    
    /**
     * For theme "3" the file is "com.pelmenix.parentcontrol_preferences3". WhiteListPreferenceActivity
     * and deleteThemeProfile build the same name, so all three must change together.
     */
    public static SharedPreferences getActiveThemePreference(Context context)
    {
        String activeTheme = getActiveTheme(context);
        String name = Utils.PREFERENCE_FILE_PREFIX + activeTheme;
        
        SharedPreferences pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Log.e("ParentControl", "ActiveThemePreference: activeTheme: " + activeTheme);
        
        return pref;
    }
    
    public static boolean isWebsiteMonitorEnabled(Context context)
    {
        SharedPreferences pref = getActiveThemePreference(context);
        
        // Reads the browser-monitor switch from the active theme's own file, or false when it was
        // never set. WhiteListPreferenceActivity writes this key into the theme file it edits, and
        // its change broadcast carries the same value.
        return pref.getBoolean(Utils.KEY_ENABLE_BROWSER_MONITOR, false);
    }
    
    public static boolean isParentNumberOfActiveTheme(Context context, String number)
    {
        String activeTheme = Utils.getActiveTheme(context);
        
        // Passes the active theme id along, so the check is made against that theme rather than
        // any other.
        return ParentNumberHelper.isParentNumber(context, activeTheme, number);
    }
    
    public static Drive getDriveService(GoogleAccountCredential credential) 
    {
        // Each call builds a new Drive client that uses the Android-compatible HTTP transport and
        // Gson for JSON; the credential supplies the account that authorizes its requests.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
    }

   public static String getTimeStamp(long timeMillis)
   {
		// Get the given time
		Date dt = new Date(timeMillis);
		
		// Format the given time
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
		// A new formatter is made on each call because SimpleDateFormat keeps internal state and
		// cannot be shared across threads. It uses the default time zone, so with a UTC zone an
		// input of 0 gives "1970-01-01_00:00:00". The underscore keeps the result free of spaces.
		String time = sdf.format(dt);
		
		return time;
   }

   /**
    * The path is the app's data directory and the file name from getActiveThemePreference plus
    * ".xml". If the file is absent, delete() just returns false and the database rows are still
    * removed.
    */
   public static void deleteThemeProfile(Context context, String id) 
   {
        // Remove preference profile file
        String path = context.getApplicationInfo().dataDir + "/shared_prefs/" 
                      + PREFERENCE_FILE_PREFIX + id + ".xml";
        // The file is removed directly on disk rather than through the SharedPreferences API.
        File file = new File(path);
        
        file.delete();
        
        // Delete entries from database
        ParentNumberHelper.deleteTheme(context, id);
        // Each helper is handed the same theme id. None of these calls depends on whether the file
        // deletion above succeeded.
        BrowserWhiteListHelper.deleteTheme(context, id);
        Schedules.deleteTheme(context, id);
        UploadLogScheduleHelper.deleteTheme(context, id);
    }

   
}
