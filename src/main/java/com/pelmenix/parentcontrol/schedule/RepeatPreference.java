/*
 * Edits a schedule's repeat days as a multi-choice dialog of weekday names, Monday first, so a
 * list index equals a DaysOfWeek bit. Ticks go into a working copy. That copy replaces the stored
 * days, updates the summary and reaches the change listener only when the dialog closes with OK.
 */
package com.pelmenix.parentcontrol.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Lets the user tick the weekdays a schedule repeats on; the summary names the days.
 */
public class RepeatPreference extends ListPreference {

    private final Schedule.DaysOfWeek mDaysOfWeek = new Schedule.DaysOfWeek(0);
    // The days ticked in the open dialog; they replace mDaysOfWeek only on OK.
    private final Schedule.DaysOfWeek mNewDaysOfWeek = new Schedule.DaysOfWeek(0);

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] weekdays = Schedule.DaysOfWeek.getDayNames(false);
        setEntries(weekdays);
        setEntryValues(weekdays);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Restarts the working copy from the stored days, so ticks left by a dialog closed without
        // OK do not carry into the next one.
        mNewDaysOfWeek.set(mDaysOfWeek);
        builder.setMultiChoiceItems(getEntries(), mDaysOfWeek.getBooleanArray(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        mNewDaysOfWeek.set(which, isChecked);
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            setDaysOfWeek(mNewDaysOfWeek);
            callChangeListener(mDaysOfWeek);
        }
    }

    public void setDaysOfWeek(Schedule.DaysOfWeek dow) {
        mDaysOfWeek.set(dow);
        mNewDaysOfWeek.set(dow);
        setSummary(dow.toString(getContext(), true));
    }

    public Schedule.DaysOfWeek getDaysOfWeek() {
        // Returns a new object built from the bits, so a caller that changes it leaves this
        // preference as it is.
        return new Schedule.DaysOfWeek(mDaysOfWeek.getCoded());
    }
}
