/*
 * Drives the website white list from its preference screen through the keyword list and the
 * keyword editor. WhiteListPreferenceActivity holds the browser monitor switch and the entry that
 * opens BrowserWhiteListActivity. That list shows the keywords stored per profile and launches
 * WebsiteKeywordEditorActivity to add or edit one. Each editor is built from the intent the list
 * started, so the list must be paused and resumed afterwards to show the saved rows. Deleting goes
 * through the list's multiple-choice action mode and a confirmation dialog.
 */
package com.pelmenix.parentcontrol;

import static com.pelmenix.parentcontrol.TestSupport.press;
import static com.pelmenix.parentcontrol.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent whiteListEntry() {
        // The second preference of the root screen is the entry that opens the keyword list.
        Intent intent = new Intent(app, WhiteListPreferenceActivity.class).putExtra("profile_id", "0");
        WhiteListPreferenceActivity whiteList =
                Robolectric.buildActivity(WhiteListPreferenceActivity.class, intent).setup().get();
        return tap(whiteList, (PreferenceScreen) whiteList.getPreferenceScreen().getPreference(1));
    }

    /**
     * Reads the keyword column of each cursor row the list adapter holds, in list order.
     */
    private List<String> keywords(BrowserWhiteListActivity list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getListAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndex(BrowserWhiteListHelper.Columns.WEBSITE_KEYWORD)));
        }
        return rows;
    }

    /** Opens the editor the intent names, types the text and picks a menu item. */
    private WebsiteKeywordEditorActivity edit(Intent intent, String text, int menuItem) {
        assertEquals(WebsiteKeywordEditorActivity.class.getName(), intent.getComponent().getClassName());
        WebsiteKeywordEditorActivity editor =
                Robolectric.buildActivity(WebsiteKeywordEditorActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.website_keyword)).setText(text);
        shadowOf(editor).clickMenuItem(menuItem);
        assertTrue(editor.isFinishing());
        return editor;
    }

    @Test
    public void websiteMonitorSwitchIsBroadcast() {
        Intent intent = new Intent(app, WhiteListPreferenceActivity.class).putExtra("profile_id", "0");
        WhiteListPreferenceActivity whiteList =
                Robolectric.buildActivity(WhiteListPreferenceActivity.class, intent).setup().get();
        CheckBoxPreference monitor = (CheckBoxPreference) whiteList.findPreference(Utils.KEY_ENABLE_BROWSER_MONITOR);
        // Each change of the switch is broadcast with an enabled extra matching the new state. The
        // second check reads with a true default, so a missing extra would fail it.
        monitor.setChecked(true);
        monitor.setChecked(false);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(Utils.ACTION_MONITOR_BROWSER, sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("enabled", false));
        assertTrue(!sent.get(1).getBooleanExtra("enabled", true));
    }

    @Test
    public void keywordsAreAddedEditedAndDeleted() {
        // A keyword of profile "1" must not appear in the profile "0" list, which starts empty.
        BrowserWhiteListHelper.addWebsiteKeyword(app, "1", "other.example");
        Intent entry = whiteListEntry();
        assertEquals(BrowserWhiteListActivity.class.getName(), entry.getComponent().getClassName());
        ActivityController<BrowserWhiteListActivity> controller =
                Robolectric.buildActivity(BrowserWhiteListActivity.class, entry).setup();
        BrowserWhiteListActivity list = controller.get();
        assertEquals(0, list.getListAdapter().getCount());

        // Add opens an empty editor, and saving inserts a row.
        shadowOf(list).clickMenuItem(R.id.menu_add);
        edit(shadowOf(list).getNextStartedActivity(), "school.example", R.id.menu_save);
        shadowOf(list).clickMenuItem(R.id.menu_add);
        edit(shadowOf(list).getNextStartedActivity(), "kids.example", R.id.menu_save);
        // Pausing and resuming refreshes the list from storage; the order shown puts kids.example
        // before school.example.
        controller.pause().resume();
        assertEquals(Arrays.asList("kids.example", "school.example"), keywords(list));

        ListView listView = list.getListView();
        // Clicking row 1, school.example, opens an editor prefilled with that keyword.
        listView.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        WebsiteKeywordEditorActivity editor = Robolectric.buildActivity(WebsiteKeywordEditorActivity.class, open).setup().get();
        assertEquals("school.example", ((EditText) editor.findViewById(R.id.website_keyword)).getText().toString());
        // The same intent is reused twice: saving changes the keyword, while cancelling leaves it
        // as it is.
        edit(open, "school.example.org", R.id.menu_save);
        edit(open, "changed.example", R.id.menu_cancel);
        controller.pause().resume();
        assertEquals(Arrays.asList("kids.example", "school.example.org"), keywords(list));

        listView = list.getListView();
        // Checking a row starts the choice action mode. ListView keeps that mode in a private
        // field, so it is read here by reflection, and its custom view shows the number of
        // selected rows.
        listView.setItemChecked(0, true);
        ActionMode mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        assertNotNull(mode);
        assertEquals("1", ((TextView) mode.getCustomView().findViewById(R.id.selected_conv_count)).getText().toString());
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Declining the delete confirmation leaves both rows.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("kids.example", "school.example.org"), keywords(list));

        listView.setItemChecked(0, true);
        mode = ReflectionHelpers.getField(listView, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Confirming deletes the checked row 0, kids.example.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("school.example.org"), keywords(list));
    }
}
