/*
 * Shows the passenger's past and scheduled orders as a paged list of JSON objects fetched from the
 * server, and lets a tap on a scheduled order either reopen it or cancel it. onResume empties the
 * adapter and requests page 0. An EndlessScrollListener then asks for later pages while moreJobs
 * stays true. OrderListResponseHandler hands each returned array to populateListView, which
 * appends it and clears moreJobs on a short page. MyListAdapter builds each row from the order's
 * JSON fields, with labels that depend on Common.PARTNER_NAME, and cancelOrder sends a PUT and
 * closes the screen on success.
 */
package com.priravex.passengerapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.model.OrderStatus;
import com.priravex.passengerapp.util.EndlessScrollListener;
import com.priravex.passengerapp.util.MyLog;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripHistoryActivity extends ListActivity {

	private static final String LOGTAG = "OrderActivity";

	/**
	 * Serves both as the JSON key read from each order object and as the Intent extra key under
	 * which the order number is passed to MainActivity.
	 */
	public static final String ORDER_NO = "orderNo";
	public static final String IS_SCHEDULED = "isScheduled";

	private MyListAdapter adapter;

	/**
	 * Sets both the request size and the start offset: page n asks for start n*3, so page 2 sends
	 * start=6 and size=3. A page returning fewer than 3 orders marks the end of the list.
	 */
	private static final int PAGE_SIZE = 3;
	/**
	 * Reset to true in onResume, set false by populateListView on a short page, and read by the
	 * scroll listener to decide whether to request another page.
	 */
	private boolean moreJobs = true;
	/**
	 * One handler instance serves every page request, so all responses flow back through the same
	 * populateListView call.
	 */
	private OrderListResponseHandler listResponseHandler;

	private SessionManager sessionMgr;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_trip_history);

		setCustomActionBar();

		sessionMgr = new SessionManager(getApplicationContext());

		adapter = new MyListAdapter(this, new ArrayList<JSONObject>());
		setListAdapter(adapter);

		listResponseHandler = new OrderListResponseHandler(this);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// While the session holds a positive order number, every row tap returns at once
				// and nothing opens.
				if (sessionMgr.getOrderNo() > 0) {
					return;
				}

				JSONObject object = adapter.getItem(position);

				final int orderNo = object.optInt(ORDER_NO, 0);
				OrderStatus orderStatus = OrderStatus.fromCode(object
						.optInt("orderStatus"));

				boolean isScheduledJob = object.optBoolean("isScheduledJob",
						false);

				// Taps on orders that are not scheduled jobs do nothing; only scheduled jobs with
				// a non-empty pickupTime go further.
				if (isScheduledJob) {

					String statusTimeStr = object.optString("pickupTime", "");
					if (!TextUtils.isEmpty(statusTimeStr)) {
						DateTime statusTime;
						try {
							statusTime = new DateTime(statusTimeStr);
						} catch (IllegalArgumentException e) {
							// a pickup time that is not ISO counts as none
							return;
						}
						DateTime now = new DateTime();
						// The count is positive when pickup is in the future and negative once it
						// has passed. With pickup at 10:45 and now 10:20 it is 25, taking the open
						// branch; at now 10:00 it is 45, taking the cancel-dialog branch. A pickup
						// already past also lands in the first branch.
						Minutes minutes = Minutes
								.minutesBetween(now, statusTime);
						if (minutes.getMinutes() <= 30) {
							// Only these active statuses reopen the order; any other status inside
							// the 30-minute window leaves the tap without effect.
							if (orderStatus == OrderStatus.NEW
									|| orderStatus == OrderStatus.ASSIGNED
									|| orderStatus == OrderStatus.ACCEPTED
									|| orderStatus == OrderStatus.STARTED
									|| orderStatus == OrderStatus.PICKUP
									|| orderStatus == OrderStatus.ONBOARD) {
								// open MainActivity
								Intent intent = new Intent(
										getApplicationContext(),
										MainActivity.class);
								intent.putExtra(ORDER_NO, orderNo);
								intent.putExtra(IS_SCHEDULED, true);
								startActivity(intent);
								// Finishing removes the history screen, so backing out of
								// MainActivity does not return here.
								finish();
							}
						} else {
							// An order more than 30 minutes away gets a confirmation dialog unless
							// it is already cancelled; "Yes" starts the cancel request and "No"
							// just closes the dialog.
							if(orderStatus != OrderStatus.CANCELLED) {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(
									TripHistoryActivity.this);
							alertDialog.setTitle(R.string.title_dialog_cancel_order);
							alertDialog
									.setMessage(String
											.format(getString(R.string.msg_dialog_cancel_order),
													orderNo));
							alertDialog.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											cancelOrder(orderNo);
										}
									});
							alertDialog.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									});
							alertDialog.show();
							}
						}
					}
				}

			}

		});
	}

	/**
	 * Shows a modal progress dialog, then sends a PUT to the cancel endpoint for this order with
	 * the user id, the CANCELLED status code and the device UUID. The dialog is dismissed on every
	 * outcome: success, HTTP failure, or an exception thrown while building the request.
	 */
	private void cancelOrder(final int orderNo) {
		final ProgressDialog dialog = ProgressDialog.show(this, null,
				getString(R.string.msg_saving));
		try {
			RequestParams params = new RequestParams();
			params.put("userId", String.valueOf(sessionMgr.getUserId()));
			params.put("status",
					String.valueOf(OrderStatus.CANCELLED.getCode()));
			params.put("deviceUUID", sessionMgr.getDeviceUUID());

			PriravexRestClient.put("api/passengerEhailJobCancel/"
					+ String.valueOf(orderNo), params,
					new JsonObjectResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							dialog.dismiss();
							// On success the activity closes rather than reloading the list.
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable e, JSONObject errorResponse) {
							dialog.dismiss();
							// The exact-class check means only a HttpHostConnectException itself
							// gets the generic network message; any other throwable, subclasses
							// included, goes to the else branch.
							if (e.getClass() == HttpHostConnectException.class) {
								String msg = getString(R.string.msg_network_error);
								MyTool.showAlertForSeconds(
										TripHistoryActivity.this, msg);
							} else {
								// Prefers the server's "msg" field from the error body; when that
								// is absent or empty, the exception's localized message is shown
								// instead.
								String msg = "";
								if (errorResponse != null) {
									msg = errorResponse.optString("msg", "");
								}
								if (!TextUtils.isEmpty(msg)) {
									MyTool.showAlertForSeconds(
											TripHistoryActivity.this, msg);
								} else {
									MyTool.showAlertForSeconds(
											TripHistoryActivity.this,
											e.getLocalizedMessage());
								}
							}
							e.printStackTrace();
						}

					});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
		}
	}

	/*---------------------------------------------------------------------------------------------------------
	//UI Implementation
	---------------------------------------------------------------------------------------------------------*/
	private void setCustomActionBar() {
		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(R.string.title_activity_trip_history);

		Button backButton = (Button) findViewById(R.id.actionbar_left_button);
		backButton.setVisibility(View.VISIBLE);
		// The "pomp" partner keeps the button text from the layout; every other partner shows the
		// back label.
		if(!"pomp".equals(Common.PARTNER_NAME)){
			backButton.setText(R.string.button_back);
		}
		
		Drawable img = getApplicationContext().getResources().getDrawable(
				R.drawable.back);
		// setCompoundDrawables draws with the drawable's existing bounds, so the 60x60 bounds must
		// be set first or the icon would not appear.
		img.setBounds(0, 0, 60, 60);
		backButton.setCompoundDrawables(img, null, null, null);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume rebuilds the list from scratch, so orders changed elsewhere show their
		// current state after returning to this screen.
		adapter.clear();
		moreJobs = true;
		getOrders(0);

		// A new listener replaces the previous one on every resume; it loads further pages only
		// while moreJobs is true.
		getListView().setOnScrollListener(new EndlessScrollListener(0) {

			@Override
			protected void loadMoreData(int nextPage) {
				getOrders(nextPage);
			}

			@Override
			protected boolean hasMoreDataToLoad() {
				return moreJobs;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	private class MyListAdapter extends ArrayAdapter<JSONObject> {
		private final Context context;

		public MyListAdapter(Context context, List<JSONObject> values) {
			super(context, R.layout.order_item_view, values);
			this.context = context;
		}

		/**
		 * Missing JSON fields fall back to empty strings, or to -1 for the status, so a sparse
		 * order still renders with blank values instead of throwing.
		 */
		public void populateJobItemView(View rowView, JSONObject jsonObj) {
			int orderNo = jsonObj.optInt("orderNo");
			boolean isDispatch = jsonObj.optBoolean("isDispatch");
			int orderStatus = jsonObj.optInt("orderStatus", -1);
			String orderTime = jsonObj.optString("orderTime", "");
			String pickupTime = jsonObj.optString("pickupTime", "");
			String driverName = jsonObj.optString("firstName", "") + " "
					+ jsonObj.optString("lastName", "");
			String phone = jsonObj.optString("phone", "");
			String totalAmount = jsonObj.optString("totalAmount", "");
			String vehicleName = jsonObj.optString("vehicleName", "");

			String pickupAddress;
			// Dispatch orders join four address parts with commas, so missing parts leave empty
			// segments, as in "12 Main St, , , ". Other orders use the single passengerLocation
			// string.
			if (isDispatch) {
				pickupAddress = String.format("%s, %s, %s, %s",
						jsonObj.optString("pickupAddress", ""),
						jsonObj.optString("pickupCity", ""),
						jsonObj.optString("pickupState", ""),
						jsonObj.optString("pickupZip", ""));
			} else {
				pickupAddress = jsonObj.optString("passengerLocation", "");
			}

			// For "pomp" a static map thumbnail is loaded, reading passengerLoc as longitude at
			// index 0 and latitude at index 1. A missing array throws inside the try and the row
			// simply keeps its layout image.
			if ("pomp".equals(Common.PARTNER_NAME)) {
				try {

					ImageView mapImageView = (ImageView) rowView.findViewById(R.id.mapimage);

					JSONArray loc = jsonObj.optJSONArray("passengerLoc");
					double lat = loc.optDouble(1);
					double lng = loc.optDouble(0);

					String url = String
							.format(Locale.getDefault(),
									"http://maps.google.com/maps/api/staticmap?center=%f,%f&zoom=15&size=64x64&sensor=false",
									lat, lng);

					MyTool.loadGoogleMapsImage(url, mapImageView,
							MyTool.dpToPx(mapImageView.getResources(), 32));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			TextView statusTextView = (TextView) rowView
					.findViewById(R.id.item_statusText);
			// The status line defaults to the enum name, for example order 42 in ASSIGNED renders
			// as "#42 ASSIGNED" with the number in bold.
			OrderStatus jobStatus = OrderStatus.fromCode(orderStatus);
			String statusText = String.format(Locale.getDefault(),
					"<b>#%d</b> %s", orderNo, jobStatus.name());
			if ("allpro".equals(Common.PARTNER_NAME)) {
				// service wording for the statuses PICKUP to ARRIVED
				switch (jobStatus) {
				case PICKUP:
					statusText = String.format(Locale.getDefault(),
							"<b>#%d</b> Tech Arrived", orderNo);
					break;

				case NO_SHOW:
					statusText = String.format(Locale.getDefault(),
							"<b>#%d</b> Customer No Show", orderNo);
					break;

				case ONBOARD:
					statusText = String.format(Locale.getDefault(),
							"<b>#%d</b> On Service", orderNo);
					break;

				case ARRIVED:
					statusText = String.format(Locale.getDefault(),
							"<b>#%d</b> Service Completed", orderNo);
					break;
				default:
					break;
				}
			}
			statusTextView.setText(Html.fromHtml(statusText));

			TextView timeTextView = (TextView) rowView
					.findViewById(R.id.item_timeText);
			String time = pickupTime;
			// The time label depends on the partner: "pomp" shows the bare time and "allpro" uses
			// the service-time label.
			String timeTextFormat = "<b>"+getString(R.string.pick_up_time)+"</b> %s";
			if ("pomp".equals(Common.PARTNER_NAME)) {
				timeTextFormat = "%s";
			} else if ("allpro".equals(Common.PARTNER_NAME)) {
				timeTextFormat = "<b>"+getString(R.string.label_service_time)+"</b> %s";
			}
			// An ISO timestamp is reformatted as hour:minute followed by month/day/year. A value
			// that fails to parse, including an empty one, is printed unchanged after the stack
			// trace is logged.
			DateTimeFormatter parser = ISODateTimeFormat.dateTime();
			// An ISO pickupTime is shown formatted; an empty or other value is shown as it is.
			String timeDisplay = time;
			try {
				DateTime dt = parser.parseDateTime(time);
				DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm MM/dd/yyyy");
				timeDisplay = dt.toString(fmt);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			String timeText = String.format(timeTextFormat, timeDisplay);
			timeTextView.setText(Html.fromHtml(timeText));

			TextView pickupTextView = (TextView) rowView
					.findViewById(R.id.item_pickupText);
			// The address line follows the same partner pattern: a bold pick-up label by default,
			// no label for "pomp", and a service-location label for "allpro".
			String pickupAddr = String.format("<b>"+getString(R.string.pick_up)+"</b> %s",
					pickupAddress);
			if ("pomp".equals(Common.PARTNER_NAME)) {
				pickupAddr = pickupAddress;
			} else if ("allpro".equals(Common.PARTNER_NAME)) {
				pickupAddr = String.format(
						"<b>"+getString(R.string.label_service_location)+"</b> %s", pickupAddress);
			}
			pickupTextView.setText(Html.fromHtml(pickupAddr));

			// For "allpro" this line shows the vehicle name under a service label instead of the
			// driver's first and last name.
			String driverText = String.format("<b>"+getString(R.string.driver)+"</b> %s", driverName);
			if ("pomp".equals(Common.PARTNER_NAME)) {
				driverText = driverName;
			} else if ("allpro".equals(Common.PARTNER_NAME)) {
				driverText = String.format(
						"<b>"+getString(R.string.service_name)+"</b> %s", vehicleName);
			}
			TextView driverTextView = (TextView) rowView
					.findViewById(R.id.item_driverText);
			driverTextView.setText(Html.fromHtml(driverText));

			TextView totalAmountView = (TextView) rowView
					.findViewById(R.id.item_total);
			String totalAmountText;
			// With no totalAmount, only the bold total label is shown, without the currency
			// symbol.
			if(totalAmount.length()>0){
				totalAmountText=String.format("<b>"+getString(R.string.total)+"</b> "+getString(R.string.currency_symbol) + "%s", totalAmount);
			} else {
				totalAmountText=String.format("<b>"+getString(R.string.total)+"</b> ");
			}
			totalAmountView.setText(Html.fromHtml(totalAmountText));
		}

		/**
		 * Each call inflates a new row and ignores convertView, so every scroll rebuilds the row
		 * and reloads any map image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.order_item_view, parent,
					false);
			JSONObject jsonObj = getItem(position);
			populateJobItemView(rowView, jsonObj);
			return rowView;
		}
	}

	private void populateListView(JSONArray ordersArray) {

		JSONObject[] orders = new JSONObject[ordersArray.length()];
		for (int n = 0; n < ordersArray.length(); n++) {
			try {
				JSONObject object = ordersArray.getJSONObject(n);
				orders[n] = object;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Exactly PAGE_SIZE results leave moreJobs true, so a final full page leads to one more
		// request; that request returns fewer orders and ends paging.
		if (ordersArray.length() < PAGE_SIZE) {
			moreJobs = false;
		}
		// Orders are appended after those already shown, keeping earlier pages in place while
		// scrolling.
		adapter.addAll(orders);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Requests one page of this user's orders; the response goes to the shared
	 * listResponseHandler.
	 */
	private void getOrders(int currentPage) {
		RequestParams params = new RequestParams();
		params.put("start", String.valueOf(currentPage * PAGE_SIZE));
		params.put("size", String.valueOf(PAGE_SIZE));
		int userId = sessionMgr.getUserId();
		MyLog.d(LOGTAG, "passenger userId: " + userId);
		PriravexRestClient.get("api/getPassengerOrder/" + userId, params,
				listResponseHandler);
	}

	/**
	 * Declared static with an explicit reference to the activity, and calls back into it through
	 * populateListView.
	 */
	private static class OrderListResponseHandler extends
			JsonHttpResponseHandler {
		private TripHistoryActivity parent;

		public OrderListResponseHandler(TripHistoryActivity parent) {
			this.parent = parent;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONArray response) {
			// Only a 200 status with a non-null array reaches the list; any other success response
			// is dropped without changing moreJobs.
			if (statusCode == 200) {
				if (response != null) {
					try {
						parent.populateListView(response);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		/**
		 * A failed page request is only logged; the list keeps its current rows and moreJobs keeps
		 * its value, so later scrolling can ask again.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			if (throwable != null)
				throwable.printStackTrace();
		}

	}

}
