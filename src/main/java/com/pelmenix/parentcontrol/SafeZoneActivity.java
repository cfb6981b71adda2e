/*
 * Shows a map where the user taps to place a circular zone and edits its radius in meters, then
 * stores center and radius as strings in a preferences file whose name ends with the profile_id
 * extra. onCreate builds the layout only when Google Play services report success, and onResume
 * repeats that check before calling init, which reloads a stored zone or centers on the newest
 * last-known location. Taps redraw the circle through showSafeZone, and radius edits resize it in
 * place. The Set item copies the circle into the fields, saves them and adds a proximity alert
 * through SafeZoneSettings, while Clear removes the stored coordinates and the alert.
 */
package com.pelmenix.parentcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * Lets the user pick a safe zone by tapping the map and set its radius in meters. It stores the
 * zone in a per-profile preferences file named "com.pelmenix.parentcontrol_preferences" plus the
 * profile_id extra.
 */
public class SafeZoneActivity extends FragmentActivity 
	implements  GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, TextWatcher {

	// default map radius - 200 meters
	private final int DEFAULT_RADIUS = 200;
	/**
	 * Zoom level for both camera moves in init: the one to a stored zone and the one to the
	 * fallback position.
	 */
	private final int DEFAULT_ZOOM = 16;
	
	/**
	 * -1 is the in-memory value after clearSavedSafeZone, but loadSavedSafeZone decides whether a
	 * zone exists from the stored latitude string, not from these fields.
	 */
	private double mSafeZoneLatitude = -1;
	private double mSafeZoneLongitude = -1;
	/**
	 * Radius in meters; afterTextChanged overwrites it on every edit of the field, and an empty
	 * field gives 0.
	 */
	private int mSafeZoneRadius = DEFAULT_RADIUS;
	/**
	 * Suffix appended to the base preferences name on every read and write here, so each profile
	 * keeps its own zone.
	 */
	private String mThemeId;
	private Context mContext;
	
	// request code of the Google Play services error dialog.
	private final int RESULT_RECOVER_GOOGLE_PLAY_SERVICE = 1;

	/**
	 * Fetched and cached by init; if the fragment gives no map it stays null, and map taps are
	 * then ignored.
	 */
	private GoogleMap mMap;
	/**
	 * Circle from the latest showSafeZone call; null means no zone is picked, so the Set item
	 * shows an error instead of saving.
	 */
	private Circle mCircle;
	EditText mRadiusEditText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The application context is kept because onResume, onDestroy and the preference helpers
		// use it, including on the error paths where no layout is set.
		mContext = getApplicationContext();
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (available == ConnectionResult.SUCCESS) {
	    	setContentView(R.layout.safe_zone_activity);
	    	// The field exists only after this layout is set, which is why init, which writes to
	    	// it, runs only behind the same success check in onResume.
	    	mRadiusEditText = (EditText) findViewById(R.id.radius);
	    	mRadiusEditText.addTextChangedListener(this);
	    	Intent intent = getIntent();
	    	mThemeId = intent.getStringExtra("profile_id");
		} else if ( GooglePlayServicesUtil.isUserRecoverableError(available) ) {
		    // show a dialog that will help user to fix the error of google play service.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available, this, RESULT_RECOVER_GOOGLE_PLAY_SERVICE);
			// Cancel and dismiss both finish the activity, since without the layout there is
			// nothing to show behind the dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		} else {
			// no google play support on the device.
			@SuppressWarnings("deprecation")
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.no_google_play)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setNeutralButton(R.string.ok, null);
			// The layout is never set on this path either, so closing the dialog finishes too.
			Dialog dialog = dialogBuilder.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked again on each resume, so init never runs after onCreate took an error path and
		// the map layout is missing.
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (available == ConnectionResult.SUCCESS) {
			init();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs on every destroy, including after Back without saving: when this profile has no
		// stored latitude, the alert flag is turned off and any proximity alert is removed, so no
		// alert remains without a zone.
		SharedPreferences settings = mContext.getSharedPreferences("com.pelmenix.parentcontrol_preferences" + mThemeId, 0);
		String latitude = settings.getString("pref_safe_zone_latitude", null);
		if (latitude == null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("sms_alert_enabled", false);
			editor.apply();
			// remove safe zone
			SafeZoneSettings.removeSafeZoneAlert(mContext);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.safe_zone_activity, menu);
    	return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_set:
	    	if (mCircle == null) {
	    		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
	    		.setTitle(R.string.error)
	    		.setMessage(R.string.no_zone_selected)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
	    		.setNeutralButton(R.string.ok, null);
	    		dialogBuilder.show();
	    	} else {
				try {
					// The circle, not the text field, is read here: its center comes from the last
					// tap and its radius from the last edit, and the cast truncates, e.g. 250.7
					// becomes 250.
					LatLng safeZoneCenter = mCircle.getCenter();
					mSafeZoneLatitude = safeZoneCenter.latitude;
					mSafeZoneLongitude = safeZoneCenter.longitude;
					mSafeZoneRadius = (int) mCircle.getRadius();

					saveSafeZone();
					
					// saveSafeZone has just set this flag to true in the same profile file, so the
					// alert is added with the values just saved.
					if (isSmsAlertEnabled()) {
						SafeZoneSettings.addSafeZoneAlert(
								getApplicationContext(), mSafeZoneLatitude, mSafeZoneLongitude, mSafeZoneRadius);
					}
				} catch (Exception e) {
				}
				// Runs after the try block whether or not it completed, closing the screen once
				// Set was chosen with a zone present.
				finish();
	    	}
	        break;
	    case R.id.menu_clear:
	    	clearSavedSafeZone();
	        break;
	    default:
	        break;
	    }
	    return false;
	}
	
	private void init() {
		// Initialize map.
		if (mMap == null) {
			// The map is looked up once and cached; later resumes only reset the map type and
			// redraw the zone.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap == null) {
		    	return;
			}
			mMap.setOnMapClickListener(this);
		}
		
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// load saved safe zone
		if (loadSavedSafeZone()) {
			// hide select zone instruction
			findViewById(R.id.select_zone_instruction).setVisibility(View.GONE);
			// show radius group
			findViewById(R.id.radius_group).setVisibility(View.VISIBLE);
			// show safe zone on the map
			LatLng savedLatLng = new LatLng(mSafeZoneLatitude, mSafeZoneLongitude);
	    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savedLatLng, DEFAULT_ZOOM));
			// init runs on every resume, so the zone shown before is removed first.
			mMap.clear();
			// The circle uses mSafeZoneRadius, which loadSavedSafeZone has just replaced with the
			// stored radius when one exists.
			showSafeZone(new LatLng(mSafeZoneLatitude, mSafeZoneLongitude));
		}
		else { // no saved safe zone
		
			Location location = getLastKnownLocation();
			// User has not chosen a location yet, focus the camera to the last known location if available
			LatLng latLng;
			if (location != null) {
		    	latLng = new LatLng(location.getLatitude(), location.getLongitude());
			}
			else {
				// if last known location is not available, default to Taipei
				latLng = new LatLng(25.07299, 121.5751854);
			}
	    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
		}
		
		// Setting the text fires afterTextChanged, which parses it back into mSafeZoneRadius and
		// resizes mCircle if there is one; with nothing stored the field shows 200.
		mRadiusEditText.setText(Integer.toString(mSafeZoneRadius));
	}
	
	@Override
	public void onMapClick(LatLng point) {
		if (mMap != null) {
			// Clearing first leaves only one circle and marker; showSafeZone then replaces mCircle
			// and keeps the current radius.
			mMap.clear();
			
			// hide select zone instruction
			findViewById(R.id.select_zone_instruction).setVisibility(View.GONE);
			// show radius group
			findViewById(R.id.radius_group).setVisibility(View.VISIBLE);
			
	    	showSafeZone(point);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return true;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String radiusString = mRadiusEditText.getText().toString();
		// An emptied field gives radius 0 and shrinks the circle to nothing; typing 350 resizes
		// the circle to 350 meters at once, but nothing is saved until Set.
		if (radiusString != null && !radiusString.isEmpty())
			mSafeZoneRadius = Integer.parseInt(radiusString);
		else
			mSafeZoneRadius = 0;
		
		if (mCircle != null) {
			mCircle.setRadius(mSafeZoneRadius);
		}
	}
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Whatever the recovery dialog returns, the activity finishes, so Play services are
    	// checked again only when it is opened anew.
    	switch(requestCode) {
    	case RESULT_RECOVER_GOOGLE_PLAY_SERVICE:
 			finish();
    		break;
    	}
    }
    
	/**
	 * Picks the fix with the newest timestamp among enabled providers. A null from the first
	 * provider leaves bestLocation null, so the next non-null fix is taken without comparison;
	 * fixes at times 100 and 250 give the one at 250. Returns null when no provider has a fix.
	 */
	protected Location getLastKnownLocation() {
	    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
 		List<String> providers = locationManager.getProviders(true);
	    Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = locationManager.getLastKnownLocation(provider);
	        if (bestLocation == null) {
	            bestLocation = l;
	        } else if (l != null) {
	        	if (l.getTime() > bestLocation.getTime())
	            	bestLocation = l;
	        }
	    }
	    return bestLocation;
	}
	
	/**
	 * A zone counts as present only when a latitude string is stored; longitude is read only then,
	 * while radius is read either way, so a radius kept after clearSavedSafeZone is reused.
	 */
	private boolean loadSavedSafeZone() {
		boolean hasSafeZone = false;
		SharedPreferences settings = mContext.getSharedPreferences("com.pelmenix.parentcontrol_preferences" + mThemeId, 0);
		String latitude = settings.getString("pref_safe_zone_latitude", null);
		if (latitude != null) {
			mSafeZoneLatitude = Double.parseDouble(latitude);
			hasSafeZone = true;
		}
		if (hasSafeZone) {
			String longitude = settings.getString("pref_safe_zone_longitude", null);
			if (longitude != null) {
				mSafeZoneLongitude = Double.parseDouble(longitude);
			}
		}
		String radius = settings.getString("pref_safe_zone_radius", null);
		if (radius != null) {
			mSafeZoneRadius = Integer.parseInt(radius);
		}
		return hasSafeZone;
	}
	
	/**
	 * Stores numbers as strings, matching how loadSavedSafeZone and
	 * SafeZoneSettings.enableSmsAlert parse them, and turns the alert flag on; commit writes
	 * before the Set path adds the alert and finishes.
	 */
	private void saveSafeZone() {
		SharedPreferences settings = mContext.getSharedPreferences("com.pelmenix.parentcontrol_preferences" + mThemeId, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_safe_zone_latitude", Double.toString(mSafeZoneLatitude));
		editor.putString("pref_safe_zone_longitude", Double.toString(mSafeZoneLongitude));
		editor.putString("pref_safe_zone_radius", Integer.toString(mSafeZoneRadius));
		editor.putBoolean("sms_alert_enabled", true);
		editor.commit();
	}
	
	/**
	 * Only the coordinates are removed, so the stored radius carries over to the next zone. The
	 * view returns to the instruction state and mCircle is nulled, so Set reports no zone until
	 * the next tap.
	 */
	private void clearSavedSafeZone() {
		SharedPreferences settings = mContext.getSharedPreferences("com.pelmenix.parentcontrol_preferences" + mThemeId, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("pref_safe_zone_latitude");
		editor.remove("pref_safe_zone_longitude");
		editor.commit();
		
		// show select zone instruction
		findViewById(R.id.select_zone_instruction).setVisibility(View.VISIBLE);
		// hide radius group
		findViewById(R.id.radius_group).setVisibility(View.GONE);
    	// clear map (include circle)
		if (mMap != null) {
			mMap.clear();
		}
		mCircle = null;
		mSafeZoneLatitude = -1;
		mSafeZoneLongitude = -1;
		
		SafeZoneSettings.removeSafeZoneAlert(getApplicationContext());
	}
	
	private void showSafeZone(LatLng safeZoneCenter) {
    	// The circle's radius is later changed in place by afterTextChanged, but the marker text
    	// is formatted once and keeps the radius from drawing time.
    	CircleOptions circleOptions = new CircleOptions().center(safeZoneCenter).fillColor(0x40ff0000).radius(mSafeZoneRadius).strokeWidth(0).visible(true);
    	mCircle = mMap.addCircle(circleOptions);
    	String markerInfo = String.format(mContext.getString(R.string.marker_info), 
    			safeZoneCenter.latitude, safeZoneCenter.longitude, mSafeZoneRadius);
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(safeZoneCenter)
			.title(mContext.getString(R.string.safe_zone_name))
			.snippet(markerInfo);
	    mMap.addMarker(markerOptions);

	}
	
	/**
	 * Reads the per-profile flag that saveSafeZone sets to true and onDestroy sets to false; false
	 * when it was never written.
	 */
	boolean isSmsAlertEnabled() {
		SharedPreferences settings = mContext.getSharedPreferences("com.pelmenix.parentcontrol_preferences" + mThemeId, 0);
		boolean enable = settings.getBoolean("sms_alert_enabled", false);
		return enable;
	}
}
