/*
 * Unit tests under Robolectric for views and models that need Android classes but no server, so
 * this class uses its own runner and does not extend AppTest. They cover the segment selector's
 * click reporting and how AddressModel splits a comma-separated string and copies an Address
 * through a Parcel. They also cover OrderModel's pickup and dropoff coordinates, order status
 * lookup by code, the card type taken from a stored name, and how the seek-bar thumb draws itself.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.os.Parcel;
import android.widget.TextView;

import com.elvoro.comboseekbar.CustomThumbDrawable;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.priravex.passengerapp.model.AddressModel;
import com.priravex.passengerapp.model.CreditCardModel;
import com.priravex.passengerapp.model.OrderModel;
import com.priravex.passengerapp.model.OrderStatus;

import io.card.payment.CardType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndModelsTest {

	@Test
	public void segmentViewSelectsOneSegmentAndReportsEachNewChoiceOnce() {
		SegmentView segmentView = new SegmentView(RuntimeEnvironment.getApplication());
		List<Integer> clicks = new ArrayList<Integer>();
		// The listener records each reported index in order.
		segmentView.setOnSegmentViewClickListener((view, index) -> clicks.add(index));
		TextView ten = (TextView) segmentView.getChildAt(1);
		TextView other = (TextView) segmentView.getChildAt(4);
		// This checks the text colour of the second segment before any click.
		assertEquals(0xFF1E88E5, ten.getTextColors().getDefaultColor());
		ten.performClick();
		other.performClick();
		// Clicking the already selected segment reports nothing, so only indexes 1 and 4 are
		// recorded.
		other.performClick();
		assertEquals(List.of(1, 4), clicks);
		// Selecting a segment clears the one selected before.
		assertFalse(ten.isSelected());
		assertTrue(other.isSelected());
		assertEquals("Other", other.getText().toString());
	}

	@Test
	public void addressModelParsesAStringFromTheEnd() {
		AddressModel full = new AddressModel("1 Main St, Apt 2, Springfield, IL, USA");
		// The parts are read from the end: the last is the country, then the state, then the city,
		// and everything before them is joined back with ", " as the address.
		assertEquals("1 Main St, Apt 2", full.getAddress());
		assertEquals("Springfield", full.getCity());
		assertEquals("IL", full.getState());
		assertEquals("USA", full.getCountry());
		AddressModel shortOne = new AddressModel("Springfield, IL");
		// With only two parts, the country and the state get values, the address is empty and the
		// city stays null.
		assertEquals("", shortOne.getAddress());
		assertNull(shortOne.getCity());
		assertEquals("Springfield", shortOne.getState());
		assertEquals("IL", shortOne.getCountry());
	}

	@Test
	public void addressModelFromAnAddressSurvivesAParcel() {
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "350 5th Ave");
		address.setSubLocality("Manhattan");
		address.setPostalCode("10118");
		address.setLatitude(40.7484);
		address.setLongitude(-73.9857);
		AddressModel model = new AddressModel(address);
		// The sub-locality becomes the city, and a missing admin area gives an empty state rather
		// than null.
		assertEquals("Manhattan", model.getCity());
		assertEquals("", model.getState());

		Parcel parcel = Parcel.obtain();
		model.writeToParcel(parcel, 0);
		// Rewinding lets createFromParcel read from the first value written.
		parcel.setDataPosition(0);
		AddressModel copy = AddressModel.CREATOR.createFromParcel(parcel);
		assertEquals("350 5th Ave", copy.getAddress());
		assertEquals("10118", copy.getZipCode());
		assertEquals(40.7484, copy.getCoordinate().getLatitude(), 1e-9);
		assertEquals(-73.9857, copy.getCoordinate().getLongitude(), 1e-9);
	}

	@Test
	public void orderModelBuildsPickupAndDropoffModels() {
		OrderModel order = new OrderModel();
		order.setPickupAddress("1 Front St");
		// Locations are stored as longitude then latitude, while LatLng takes latitude first,
		// which is why the expected values are swapped.
		order.setPassengerLoc(new double[] { -73.99, 40.69 });
		AddressModel pickup = order.getPickupAddressModel();
		assertEquals("1 Front St", pickup.getAddress());
		assertEquals(new LatLng(40.69, -73.99), pickup.getCoordinate());
		order.setDropoffLoc(new Double[] { -73.78, 40.64 });
		assertEquals(new LatLng(40.64, -73.78), order.getDropoffAddressModel().getCoordinate());
		// A null in the boxed array leaves the dropoff without a coordinate rather than throwing.
		order.setDropoffLoc(new Double[] { null, 40.64 });
		assertNull(order.getDropoffAddressModel().getCoordinate());
	}

	@Test
	public void orderStatusFromCode() {
		assertEquals(OrderStatus.ONBOARD, OrderStatus.fromCode(9));
		assertEquals(OrderStatus.REMATCHING_DRIVER, OrderStatus.fromCode(14));
		assertEquals(OrderStatus.NO_ORDER, OrderStatus.fromCode(13));
	}

	@Test
	public void creditCardTypeFollowsTheStoredDisplayName() throws Exception {
		// The name must match the display name exactly: lower-case "visa" does not match and falls
		// back to UNKNOWN.
		assertEquals(CardType.AMEX, new CreditCardModel(new JSONObject().put("type", "American Express")).getCardIoCardType());
		assertEquals(CardType.UNKNOWN, new CreditCardModel(new JSONObject().put("type", "visa")).getCardIoCardType());
	}

	@Test
	public void customThumbDrawableDrawsACircleOfItsColourAndRadius() {
		CustomThumbDrawable thumb = new CustomThumbDrawable(RuntimeEnvironment.getApplication(), Color.RED);
		float radius = thumb.getRadius();
		// The radius is 15 scaled by the display density, and the intrinsic width is twice the
		// radius, truncated to an int.
		assertEquals(15 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density, radius, 1e-3);
		assertEquals((int) (radius * 2), thumb.getIntrinsicWidth());
		thumb.setBounds(0, 0, 100, 40);
		List<float[]> circles = new ArrayList<float[]>();
		// This Canvas subclass records each drawCircle call instead of drawing, so the centre,
		// radius and paint colour can be compared.
		thumb.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float r, Paint paint) {
				circles.add(new float[] { cx, cy, r, paint.getColor() });
			}
		});
		// With bounds of 100 by 40, the circle's centre is expected at (50 + radius, 25), which is
		// one radius to the right of the bounds' horizontal middle.
		assertArrayEquals(new float[] { 50 + radius, 25, radius, Color.RED }, circles.get(0), 1e-3f);
	}
}
