/*
 * Shared steps for the tests. They act on the latest dialog or on a preference activity's list,
 * then run the main looper so posted work and broadcasts complete. tap hands back the next
 * activity started, and alarm finds a scheduled alarm by its intent action.
 */
package com.pelmenix.parentcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/**
 * What a user does on screen: taps a preference, types into and answers the dialog shown last.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void idle() {
        // Runs every task queued on the main looper, where dialogs, clicks and broadcast receivers
        // do their work in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the preference with this key and returns the activity it started. */
    public static Intent tap(PreferenceActivity activity, String key) {
        return tap(activity, activity.findPreference(key));
    }

    /**
     * Finds the preference by identity among the list adapter's items and clicks its row by
     * position, passing no view. A preference not in the list is never clicked, and the result is
     * then null unless an earlier start is still queued.
     */
    public static Intent tap(PreferenceActivity activity, Preference preference) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    public static AlertDialog dialog() {
        // The most recent dialog shown, cast to AlertDialog; the helpers below all read from it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    public static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Fields are looked up by id inside the latest dialog, so that dialog must be the one showing
     * the form.
     */
    public static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    public static void press(int button) {
        // Clicks the button and idles, so the dialog's listener and anything it posts have run
        // before the caller checks.
        dialog().getButton(button).performClick();
        idle();
    }

    /** The alarm armed for a broadcast of this action, or null. */
    public static ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Matches each alarm's pending intent by the action of the intent it was made from, and
        // returns the first match or null.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
