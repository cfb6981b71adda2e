/*
 * Shows a parental-control settings screen whose values live in a per-profile SharedPreferences
 * file, named by the base name plus a profile id. When launched with the PARENTCONTROL action, it
 * takes a password, a profile id, the active profile id and an enable flag from extras. It then
 * hides the toggle and change-password entries, and starts or stops ParentControlService if the
 * shown profile is the active one. Any other launch uses profile "0" and guards the screen with a
 * dialog that asks for the password, or asks to create one if none is stored. A listener,
 * registered only between onResume and onPause, starts or stops the service when
 * key_parent_control changes.
 */
package com.pelmenix.parentcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class ParentControlActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * profile used for launches without the PARENTCONTROL action, giving the file name
	 * "com.pelmenix.parentcontrol_preferences0"
	 */
	static final String DEFAULT_THEME_ID = "0";
	private Context mContext;
	/**
	 * extra key for the profile id; setInvokedTheme also copies it onto child screen intents so
	 * they open the same profile
	 */
	public static final String THEME_ID_EXTRA = "profile_id";
	/**
	 * id of the profile whose preferences are on screen; it becomes part of the preferences file
	 * name
	 */
	private String mTheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		Intent intent = getIntent();
		if (intent.getAction().equalsIgnoreCase("com.pelmenix.action.PARENTCONTROL")) {
			// a non-empty password extra replaces the stored password without asking for the old
			// one
			String password = intent.getStringExtra("passsword");

			if ((password != null) && !password.isEmpty()) {
				Utils.updatePassword(getApplicationContext(), password);
			}
			if (intent.hasExtra(THEME_ID_EXTRA)) {
				mTheme = intent.getStringExtra(THEME_ID_EXTRA);
			}
			// current_id records which profile is active; it is compared with mTheme below to
			// decide whether this launch may touch the service
			if (intent.hasExtra("current_id")) {
				String currentTheme = intent.getStringExtra("current_id");
				Utils.setActiveTheme(getApplicationContext(), currentTheme);
			}
			// the file name has to be set before addPreferencesFromResource, otherwise the
			// preferences bind to the wrong file
			getPreferenceManager().setSharedPreferencesName(
					"com.pelmenix.parentcontrol_preferences" + mTheme);
			addPreferencesFromResource(R.xml.activity_parent_control);
			
			// in this path the caller decides the service state through enable_parentcontrol, so
			// the on-screen toggle and password change are hidden
			PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_settings");
			Preference parentControl = settingCategory.findPreference("key_parent_control");
			settingCategory.removePreference(parentControl);
			Preference changePassword = settingCategory.findPreference("key_change_password");
			settingCategory.removePreference(changePassword);
			if (mTheme.equals(Utils.getActiveTheme(mContext))) {
				// a missing extra defaults to false, so an intent without it stops the service for
				// the active profile
				boolean enable = intent.getBooleanExtra("enable_parentcontrol", false);
				if (enable) {
					Intent serviceIntent = new Intent(this, ParentControlService.class);
					startService(serviceIntent);
				}
				else {
					Intent serviceIntent = new Intent(this, ParentControlService.class);
					stopService(serviceIntent);
				}
			}
		}
		else {
			mTheme = DEFAULT_THEME_ID;
			getPreferenceManager().setSharedPreferencesName(
					"com.pelmenix.parentcontrol_preferences" + mTheme);
			addPreferencesFromResource(R.xml.activity_parent_control);
			
			// the password dialog is shown over the loaded screen; cancelling it finishes the
			// activity
			checkOrCreatePassword();
		}

		// runs after the screen is built, because it rewrites the intents of the loaded child
		// screens
		setInvokedTheme(mTheme);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// registered only while visible, paired with the unregister in onPause, so changes made
		// elsewhere do not reach this listener
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getAction().equalsIgnoreCase("com.pelmenix.action.PARENTCONTROL")) {
			String password = intent.getStringExtra("passsword");

			if ((password != null) && !password.isEmpty()) {
				Utils.updatePassword(getApplicationContext(), password);
			}
			if (intent.hasExtra(THEME_ID_EXTRA)) {
				mTheme = intent.getStringExtra(THEME_ID_EXTRA);
			}
			if (intent.hasExtra("current_id")) {
				String currentTheme = intent.getStringExtra("current_id");
				Utils.setActiveTheme(getApplicationContext(), currentTheme);
			}
			getPreferenceManager().setSharedPreferencesName(
					"com.pelmenix.parentcontrol_preferences" + mTheme);
			// The screen is loaded again, as in onCreate, so it shows this profile's values.
			getPreferenceScreen().removeAll();
			addPreferencesFromResource(R.xml.activity_parent_control);
			PreferenceCategory settingCategory = (PreferenceCategory) findPreference("category_settings");
			settingCategory.removePreference(settingCategory.findPreference("key_parent_control"));
			settingCategory.removePreference(settingCategory.findPreference("key_change_password"));
			if (mTheme.equals(Utils.getActiveTheme(mContext))) {
				Intent serviceIntent = new Intent(this, ParentControlService.class);
				if (intent.getBooleanExtra("enable_parentcontrol", false)) {
					startService(serviceIntent);
				}
				else {
					stopService(serviceIntent);
				}
			}
		}
		else {
			mTheme = DEFAULT_THEME_ID;
			getPreferenceManager().setSharedPreferencesName(
					"com.pelmenix.parentcontrol_preferences" + mTheme);
			// without removeAll the XML entries would be appended a second time to the existing
			// screen
			getPreferenceScreen().removeAll();
			addPreferencesFromResource(R.xml.activity_parent_control);
			
			checkOrCreatePassword();
		}

		setInvokedTheme(mTheme);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// only the toggle key starts or stops the service; other keys are just stored
		if (key.equals("key_parent_control")) {
			boolean enable = prefs.getBoolean("key_parent_control", false);
			if (enable) {
				Intent intent = new Intent(this, ParentControlService.class);
				startService(intent);
			}
			else {
				Intent intent = new Intent(this, ParentControlService.class);
				stopService(intent);
			}
		}
	}

	void setInvokedTheme(String invokeId) {
		PreferenceScreen rootPref = getPreferenceScreen();
		int rootPrefCount = rootPref.getPreferenceCount();
		for (int i = 0; i < rootPrefCount; i++) {
			// expects every top-level entry to be a PreferenceCategory, otherwise the cast throws
			// ClassCastException
			PreferenceCategory category = (PreferenceCategory) rootPref.getPreference(i);
			int categoryPrefCount = category.getPreferenceCount();
			for (int j = 0; j < categoryPrefCount; j++) {
				Preference p = category.getPreference(j);
				// only nested screens carry an intent to open, so only they get the profile id
				// extra
				if (p instanceof PreferenceScreen) {
					Intent intent = p.getIntent();
					intent.putExtra(THEME_ID_EXTRA, invokeId);
					p.setIntent(intent);
				}
			}
		}
	}

	void checkOrCreatePassword() {
		// on the very first launch no password exists yet, so a new one has to be set
		if (!Utils.isPasswordExisted(mContext)) {
			setNewPassword();
		}
		else {
			checkPassword();
		}
	}

	// set a new password
	void setNewPassword() {
		LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.dialog_password, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// the shared dialog layout also has an old-password field, which is hidden here because no
		// password exists yet
		view.findViewById(R.id.old_password).setVisibility(View.GONE);
		dialog.setTitle(R.string.set_new_password)
			.setCancelable(false)
			.setView(view).setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String newPassword = ((EditText) view.findViewById(R.id.new_password)).getText()
							.toString();
						String newPasswordRetype = ((EditText) view.findViewById(R.id.new_password_retype)).getText()
							.toString();
						AlertDialog.Builder builder = new AlertDialog.Builder(ParentControlActivity.this);
						boolean showSetPassword = false;
						// the input dialog is closed first, so the result dialog replaces it
						// rather than stacking on top
						dialog.dismiss();
						int titleRes;
						int msgRes;

						// e.g. "abc" and "abd" give new_password_not_match and a retry, "" in
						// either field gives empty_fields and a retry, and "abc" twice is saved
						if (!newPassword.isEmpty() && !newPasswordRetype.isEmpty()) {
							if (!newPassword.equals(newPasswordRetype)) {
								titleRes = R.string.error;
								msgRes = R.string.new_password_not_match;
								showSetPassword = true;
							}
							else {
								titleRes = R.string.success;
								msgRes = R.string.set_password_successfully;
								// save new password
								Utils.updatePassword(mContext,
										newPassword);
							}
						}
						else {
							titleRes = R.string.error;
							msgRes = R.string.empty_fields;
							showSetPassword = true;
						}

						// copied into a final local so the anonymous listener below can capture it
						final boolean showDialog = showSetPassword;
						builder.setTitle(titleRes)
							.setMessage(msgRes)
							.setIconAttribute(android.R.attr.alertDialogIcon)
							.setNeutralButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// after an error OK reopens a fresh set-password dialog;
										// after success it only closes, leaving the settings
										// screen
										if (showDialog) {
											setNewPassword();
										}
									}
								}).setCancelable(false).show();
					}
				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancelling closes the activity, so the settings cannot be reached
						// without setting a password
						finish();
					}
				}).show();
	}

	// verify a password
	void checkPassword() {

		// the field is built in code with the password variation, so typed text is masked
		final EditText passwordEditText = new EditText(mContext);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		dialog.setTitle(R.string.enter_password)
				.setCancelable(false)
				.setView(passwordEditText)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// compare input password and saved password, ask again on mismatch
								if (!Utils.verifyPassword(mContext,
										passwordEditText.getText().toString())) {
									// each wrong entry opens a new dialog with an empty field; a
									// correct entry just closes the dialog and reveals the screen
									checkPassword();
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// cancelling closes the activity, so the screen stays unreachable
								// without the right password
								finish();
							}
						}).show();
	}
}
