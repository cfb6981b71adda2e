/*
 * Drives the launcher preference screen through its dialogs the way a user would, with the
 * TestSupport helpers acting on the newest dialog. Each test starts the activity fresh, either
 * with launch() or with an explicit intent. Password state is seeded through Utils before launch,
 * because the activity picks its opening dialog from whether a password exists. The tests then
 * check the stored password, the active profile, the preference file in use, the screens each menu
 * entry starts, and the service that the parent control switch starts or stops.
 */
package com.pelmenix.parentcontrol;

import static com.pelmenix.parentcontrol.TestSupport.dialog;
import static com.pelmenix.parentcontrol.TestSupport.message;
import static com.pelmenix.parentcontrol.TestSupport.press;
import static com.pelmenix.parentcontrol.TestSupport.tap;
import static com.pelmenix.parentcontrol.TestSupport.title;
import static com.pelmenix.parentcontrol.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.pelmenix.parentcontrol.schedule.SetSchedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentControlActivityTest {

    /**
     * Shared application context; the preferences and password stored through it are what the
     * activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the activity with a launcher MAIN intent and runs it through setup (create, start,
     * resume), so its opening dialog is already showing on return.
     */
    private ParentControlActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ParentControlActivity.class, main).setup().get();
    }

    /**
     * Fills both fields of the new-password dialog and confirms; the result dialog that follows
     * becomes the latest dialog for the next check.
     */
    private void setNewPassword(String first, String second) {
        type(R.id.new_password, first);
        type(R.id.new_password_retype, second);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The enter-password dialog holds its field as the first child of the dialog's custom frame
     * rather than under an id, so it is reached by position.
     */
    private void enterPassword(String password) {
        FrameLayout custom = (FrameLayout) dialog().findViewById(android.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void firstLaunchSetsPasswordAfterErrors() {
        ParentControlActivity activity = launch();
        assertEquals(app.getString(R.string.set_new_password), title());

        // Each rejected attempt shows a result dialog, and pressing its neutral button brings the
        // set-password dialog back, which the title check proves.
        setNewPassword("", "");
        assertEquals(app.getString(R.string.empty_fields), message());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.set_new_password), title());

        setNewPassword("abc", "abd");
        assertEquals(app.getString(R.string.new_password_not_match), message());
        press(AlertDialog.BUTTON_NEUTRAL);
        // Mismatched entries must leave no password stored.
        assertFalse(Utils.isPasswordExisted(app));

        setNewPassword("abc", "abc");
        assertEquals(app.getString(R.string.set_password_successfully), message());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Utils.verifyPassword(app, "abc"));
        // A successful setup keeps the activity open on its menu.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void laterLaunchAsksForThePassword() {
        // A stored password makes the launch ask for it instead of setting a new one.
        Utils.updatePassword(app, "abc");
        ParentControlActivity activity = launch();
        assertEquals(app.getString(R.string.enter_password), title());
        AlertDialog first = dialog();

        enterPassword("x");
        // A wrong password replaces the dialog with a new instance asking again, rather than
        // keeping the old one.
        assertTrue(dialog() != first);
        assertEquals(app.getString(R.string.enter_password), title());

        enterPassword("abc");
        // The right password closes the dialog and leaves the menu usable.
        assertFalse(dialog().isShowing());
        assertFalse(activity.isFinishing());

        ParentControlActivity again = launch();
        // The negative button on the password prompt closes the whole activity.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void everyMenuEntryOpensItsScreenWithTheProfile() {
        Utils.updatePassword(app, "abc");
        ParentControlActivity activity = launch();
        // Walks every category of the root screen and taps each nested screen entry, collecting
        // the class of the activity it starts. Entries that are not screens, such as switches, are
        // skipped. Each started intent must carry theme id "0", the profile used when opened from
        // the launcher.
        List<String> opened = new ArrayList<String>();
        PreferenceScreen root = activity.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            PreferenceCategory category = (PreferenceCategory) root.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                if (category.getPreference(j) instanceof PreferenceScreen) {
                    Intent started = tap(activity, category.getPreference(j));
                    assertEquals("0", started.getStringExtra(ParentControlActivity.THEME_ID_EXTRA));
                    opened.add(started.getComponent().getClassName());
                }
            }
        }
        // The expected list also fixes the menu order, because entries are collected in the order
        // they appear.
        assertEquals(Arrays.asList(CallLimitationActivity.class.getName(),
                DataLimitationActivity.class.getName(), MessageLimitationActivity.class.getName(),
                WhiteListPreferenceActivity.class.getName(), SetSchedule.class.getName(),
                SafeZoneSettings.class.getName()), opened);
    }

    @Test
    public void parentControlSwitchStartsAndStopsTheService() {
        Utils.updatePassword(app, "abc");
        ParentControlActivity activity = launch();
        // Checking or unchecking the preference runs the activity's change listener directly, with
        // no tap needed.
        CheckBoxPreference parentControl = (CheckBoxPreference) activity.findPreference(Utils.KEY_PARENT_CONTROL);

        parentControl.setChecked(true);
        // Checking the switch records a start of the service; unchecking it must then record a
        // stop of the same service.
        assertEquals(ParentControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        parentControl.setChecked(false);
        assertEquals(ParentControlService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void changePasswordChecksEveryField() {
        Utils.updatePassword(app, "abc");
        ParentControlActivity activity = launch();
        // Each row holds the old password, the new password, the retyped password and the expected
        // message. The rows run in order against one activity, so only the last row changes the
        // password, and the three before it must leave "abc" in place.
        String[][] cases = {
                { "", "xyz", "xyz", app.getString(R.string.empty_fields) },
                { "bad", "xyz", "xyz", app.getString(R.string.incorrect_old_password) },
                { "abc", "xyz", "xyw", app.getString(R.string.new_password_not_match) },
                { "abc", "xyz", "xyz", app.getString(R.string.password_updated) } };
        for (String[] c : cases) {
            // The change-password entry reopens its dialog on every round.
            tap(activity, Utils.KEY_CHANGE_PASSWORD);
            type(R.id.old_password, c[0]);
            type(R.id.new_password, c[1]);
            type(R.id.new_password_retype, c[2]);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(c[3], message());
            // The identity check on the last row expects "xyz" only after the successful change.
            assertTrue(Utils.verifyPassword(app, c == cases[3] ? "xyz" : "abc"));
        }
    }

    @Test
    public void parentControlIntentConfiguresAProfile() throws Exception {
        // An external PARENTCONTROL intent supplies a password, a profile id, a current id and the
        // enable flag. Launching with it stores the password, makes profile "2" active and starts
        // the service.
        Intent intent = new Intent("com.pelmenix.action.PARENTCONTROL")
                .putExtra("passsword", "p1").putExtra("profile_id", "2").putExtra("current_id", "2")
                .putExtra("enable_parentcontrol", true);
        ActivityController<ParentControlActivity> controller =
                Robolectric.buildActivity(ParentControlActivity.class, intent).setup();
        ParentControlActivity activity = controller.get();

        assertTrue(Utils.verifyPassword(app, "p1"));
        assertEquals("2", Utils.getActiveTheme(app));
        // Opened this way, the switch and the change-password entry are removed, and the screen
        // reads the preference file named by the prefix plus the profile id.
        assertNull(activity.findPreference(Utils.KEY_PARENT_CONTROL));
        assertNull(activity.findPreference(Utils.KEY_CHANGE_PASSWORD));
        assertEquals(Utils.PREFERENCE_FILE_PREFIX + "2",
                activity.getPreferenceManager().getSharedPreferencesName());
        assertEquals(ParentControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityInfo info = app.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // The manifest launch mode must not be standard, so that a later intent can reach the
        // running instance, as controller.newIntent does in the checks that follow.
        assertTrue(info.launchMode != ActivityInfo.LAUNCH_MULTIPLE);
        controller.newIntent(new Intent("com.pelmenix.action.PARENTCONTROL")
                .putExtra("passsword", "p2").putExtra("profile_id", "3").putExtra("current_id", "3")
                .putExtra("enable_parentcontrol", false));
        // A second intent with the enable flag false replaces the password and the active profile,
        // and stops the service.
        assertTrue(Utils.verifyPassword(app, "p2"));
        assertEquals("3", Utils.getActiveTheme(app));
        assertEquals(ParentControlService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Profile "0" is seeded with the switch on, so the next step can show that the launcher
        // view reads its own file again.
        app.getSharedPreferences(Utils.PREFERENCE_FILE_PREFIX + "0", 0).edit()
                .putBoolean(Utils.KEY_PARENT_CONTROL, true).commit();
        // A launcher intent on the same instance restores the full menu, with the switch
        // reflecting profile "0".
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(((CheckBoxPreference) activity.findPreference(Utils.KEY_PARENT_CONTROL)).isChecked());
        // Any PARENTCONTROL intent hides the switch again, even one carrying only a profile id.
        controller.newIntent(new Intent("com.pelmenix.action.PARENTCONTROL").putExtra("profile_id", "1"));
        assertNull(activity.findPreference(Utils.KEY_PARENT_CONTROL));
    }
}
