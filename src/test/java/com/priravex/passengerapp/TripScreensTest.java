/*
 * Tests of the fare estimate and rating screens, each opened after a seeded login with the extras
 * it reads. The estimate test waits for the server's reply and checks that it is shown as a dollar
 * range from low to high. An unknown destination ZIP gives an alert and leaves the fare empty. The
 * rating tests check the receipt fields. They also check that submitting either finishes the
 * screen or, for an unknown order, shows an alert and keeps the screen open.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

/**
 * Fare estimate and rating a finished job.
 */
public class TripScreensTest extends AppTest {

	private FareEstimateActivity estimate(String toZip) throws Exception {
		login("ann@priravex.example.com", "secret1");
		// The extras describe the route and options for the estimate. Only toZip varies between
		// the two estimate tests, and it decides whether the server returns a fare or an error.
		Intent intent = new Intent(application, FareEstimateActivity.class).putExtra("from", "11 Penn Plaza")
				.putExtra("fromCity", "New York").putExtra("fromState", "NY").putExtra("fromZip", "10001")
				.putExtra("to", "JFK Terminal 4").putExtra("toZip", toZip).putExtra("carType", 1).putExtra("passengerNumber", 2);
		return start(FareEstimateActivity.class, intent);
	}

	@Test
	public void fareEstimateShowsTheServersRange() throws Exception {
		FareEstimateActivity activity = estimate("11430");
		TextView fare = (TextView) activity.findViewById(R.id.txt_fare_estimate);
		waitFor(() -> fare.getText().length() > 0);
		// Example: "$25 - 40" becomes {"25", "40"} once the dollar sign is dropped. Both bounds
		// must be whole numbers, or parseInt throws.
		String[] range = fare.getText().toString().substring(1).split(" - ");
		assertTrue(fare.getText().toString().startsWith("$"));
		assertTrue(Integer.parseInt(range[0]) < Integer.parseInt(range[1]));
		assertEquals("11 Penn Plaza", ((TextView) activity.findViewById(R.id.txt_from)).getText().toString());
	}

	@Test
	public void fareEstimateForUnknownZipAlerts() throws Exception {
		FareEstimateActivity activity = estimate("99999");
		assertEquals("Unknown ZIP code", awaitAlert());
		// When the request fails, nothing is written to the fare view.
		assertEquals(0, ((TextView) activity.findViewById(R.id.txt_fare_estimate)).getText().length());
	}

	private RateJobActivity rate(int orderNo, String promotion) throws Exception {
		login("ann@priravex.example.com", "secret1");
		// The amounts are passed as strings; the total shown is the fare extra with a dollar sign,
		// so "23" becomes "$23".
		Intent intent = new Intent(application, RateJobActivity.class).putExtra("arriveTime", "14:05 03/03/2026")
				.putExtra("baseAmount", "20").putExtra("tipAmount", "3").putExtra("promotionAmount", promotion)
				.putExtra("fare", "23").putExtra("driverName", "Dan Driver").putExtra("orderNo", orderNo);
		return start(RateJobActivity.class, intent);
	}

	@Test
	public void rateJobShowsReceiptAndSendsRating() throws Exception {
		RateJobActivity activity = rate(1001, "0");
		// With a promotion of "0" the credit row is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.label_credit).getVisibility());
		assertEquals("$23", ((TextView) activity.findViewById(R.id.txt_total_amount)).getText().toString());
		assertEquals("Dan Driver", ((TextView) activity.findViewById(R.id.txtv_driver_name)).getText().toString());
		((RatingBar) activity.findViewById(R.id.ratingBar1)).setRating(4);
		type(activity, R.id.etxt_comment, "Smooth ride");
		// The submit view is clicked by id, since click only finds buttons by their text.
		activity.findViewById(R.id.btn_submit_rate).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void rateJobOfUnknownOrderAlertsAndStays() throws Exception {
		RateJobActivity activity = rate(9999, "2");
		// A non-zero promotion is shown in its own field with a dollar sign.
		assertEquals("$2", ((TextView) activity.findViewById(R.id.txt_promotion_amount)).getText().toString());
		activity.findViewById(R.id.btn_submit_rate).performClick();
		assertEquals("Unknown order", awaitAlert());
		assertFalse(activity.isFinishing());
	}
}
