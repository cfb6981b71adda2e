/*
 * Implements a settings-screen dialog for changing the password. The dialog's three text fields
 * are looked up when the dialog view is bound, and are read when the positive button is clicked.
 * That click checks that all fields are filled, that the old password verifies, and that the two
 * new entries match, in that order; only then does it store the new password. The outcome is
 * reported in a separate alert.
 */
package com.pelmenix.parentcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class PasswordDialogPreference extends DialogPreference {
	
	EditText mOldPassword;
	EditText mNewPassword;
	EditText mNewPasswordRetype;
	

	public PasswordDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor sets the dialog layout and the button labels; the three-argument one
	 * leaves them to the attributes.
	 */
	public PasswordDialogPreference(Context context, AttributeSet attrs) {
       super(context, attrs);

       setDialogLayoutResource(R.layout.dialog_password);
       setPositiveButtonText(R.string.ok);
       setNegativeButtonText(R.string.cancel);
       
   }

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		// These fields stay null until the dialog view is bound, and onClick dereferences them, so
		// the click must come after binding.
		mOldPassword = (EditText)view.findViewById(R.id.old_password);
		mNewPassword = (EditText)view.findViewById(R.id.new_password);
		mNewPasswordRetype = (EditText)view.findViewById(R.id.new_password_retype);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case AlertDialog.BUTTON_POSITIVE:
			
			String oldPasswdText = mOldPassword.getText().toString();
			String new_passwd = mNewPassword.getText().toString();
			String new_passwd_retype = mNewPasswordRetype.getText().toString();
			
			boolean success = false;
			// Every branch below sets message_id before it is shown.
			int message_id = -1;
			// Checks run in order and the first failure wins: for example, old "a", new "b",
			// retype "c" with "a" correct reports the mismatch, but an empty retype reports empty
			// fields instead.
			if (oldPasswdText != null && !oldPasswdText.isEmpty()
					&& new_passwd != null && !new_passwd.isEmpty()
					&& new_passwd_retype != null && !new_passwd_retype.isEmpty()) {
				if (!Utils.verifyPassword(getContext(), oldPasswdText)) {
					message_id = R.string.incorrect_old_password;
				} else if (!new_passwd.equals(new_passwd_retype)) {
					message_id = R.string.new_password_not_match;
				} else {
					Utils.updatePassword(getContext(), new_passwd);
					success = true;
					message_id = R.string.password_updated;
				}
			} else {
				message_id = R.string.empty_fields;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			if (success) {
				builder.setTitle(R.string.success)
				.setMessage(message_id)
				.setNeutralButton(R.string.ok, null)
				.show();
			} else {
				builder.setTitle(R.string.error)
				.setMessage(message_id)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setNeutralButton(R.string.ok, null)
				.show();
				//reset all fields
				mOldPassword.setText("");
				// Fields are cleared only on failure, so a successful update leaves the typed text
				// in place.
				mNewPassword.setText("");
				mNewPasswordRetype.setText("");
			}
			
			break;
			
		case AlertDialog.BUTTON_NEGATIVE:
			break;
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			String oldPasswdText = mOldPassword.getText().toString();
			String new_passwd = mNewPassword.getText().toString();
			String new_passwd_retype = mNewPasswordRetype.getText().toString();
			
			if (Utils.verifyPassword(getContext(), oldPasswdText)) {
				
			}
		}
		
		super.onDialogClosed(positiveResult);
	}

}
