/*
 * Covers choosing a safe zone on a map and switching its alert on. SafeZoneSettings holds the
 * alert switch, and SafeZoneActivity is the map picker it opens. The picker stores latitude,
 * longitude and radius as strings in the profile "0" preference file, and the settings screen
 * checks those before going ahead with an alert. Tests tap the map, type a radius and pick menu
 * items, then read the map's circles and markers and the stored strings.
 */
package com.pelmenix.parentcontrol;

import static com.pelmenix.parentcontrol.TestSupport.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafeZoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(Utils.PREFERENCE_FILE_PREFIX + "0", 0);

    private ActivityController<SafeZoneActivity> openPicker() {
        // The profile_id extra tells the picker which profile's file to write.
        Intent intent = new Intent(app, SafeZoneActivity.class).putExtra("profile_id", "0");
        return Robolectric.buildActivity(SafeZoneActivity.class, intent).setup();
    }

    private GoogleMap map(SafeZoneActivity picker) {
        // The map comes from the fragment in the picker's layout; its circles and markers lists
        // record what the picker drew.
        return ((SupportMapFragment) picker.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void alertSwitchOpensThePickerWhenNoZoneIsSetAndUnchecksOnReturn() {
        Intent intent = new Intent(app, SafeZoneSettings.class).putExtra("profile_id", "0");
        ActivityController<SafeZoneSettings> controller = Robolectric.buildActivity(SafeZoneSettings.class, intent).setup();
        SafeZoneSettings settings = controller.get();
        CheckBoxPreference alert = (CheckBoxPreference) settings.findPreference(Utils.KEY_ENABLE_SAFE_ZONE_ALERT);

        // With no zone stored, checking the alert opens the picker for the same profile.
        alert.setChecked(true);
        Intent picker = shadowOf(settings).getNextStartedActivity();
        assertEquals(SafeZoneActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("0", picker.getStringExtra("profile_id"));

        // Coming back without a zone unchecks the switch and writes false; the true default in the
        // read shows that the value was actually written.
        controller.pause().resume();
        assertFalse(alert.isChecked());
        assertFalse(prefs.getBoolean(Utils.KEY_ENABLE_SAFE_ZONE_ALERT, true));
    }

    @Test
    public void alertSwitchWithAZoneRegistersTheAlert() {
        // With a stored zone, checking the alert goes ahead without opening the picker.
        prefs.edit().putString("pref_safe_zone_latitude", "25.03").putString("pref_safe_zone_longitude", "121.56")
                .putString("pref_safe_zone_radius", "300").commit();
        Intent intent = new Intent(app, SafeZoneSettings.class).putExtra("profile_id", "0");
        SafeZoneSettings settings = Robolectric.buildActivity(SafeZoneSettings.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference(Utils.KEY_ENABLE_SAFE_ZONE_ALERT)).setChecked(true);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void tapAndSetSavesTheZone() {
        SafeZoneActivity picker = openPicker().get();
        GoogleMap map = map(picker);
        // The radius field stays hidden until a point is picked.
        assertEquals(View.GONE, picker.findViewById(R.id.radius_group).getVisibility());

        // A tap draws one circle and one marker. The snippet shows the point to five decimals and
        // the 200 m starting radius, and the instruction text is hidden.
        map.performClick(new LatLng(25.03, 121.56));
        assertEquals(1, map.circles.size());
        assertEquals(1, map.markers.size());
        assertEquals("25.03000, 121.56000, 200 m", map.markers.get(0).snippet);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.radius_group).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.select_zone_instruction).getVisibility());

        ((EditText) picker.findViewById(R.id.radius)).setText("350");
        // Typing a radius resizes the circle at once.
        assertEquals(350, map.circles.get(0).getRadius(), 0);

        // Set saves the point and radius as strings, turns SMS alerts on and closes the picker.
        shadowOf(picker).clickMenuItem(R.id.menu_set);
        assertEquals("25.03", prefs.getString("pref_safe_zone_latitude", null));
        assertEquals("121.56", prefs.getString("pref_safe_zone_longitude", null));
        assertEquals("350", prefs.getString("pref_safe_zone_radius", null));
        assertTrue(prefs.getBoolean(SafeZoneSettings.SMS_ALERT_ENABLED, false));
        assertTrue(picker.isFinishing());

        // Reopening and resuming redraws the stored zone with its saved radius.
        SafeZoneActivity again = openPicker().pause().resume().get();
        assertEquals(1, map(again).circles.size());
        assertEquals(1, map(again).markers.size());
        assertEquals(350, map(again).circles.get(0).getRadius(), 0);
        ((EditText) again.findViewById(R.id.radius)).setText("12345678901");
        // Only the first nine digits of the typed radius are kept, so 12345678901 gives 123456789.
        assertEquals(123456789, map(again).circles.get(0).getRadius(), 0);
        // Clear removes the stored latitude and the circle, and shows the instruction again.
        shadowOf(again).clickMenuItem(R.id.menu_clear);
        assertNull(prefs.getString("pref_safe_zone_latitude", null));
        assertEquals(0, map(again).circles.size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.select_zone_instruction).getVisibility());
    }

    @Test
    public void setWithoutAZoneShowsAnError() {
        SafeZoneActivity picker = openPicker().get();
        // Set with no point chosen shows an error dialog, keeps the picker open and stores
        // nothing.
        shadowOf(picker).clickMenuItem(R.id.menu_set);
        assertEquals(app.getString(R.string.no_zone_selected), message());
        assertFalse(picker.isFinishing());
        assertNull(prefs.getString("pref_safe_zone_latitude", null));
    }
}
