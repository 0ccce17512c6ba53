/*
 * Builds the main screen inside a TouchableWrapper, shows the session's current order, and asks
 * for fine location access. An order number passed in from the trip history is written to the
 * session first, so the shown order and later screens agree. When the wrapper reports a user
 * interaction, the device's last known location is reverse geocoded, and the first address found
 * is shown as the pickup. The options menu opens the trip history, the card list and the About
 * screen.
 */
package com.priravex.passengerapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.priravex.passengerapp.model.AddressModel;

import java.util.List;
import java.util.Locale;

/**
 * The main screen: shows the passenger's current order and, after a long press on the map area,
 * the pickup address geocoded from the device's last known location.
 */
public class MainActivity extends Activity implements TouchableWrapper.UpdateMapAfterUserInterection {
	SessionManager sessionManager;
	Geocoder mGeocoder;

	TextView mPickupTextView;
	TextView mOrderTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content sits inside the wrapper, which reports long presses back to this activity.
		TouchableWrapper touchableWrapper = new TouchableWrapper(this);
		getLayoutInflater().inflate(R.layout.activity_main, touchableWrapper);
		setContentView(touchableWrapper);

		TextView title = (TextView) findViewById(R.id.actionbarTitle);
		title.setText(R.string.app_name);
		mPickupTextView = (TextView) findViewById(R.id.txtv_pickup_address);
		mOrderTextView = (TextView) findViewById(R.id.txtv_order);

		sessionManager = new SessionManager(getApplicationContext());
		mGeocoder = new Geocoder(this, Locale.getDefault());

		// An order handed over by the trip history becomes the session's current order.
		int orderNo = getIntent().getIntExtra(TripHistoryActivity.ORDER_NO, 0);
		// Zero is both the extra's default and the session's "no order" value, so only a positive
		// number replaces the stored order. For example, ORDER_NO 42 with IS_SCHEDULED true stores
		// 42 and shows the scheduled text formatted with 42.
		if (orderNo > 0) {
			sessionManager.setOrderNo(orderNo);
		}
		if (sessionManager.getOrderNo() > 0) {
			boolean isScheduled = getIntent().getBooleanExtra(TripHistoryActivity.IS_SCHEDULED, false);
			mOrderTextView.setText(getString(isScheduled ? R.string.text_scheduled_order : R.string.text_current_order,
					sessionManager.getOrderNo()));
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
	}

	@Override
	public void onUpdateMapAfterUserInterection() {
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			Location location = null;
			// Only enabled providers are asked, in the order returned. The first one with a last
			// location wins, and later ones are skipped.
			for (String provider : locationManager.getProviders(true)) {
				if (location == null) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
			// With no fix yet, the pickup text keeps whatever it showed before.
			if (location == null) {
				return;
			}
			// At most one address is requested. The geocoder may return an empty list, or throw
			// when no geocoding service is reachable.
			List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				AddressModel pickup = new AddressModel(addresses.get(0));
				mPickupTextView.setText(pickup.getAddress());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_trip_history) {
			startActivity(new Intent(getApplicationContext(), TripHistoryActivity.class));
		} else if (id == R.id.action_payment) {
			startActivity(new Intent(getApplicationContext(), CreditCardListActivity.class));
		} else if (id == R.id.action_about) {
			startActivity(new Intent(getApplicationContext(), AboutActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Returning true tells the framework the item was handled; unknown items fall through to
		// the default handling above.
		return true;
	}
}
