/*
 * Editor screen for one schedule, built as a preference list with a description header and a
 * footer holding three block checkboxes. onCreate takes a Schedule from the intent extra, or
 * starts a new one tied to the "profile_id" extra, and updatePrefs copies it into the widgets and
 * the start and end hour/minute fields. Clicking a time preference opens a TimePickerDialog, and
 * onTimeSet writes the picked time into the fields named by timePickerInput, then refreshes the
 * summaries. Save rejects an end before the start, builds a Schedule from the UI and passes it to
 * Schedules.addSchedule or setSchedule; Delete asks for confirmation, then calls
 * Schedules.deleteSchedule.
 */
package com.pelmenix.parentcontrol.schedule;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelmenix.parentcontrol.R;

/**
 * Acts as its own listener for preference changes, time picker results and picker cancellation.
 */
public class SetSchedule extends PreferenceActivity 
			implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener ,
				DialogInterface.OnCancelListener {

	private CheckBoxPreference mEnabledPref;
	private EditText mDescription;
	private Preference mStartTimePref, mEndTimePref;
	private RepeatPreference mRepeatPref;
	private CheckBox mBlockCall;
	private CheckBox mBlockData;
	private CheckBox mBlockSms;
	private Context mContext;
	/**
	 * The schedule the form was loaded from; edits live in the widgets and fields below until
	 * saveSchedule builds a new Schedule.
	 */
	private Schedule mOriginalSchedule;
	
	private String mThemeId;
    /**
     * Row id of the edited schedule, or INVALID_SCHEDULE_ID for a new one; this decides insert
     * versus update and whether Delete is shown.
     */
    private int mId;
	private int mStartHour;
	private int mStartMinute;
	private int mEndHour;
	private int mEndMinute;
	
	private TimePickerDialog mTimePickerDialog;
	/**
	 * Key of the time preference last clicked, "starttime" or "endtime"; showTimePicker and
	 * onTimeSet treat any value other than "starttime" as the end time.
	 */
	private	static String timePickerInput;

	// Preference changes are handled through a posted message so that the
	// preference click itself is processed first.
	private static final Handler sHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// The application context is what addSchedule and deleteSchedule receive, so those calls
		// do not hold the activity.
		mContext = getApplicationContext();

		setContentView(R.layout.set_schedule);

		// The header and footer are added before addPreferencesFromResource binds the preference
		// adapter to the list, which older ListView versions require for header and footer views.
		View descriptionView = getLayoutInflater().inflate(R.layout.schedule_description, null);
	    ListView listView = (ListView)findViewById(android.R.id.list);
		listView.addHeaderView(descriptionView);

		View blockFeatureView = getLayoutInflater().inflate(R.layout.schedule_block_feature, null);
	    listView.addFooterView(blockFeatureView);

		addPreferencesFromResource(R.xml.schedule_prefs);

		mDescription = (EditText)descriptionView.findViewById(R.id.label);
		mEnabledPref = (CheckBoxPreference) findPreference("enabled");
		mEnabledPref.setOnPreferenceChangeListener(this);

		mStartTimePref = findPreference("starttime");
		mEndTimePref = findPreference("endtime");

		mRepeatPref = (RepeatPreference) findPreference("setRepeat");
		mRepeatPref.setOnPreferenceChangeListener(this);

		mBlockCall = (CheckBox) findViewById(R.id.block_call);
		mBlockData = (CheckBox) findViewById(R.id.block_data);
		mBlockSms = (CheckBox) findViewById(R.id.block_sms);

		Intent i = getIntent();
		Schedule schedule = (Schedule) i.getParcelableExtra(Schedules.SCHEDULE_INTENT_EXTRA);
		// Without an extra, a new Schedule's defaults fill the form, and the owning profile comes
		// from the "profile_id" string extra.
		if (schedule == null) {
			schedule = new Schedule();
			mThemeId = getIntent().getStringExtra("profile_id");
		}
		else {
			mThemeId = schedule.themeId;
		}
		mOriginalSchedule = schedule;
		updatePrefs(mOriginalSchedule);
		
        getListView().setItemsCanFocus(true);

        Button save = (Button) findViewById(R.id.schedule_save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Only end against start is checked. For example, start 22:00 with end 06:00 is
        		// rejected, because hour 6 is less than 22.
        		if (checkTimeRangeValid(mEndHour, mEndMinute) == false) {
            		String toastText = getResources().getString(R.string.invalid_time_range);
                    Toast toast = Toast.makeText(SetSchedule.this, toastText, Toast.LENGTH_LONG);
                    ToastMaster.setToast(toast);
                    toast.show();
            		return;  					
        		}
            	saveSchedule(null);
                finish();
            }
        });

        Button revert = (Button) findViewById(R.id.schedule_revert);
        revert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        Button delete = (Button) findViewById(R.id.schedule_delete);
        // mId was set by updatePrefs above, so this check must stay after that call.
        if (mId == Schedules.INVALID_SCHEDULE_ID) {
            delete.setEnabled(false);
            delete.setVisibility(View.GONE);
        } else {
        	delete.setVisibility(View.VISIBLE);

        	
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	deleteSchedule();
                }
            }); 
        } 
        
	}

	    
    /**
     * Returns true so the change is accepted; the posted runnable ticks enabled whenever another
     * preference, such as the repeat days, changed.
     */
    public boolean onPreferenceChange(final Preference p, Object newValue) {
        // Asynchronously post a message. See comment on sHandler for more info.
        sHandler.post(new Runnable() {
            public void run() {
                if (p != mEnabledPref) {
                    mEnabledPref.setChecked(true);
                }
            }
        });
        return true;
    }

	/**
	 * Must run after all widgets are looked up in onCreate, since it writes into each of them and
	 * ends by refreshing both time summaries.
	 */
	private void updatePrefs(Schedule schedule) {
        mId = schedule.id;
        mDescription.setText(schedule.description);
        mEnabledPref.setChecked(schedule.enabled);
        mStartHour = schedule.startHour;
        mStartMinute = schedule.startMin;
        mEndHour = schedule.endHour;
        mEndMinute = schedule.endMin;
        mRepeatPref.setDaysOfWeek(schedule.daysOfWeek);
        mBlockCall.setChecked(schedule.blockCall);
        mBlockData.setChecked(schedule.blockData);
        mBlockSms.setChecked(schedule.blockSms);
        updateTime();
	}	

    /**
     * Records which time preference was clicked before showing the picker, then still lets the
     * superclass handle the click.
     */
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mStartTimePref || preference == mEndTimePref) {   
        	timePickerInput = preference.getKey();
            showTimePicker();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onBackPressed() {
    	finish();
    }
    
    /**
     * Drops any previous dialog, then seeds the new one from the current start or end fields and
     * the device's 24-hour setting.
     */
    private void showTimePicker() {
        if (mTimePickerDialog != null) {
            if (mTimePickerDialog.isShowing()) {
            	mTimePickerDialog.dismiss();
            }
			mTimePickerDialog.dismiss();
        }

        if (timePickerInput.equals("starttime")) {
	        mTimePickerDialog = new TimePickerDialog(this, this, mStartHour, mStartMinute, android.text.format.DateFormat.is24HourFormat(this));
        }
        else {
	        mTimePickerDialog = new TimePickerDialog(this, this, mEndHour, mEndMinute,	android.text.format.DateFormat.is24HourFormat(this));
        }
        
        mTimePickerDialog.setOnCancelListener(this);
        mTimePickerDialog.show();
	}    

    /**
     * Picking a time also ticks enabled, so editing a time turns the schedule on.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mTimePickerDialog = null;
        if (timePickerInput.equals("starttime")) {
            mStartHour = hourOfDay;
            mStartMinute = minute;
		} else {
			mEndHour = hourOfDay;
			mEndMinute = minute;
		}
        updateTime();
        mEnabledPref.setChecked(true);
    }

    /**
     * Cancelling only forgets the dialog; the stored times stay as they were.
     */
    public void onCancel(DialogInterface dialog) {
        mTimePickerDialog = null;
    }
    
    private void updateTime() {
        mStartTimePref.setSummary(Schedules.formatTime(this, mStartHour, mStartMinute));
        mEndTimePref.setSummary(Schedules.formatTime(this, mEndHour, mEndMinute));
    }
    
    /**
     * A null argument means the schedule is built from the current UI; a stored id is updated
     * through setSchedule, otherwise the schedule is inserted.
     */
    private void saveSchedule(Schedule schedule) {
        if (schedule == null) {
            schedule = buildScheduleFromUi();
        }
        
        if (schedule.id == Schedules.INVALID_SCHEDULE_ID) {
        	Schedules.addSchedule(mContext, schedule);
        	mId = schedule.id;
        } else {
        	Schedules.setSchedule(this, schedule);
        }
    }

    /**
     * Copies mId and mThemeId so an update targets the same row and theme as the loaded schedule.
     */
    private Schedule buildScheduleFromUi() {
    	Schedule schedule = new Schedule();
    	schedule.themeId = mThemeId;
    	schedule.id = mId;
    	schedule.description = mDescription.getText().toString();
    	schedule.enabled = mEnabledPref.isChecked();
    	schedule.startHour = mStartHour;
    	schedule.startMin = mStartMinute;
    	schedule.endHour = mEndHour;
    	schedule.endMin = mEndMinute;
    	schedule.daysOfWeek = mRepeatPref.getDaysOfWeek();
    	schedule.blockCall = mBlockCall.isChecked();
    	schedule.blockData = mBlockData.isChecked();
    	schedule.blockSms = mBlockSms.isChecked();
    	return schedule;
    }

    /**
     * OK deletes the row mId under mThemeId and closes the screen; Cancel just dismisses the
     * dialog.
     */
    private void deleteSchedule() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_schedule))
                .setMessage(getString(R.string.delete_schedule_confirm))
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int b) {
                            	Schedules.deleteSchedule(mContext, mId, mThemeId);
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

	/**
	 * Equal times pass. For example, with start 8:30, an end of 8:15 returns false (same hour, 15
	 * < 30), while 8:30 or 9:00 returns true.
	 */
	private boolean checkTimeRangeValid(int hour, int minute) {
		if (hour >= mStartHour) {
			if ((hour == mStartHour) && (minute < mStartMinute)) {
		    	return false;
			}
		}
		else {
	    	return false;
		}
		return true;
	}
}
