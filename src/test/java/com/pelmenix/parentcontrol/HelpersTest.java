/*
 * Checks the per-profile stores on Robolectric's database and preference files: parent numbers,
 * upload-log schedules, deleting a whole profile, and building a Drive client. Tests add rows,
 * then read them back through cursors that the helpers parentNames and count close after use.
 * Profile "0" serves as the active profile until setActiveTheme changes it, and several assertions
 * rely on that.
 */
package com.pelmenix.parentcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.pelmenix.parentcontrol.schedule.Schedule;
import com.pelmenix.parentcontrol.schedule.Schedules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row becomes "name number" in cursor order; the assertions expect rows sorted by name,
     * Dad before Mum although Mum was added first.
     */
    private List<String> parentNames(String profile) {
        List<String> rows = new ArrayList<String>();
        Cursor c = ParentNumberHelper.getAllParentNumbers(app, profile);
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(ParentNumberHelper.Columns.NAME)) + " "
                    + c.getString(c.getColumnIndex(ParentNumberHelper.Columns.PHONE_NUMBER)));
        }
        c.close();
        return rows;
    }

    private int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void parentNumbersPerProfile() {
        // The returned row id is a long; the update and delete calls below take it cast to int.
        long mum = ParentNumberHelper.addParentNumber(app, "1", "Mum", "+1 555-0102");
        long dad = ParentNumberHelper.addParentNumber(app, "1", "Dad", "555-0101");
        // Without a profile argument the number lands in profile "0", as the next assertions show.
        ParentNumberHelper.addParentNumber(app, "Grandma", "555-0103");
        assertEquals(Arrays.asList("Dad 555-0101", "Mum +1 555-0102"), parentNames("1"));
        assertEquals(Arrays.asList("Grandma 555-0103"), parentNames("0"));

        // Matching ignores formatting: "(555) 0101" finds the stored "555-0101", and the
        // active-profile check finds "555-0103" from "5550103".
        assertTrue(ParentNumberHelper.isParentNumber(app, "1", "(555) 0101"));
        assertFalse(ParentNumberHelper.isParentNumber(app, "1", "555-0103"));
        assertTrue(Utils.isParentNumberOfActiveTheme(app, "5550103"));
        // 555-0101 belongs to profile "1", which is not active.
        assertFalse(Utils.isParentNumberOfActiveTheme(app, "555-0101"));

        ParentNumberHelper.updateParentNumber(app, (int) dad, "Father", "555-0111");
        assertEquals(Arrays.asList("Father 555-0111", "Mum +1 555-0102"), parentNames("1"));
        // Id 999 matches no row, so the count returned is the one row actually deleted.
        assertEquals(1, ParentNumberHelper.deleteSelectedItems(app, new HashSet<Integer>(Arrays.asList((int) mum, 999))));
        assertEquals(Arrays.asList("Father 555-0111"), parentNames("1"));
        // Deleting profile "1" removes its one remaining row and leaves profile "0" untouched.
        assertEquals(1, ParentNumberHelper.deleteTheme(app, "1"));
        assertEquals(Arrays.asList("Grandma 555-0103"), parentNames("0"));
    }

    /**
     * Builds a fixed schedule from 01:02 to 03:04 on 0x41 (Monday and Sunday) that blocks data
     * only.
     */
    private Schedule uploadSchedule(String profile, boolean enabled) {
        Schedule schedule = new Schedule();
        schedule.themeId = profile;
        schedule.description = "nightly";
        schedule.enabled = enabled;
        schedule.startHour = 1;
        schedule.startMin = 2;
        schedule.endHour = 3;
        schedule.endMin = 4;
        schedule.daysOfWeek = new Schedule.DaysOfWeek(0x41);
        schedule.blockData = true;
        return schedule;
    }

    @Test
    public void uploadLogSchedulesPerProfile() {
        // Three rows; only the first is both enabled and in profile "1".
        UploadLogScheduleHelper.insert(app, uploadSchedule("1", true));
        UploadLogScheduleHelper.insert(app, uploadSchedule("1", false));
        UploadLogScheduleHelper.insert(app, uploadSchedule("2", true));

        Cursor enabled = UploadLogScheduleHelper.getEnabledSchedules(app, "1");
        assertEquals(1, enabled.getCount());
        enabled.moveToFirst();
        String id = enabled.getString(UploadLogScheduleHelper.COLUMN_ID_INDEX);
        assertEquals("nightly", enabled.getString(UploadLogScheduleHelper.COLUMN_DESCRIPTION_INDEX));
        assertEquals(1, enabled.getInt(UploadLogScheduleHelper.COLUMN_ENABLED_INDEX));
        assertEquals(1, enabled.getInt(UploadLogScheduleHelper.COLUMN_START_HOUR_INDEX));
        assertEquals(2, enabled.getInt(UploadLogScheduleHelper.COLUMN_START_MIN_INDEX));
        assertEquals(3, enabled.getInt(UploadLogScheduleHelper.COLUMN_END_HOUR_INDEX));
        assertEquals(4, enabled.getInt(UploadLogScheduleHelper.COLUMN_END_MIN_INDEX));
        assertEquals(0x41, enabled.getInt(UploadLogScheduleHelper.COLUMN_DAYS_OF_WEEK_INDEX));
        assertEquals(0, enabled.getInt(UploadLogScheduleHelper.COLUMN_BLOCK_CALL_INDEX));
        assertEquals(1, enabled.getInt(UploadLogScheduleHelper.COLUMN_BLOCK_DATA_INDEX));
        assertEquals(0, enabled.getInt(UploadLogScheduleHelper.COLUMN_BLOCK_SMS_INDEX));
        assertEquals("1", enabled.getString(UploadLogScheduleHelper.COLUMN_THEME_INDEX));
        enabled.close();

        // The update carries profile "2" and enabled false. The read back shows the description
        // changes but the row stays in profile "1", so update does not move a row between
        // profiles.
        Schedule changed = uploadSchedule("2", false);
        changed.id = Integer.parseInt(id);
        changed.description = "weekly";
        UploadLogScheduleHelper.update(app, changed);
        Cursor row = UploadLogScheduleHelper.get(app, id);
        row.moveToFirst();
        assertEquals("weekly", row.getString(UploadLogScheduleHelper.COLUMN_DESCRIPTION_INDEX));
        assertEquals("1", row.getString(UploadLogScheduleHelper.COLUMN_THEME_INDEX));
        row.close();
        assertEquals(0, count(UploadLogScheduleHelper.getEnabledSchedules(app, "1")));
        // The one-argument query uses the active profile; after switching to "2" it finds the
        // enabled row inserted for that profile.
        Utils.setActiveTheme(app, "2");
        assertEquals(1, count(UploadLogScheduleHelper.getEnabledSchedules(app)));

        UploadLogScheduleHelper.delete(app, id);
        assertEquals(0, count(UploadLogScheduleHelper.get(app, id)));
        // After the updated row is deleted, profile "1" still holds the disabled row, and that is
        // the row deleteTheme removes.
        assertEquals(1, UploadLogScheduleHelper.deleteTheme(app, "1"));
        assertEquals(1, count(UploadLogScheduleHelper.getEnabledSchedules(app, "2")));
    }

    @Test
    public void deletingAProfileRemovesItsFileAndRows() {
        // Gives both profiles a preference file and one row in each of the four stores.
        for (String profile : new String[] { "1", "2" }) {
            app.getSharedPreferences(Utils.PREFERENCE_FILE_PREFIX + profile, Context.MODE_PRIVATE).edit()
                    .putBoolean(Utils.KEY_LIMIT_DATA_USAGE, true).commit();
            ParentNumberHelper.addParentNumber(app, profile, "Mum", "555-0102");
            BrowserWhiteListHelper.addWebsiteKeyword(app, profile, "kids.example");
            Schedules.addSchedule(app, uploadSchedule(profile, true));
            UploadLogScheduleHelper.insert(app, uploadSchedule(profile, true));
        }
        // Shared preferences live as <name>.xml under shared_prefs in the app data directory.
        File prefsDir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        assertTrue(new File(prefsDir, Utils.PREFERENCE_FILE_PREFIX + "1.xml").exists());

        // Deleting profile "1" must remove its file and its rows everywhere, while profile "2"
        // keeps all of its own.
        Utils.deleteThemeProfile(app, "1");
        assertFalse(new File(prefsDir, Utils.PREFERENCE_FILE_PREFIX + "1.xml").exists());
        assertTrue(new File(prefsDir, Utils.PREFERENCE_FILE_PREFIX + "2.xml").exists());
        for (String profile : new String[] { "1", "2" }) {
            int expected = profile.equals("1") ? 0 : 1;
            assertEquals(expected, parentNames(profile).size());
            assertEquals(expected, count(BrowserWhiteListHelper.getAllWebsites(app, profile)));
            assertEquals(expected, count(Schedules.getSchedulesCursor(app, profile)));
            assertEquals(expected, count(UploadLogScheduleHelper.getEnabledSchedules(app, profile)));
        }
    }

    @Test
    public void driveClientIsBuiltForAnAccount() {
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(app, Collections.singleton(DriveScopes.DRIVE_FILE));
        // No account is chosen; building the client does not need one.
        credential.setSelectedAccountName(null);
        Drive drive = Utils.getDriveService(credential);
        assertEquals("https://www.googleapis.com/", drive.getRootUrl());
        // Compared by identity: the credential itself is the request initializer that adds
        // authorization to each request.
        assertTrue(drive.getRequestFactory().getInitializer() == credential);
    }
}
