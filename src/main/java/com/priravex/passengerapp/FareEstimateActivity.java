/*
 * Reads trip details passed in by the launching screen, shows the pickup, destination and car
 * type, and asks the server for a fare estimate for that trip. onCreate fills the trip fields from
 * the intent extras, binds the views, creates the session manager and only then calls
 * getFareEstimate, because the request reads the user id, device UUID and partner from the
 * session. The request runs asynchronously; its handler dismisses the progress dialog and either
 * writes the fare range into the estimate view or shows an alert. Both back buttons simply finish
 * the screen.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyLog;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FareEstimateActivity extends Activity {
	protected static final String LOG_TAG = "FareEstimateActivity";
	
	/**
	 * The trip fields are set only from the intent extras; without an extras bundle they stay
	 * null.
	 */
	String mFrom;
	String mTo;
	String mFromZip;
	String mToZip;
	String mFromCity;
	String mToCity;
	String mFromState;
	String mToState;
	/**
	 * Read with Bundle.getInt, so a missing key gives 0; both are sent to the server as decimal
	 * strings.
	 */
	int mCarType;
	int mPassengerNumber;	
	String mCarTypeValue;
	
	int autoTip;
	
	SessionManager sessionManager;
	
	TextView mTextFrom;
	TextView mTextTo;
	TextView mTextFareEstimate;
	TextView mCarNote;
	Button mRequestButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fare_estimate);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mFrom = bundle.getString("from");
			mTo = bundle.getString("to");
			mFromCity = bundle.getString("fromCity");
			mToCity = bundle.getString("toCity");
			mFromState = bundle.getString("fromState");
			mToState = bundle.getString("toState");
			mFromZip = bundle.getString("fromZip");
			mToZip = bundle.getString("toZip");
			
			mCarType = bundle.getInt("carType");
			mCarTypeValue = bundle.getString("carTypeValue");
			mPassengerNumber = bundle.getInt("passengerNumber");
		}

		mTextFrom = (TextView) findViewById(R.id.txt_from);
		mTextTo= (TextView) findViewById(R.id.txt_to);
		mTextFareEstimate = (TextView) findViewById(R.id.txt_fare_estimate);
		mCarNote = (TextView) findViewById(R.id.txt_car_type);
		mRequestButton = (Button) findViewById(R.id.btn_request);
		
		mTextFrom.setText(mFrom);
		mTextTo.setText(mTo);
		mCarNote.setText(mCarTypeValue);
		
		if ("steady".equals(Common.PARTNER_NAME)) {
			mRequestButton.setBackgroundColor(Color.parseColor("#00a0fc"));
		}
		
		// Must exist before getFareEstimate runs, since the request reads the user id, device UUID
		// and partner from it.
		sessionManager = new SessionManager(getApplicationContext());
		setCustomActionBar();
		getFareEstimate();
	}

	private void getFareEstimate() {
		String userId = String.valueOf(this.sessionManager.getUserId());
		String deviceUUID = this.sessionManager.getDeviceUUID();
		// The dialog stays up until one of the response callbacks dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
		try {
			RequestParams params = new RequestParams();
			params.put("userId", userId);
			params.put("deviceUUID", deviceUUID);
			// Street, city and state are joined by single spaces, e.g. "12 Main St",
			// "Springfield", "IL" becomes "12 Main St Springfield IL".
			params.put("from", mFrom + " " + mFromCity + " " + mFromState);
			params.put("to", mTo + " " + mToCity + " " + mToState);
			params.put("fromZip", mFromZip);
			params.put("toZip", mToZip);
			params.put("type", Integer.toString(mCarType));
			params.put("passengerNum", Integer.toString(mPassengerNumber));

			// always add partner key
			String partner = this.sessionManager.getPartner();
			
			// The stored partner is used only when it is longer than one character; otherwise the
			// build's own partner is sent, so the key is always present.
			if (partner != null && partner.length() > 1) {
				params.put("partner", partner);
			} else {
				params.put("partner", Common.PARTNER_NAME);
			}

			MyLog.d(LOG_TAG, "car type:" + mCarType);
			// The post is asynchronous, so getFareEstimate returns at once and the callbacks below
			// run when the response arrives.
			PriravexRestClient.post("api/fareEstimate/", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					int code = response.optInt("code");
					// Only a response code of 1 updates the fare text; any other code leaves the
					// view unchanged, though the dialog is still dismissed.
					if (code == 1) {
						JSONObject data = response.optJSONObject("data");
						int fareEstimateMin = data.optInt("fareEstimateMin");
						int fareEstimateMax = data.optInt("fareEstimateMax");
						String msg = "";
						// Equal bounds show one amount, e.g. 25 and 25 give "$25"; otherwise 20
						// and 30 give "$20 - 30", with the dollar sign only on the first number.
						if (fareEstimateMin == fareEstimateMax) {
							msg = "$" + fareEstimateMin;
						} else {
							msg = "$" + fareEstimateMin + " - " + fareEstimateMax;
						}						
						mTextFareEstimate.setText(msg);
					}					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					String msg = "";
					// A non-empty "msg" from the server's error body is shown in preference to the
					// exception's message.
					if (errorResponse != null)
						msg = errorResponse.optString("msg");
					if (!TextUtils.isEmpty(msg)) {
						MyTool.showAlertForSeconds(FareEstimateActivity.this, msg);
					} else {
						MyTool.showAlertForSeconds(FareEstimateActivity.this, e.getLocalizedMessage());
					}
					
					if (e != null)
						e.printStackTrace();
				}
			});
		} catch (Exception e) {
			if (e != null)
				e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.auto_tip, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void onClickBtn(View v) {
		// Closes the screen, the same as the action-bar back button.
		finish();
	}
	
	private void setCustomActionBar() {
		TextView tv = (TextView) findViewById(R.id.actionbarTitle);
		tv.setText(R.string.title_activity_fare_estimate);
		
		Button leftBtn = (Button) findViewById(R.id.actionbar_left_button);
		leftBtn.setVisibility(View.VISIBLE);
		// The text label is added for every partner except "pomp", which gets only the icon.
		if (!"pomp".equals(Common.PARTNER_NAME))
			leftBtn.setText(R.string.button_back);
		Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.back);
	    // setCompoundDrawables draws with the drawable's own bounds, so without this the icon
	    // would have no size; here it is 60 by 60 pixels.
	    img.setBounds(0, 0, 60, 60);
		leftBtn.setCompoundDrawables(img, null, null, null);
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
