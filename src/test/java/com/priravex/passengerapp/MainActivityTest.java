/*
 * Tests of the main screen. One checks that an order handed over in the intent is stored in the
 * session and shown with its scheduled label. The other checks that a long press on the content
 * looks up the address at the current location as the pickup. press sends a touch down and a touch
 * up and advances the clock between them, so the test controls how long the press lasts.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class MainActivityTest extends AppTest {

	@Test
	public void showsTheHandedOverOrder() {
		// These are the same extras that the trip history screen sends when it opens a scheduled
		// order.
		Intent intent = new Intent(application, MainActivity.class).putExtra(TripHistoryActivity.ORDER_NO, 1006)
				.putExtra(TripHistoryActivity.IS_SCHEDULED, true);
		MainActivity activity = start(MainActivity.class, intent);
		assertEquals(1006, new SessionManager(application).getOrderNo());
		assertEquals("Scheduled order #1006", ((TextView) activity.findViewById(R.id.txtv_order)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_trip_history);
		assertEquals(TripHistoryActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	private static void press(View view, long millis) {
		// Both events use down as their down time, and only advanceBy moves the clock between
		// them, so the press lasts exactly millis.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void longPressShowsTheGeocodedPickupAddress() {
		// Granting the permission, enabling the GPS provider and simulating a fix together give
		// the activity a current location at 40.7484, -73.9857.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40.7484);
		location.setLongitude(-73.9857);
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(location);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "350 5th Ave");
		address.setLatitude(40.7484);
		address.setLongitude(-73.9857);
		MainActivity activity = start(MainActivity.class);
		// The shadow is set on the activity's own geocoder, so this address is returned for its
		// location lookups.
		shadowOf(activity.mGeocoder).setFromLocation(Collections.singletonList(address));
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		TextView pickup = (TextView) activity.findViewById(R.id.txtv_pickup_address);
		// A 300 ms press is not treated as a long press, so no lookup happens and the pickup stays
		// empty; the 500 ms press below fills it in.
		press(content, 300);
		assertEquals("", pickup.getText().toString());
		press(content, 500);
		assertEquals("350 5th Ave", pickup.getText().toString());
	}
}
