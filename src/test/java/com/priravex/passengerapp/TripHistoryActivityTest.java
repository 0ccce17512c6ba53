/*
 * Tests of the paged trip history list for a seeded passenger with seven orders. loadAll keeps
 * scrolling to the last row so that pages load, waiting for 3, then 6, then 7 rows. The tests then
 * find rows by order number, render them through the adapter and tap them. A tap opens the main
 * screen for a live scheduled order or asks to cancel another. Taps have no effect while the
 * session already holds an order, or when the pickup time isn't in the expected form.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TripHistoryActivityTest extends AppTest {

	/** Scrolls to the end until the list stops growing, and returns it. */
	private static ListView loadAll(TripHistoryActivity activity) throws Exception {
		ListView list = activity.getListView();
		// Each wait needs the selection on the last row to trigger the next page, so setSelection
		// sits inside the polled lambda and is repeated every round.
		for (int total : new int[] { 3, 6, 7 }) {
			waitFor(() -> {
				list.setSelection(list.getCount() - 1);
				return list.getCount() == total;
			});
		}
		return list;
	}

	private static int position(ListView list, int orderNo) {
		for (int i = 0; i < list.getCount(); i++) {
			// The adapter's items are the orders' JSON objects; optInt gives 0 when orderNo is
			// missing.
			if (((JSONObject) list.getItemAtPosition(i)).optInt("orderNo") == orderNo) {
				return i;
			}
		}
		// The result is -1 when the order is absent; callers pass only order numbers known to be
		// listed.
		return -1;
	}

	private static View tap(ListView list, int orderNo) {
		int position = position(list, orderNo);
		list.setSelection(position);
		shadowOf(list).populateItems();
		// A null convertView makes the adapter build a fresh row, so the row can be read and
		// clicked even when the list has not laid it out as a child.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void pagesLoadAsTheListScrollsAndStopAfterTheLast() throws Exception {
		login("ann@priravex.example.com", "secret1");
		ListView list = loadAll(start(TripHistoryActivity.class));
		// Twenty more scrolls to the end, with the looper idled between them, give any further
		// page time to arrive. The count stays at 7, so no rows are added after the last order.
		for (int i = 0; i < 20; i++) {
			list.setSelection(list.getCount() - 1);
			// A condition that is true at once makes waitFor idle the main looper a single time.
			waitFor(() -> true);
			Thread.sleep(10);
		}
		assertEquals(7, list.getCount());
		// The newest order comes first.
		assertEquals(1007, ((JSONObject) list.getItemAtPosition(0)).optInt("orderNo"));

		View row = list.getAdapter().getView(position(list, 1003), null, list);
		assertEquals("#1003 DRIVER_CANCEL", text(row, R.id.item_statusText));
		// Only the shape of the time is checked, not its value.
		assertTrue(text(row, R.id.item_timeText).matches("Pickup time: \\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}"));
		assertEquals("Pickup: 11 Penn Plaza, New York, NY, 10001", text(row, R.id.item_pickupText));
		assertEquals("Driver: Dan Driver", text(row, R.id.item_driverText));
		row = list.getAdapter().getView(position(list, 1001), null, list);
		// Unlike the row for 1003, this pickup line has no ZIP, so it ends at the state.
		assertEquals("Pickup: 350 5th Ave, New York, NY", text(row, R.id.item_pickupText));
		assertEquals("Total: $23.50", text(row, R.id.item_total));
	}

	@Test
	public void scheduledOrderOverHalfAnHourAwayIsCancelled() throws Exception {
		login("ann@priravex.example.com", "secret1");
		TripHistoryActivity activity = start(TripHistoryActivity.class);
		ListView list = loadAll(activity);
		// Tapping 1005 asks for confirmation before cancelling it.
		tap(list, 1005);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel order #1005?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming closes the screen. A fresh activity then loads the list again to show the
		// order's new status.
		waitFor(activity::isFinishing);

		list = loadAll(start(TripHistoryActivity.class));
		View row = list.getAdapter().getView(position(list, 1005), null, list);
		assertEquals("#1005 CANCELLED", text(row, R.id.item_statusText));
	}

	@Test
	public void liveScheduledOrderWithinHalfAnHourOpensMainScreen() throws Exception {
		login("ann@priravex.example.com", "secret1");
		TripHistoryActivity activity = start(TripHistoryActivity.class);
		ListView list = loadAll(activity);
		tap(list, 1007);
		// Tapping 1007 opens nothing. Tapping 1006 hands its number and the scheduled flag to the
		// main screen and closes the history.
		assertNull(shadowOf(application).getNextStartedActivity());
		tap(list, 1006);
		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1006, intent.getIntExtra(TripHistoryActivity.ORDER_NO, 0));
		assertTrue(intent.getBooleanExtra(TripHistoryActivity.IS_SCHEDULED, false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tapsAreIgnoredWhileTheSessionHoldsAnOrder() throws Exception {
		login("ann@priravex.example.com", "secret1");
		// With an order already in the session, neither the tap that would open the main screen
		// nor the one that would ask to cancel has any effect.
		new SessionManager(application).setOrderNo(2001);
		ListView list = loadAll(start(TripHistoryActivity.class));
		tap(list, 1006);
		tap(list, 1005);
		assertNull(shadowOf(application).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ordersWithoutAnIsoPickupTimeAreListedAndIgnoreTaps() throws Exception {
		// One page of two orders: one with an empty pickup time and one with free text. Both are
		// listed, and the text is shown as given.
		serveInTurn("200 [{\"orderNo\":8,\"orderStatus\":1,\"pickupTime\":\"\"},"
				+ "{\"orderNo\":9,\"orderStatus\":1,\"isScheduledJob\":true,\"pickupTime\":\"today 10:30\"}]");
		TripHistoryActivity activity = start(TripHistoryActivity.class);
		ListView list = activity.getListView();
		// loadAll is not used here because this list has only these two rows.
		waitFor(() -> list.getCount() == 2);
		assertEquals("Pickup time: today 10:30", text(tap(list, 9), R.id.item_timeText));
		// trim is used because an empty time leaves just the label, possibly with a trailing
		// space.
		assertEquals("Pickup time:", text(tap(list, 8), R.id.item_timeText).trim());
		assertNull(shadowOf(application).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
