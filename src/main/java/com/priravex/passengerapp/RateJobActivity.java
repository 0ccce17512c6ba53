/*
 * Shows the receipt of a finished job and sends the passenger's star rating and comment for it.
 * onResume fills the receipt views from the launching Intent's extras and takes the order number
 * from them. The rating bar listener keeps the latest star value in a field. The submit button
 * reads the comment box and sends it, the rating, the order number and the session's device and
 * user IDs in one PUT request. A successful reply closes the screen; a failed one keeps it open
 * and shows an alert.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import org.json.JSONObject;

/**
 * An activity shows information for the last finished job and store the rating data.
 */
public class RateJobActivity extends Activity {
	
	SessionManager sessionManager;
	
	/**
	 * Latest value from the rating bar, sent as passengerRating; it keeps the float default 0
	 * until the listener first fires.
	 */
	float mRating;
	
	boolean mLikeDriver;
	boolean mLikeExperience;
	boolean mLikeVehicle;
	
	/**
	 * Set from the "orderNo" extra in onResume, falling back to 0 when the extra is absent, and
	 * read by rateOrder when the request is built.
	 */
	int mOrderNo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_job);
		
		
		// Created before the click handlers are wired so rateOrder can read the device UUID and
		// user ID from it.
		sessionManager = new SessionManager(getApplicationContext());
		setCustomActionBar();
		setClickHandler();
		
	}
	
	private void setClickHandler(){
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar1);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Copies each change, so rateOrder sends whatever the bar showed last.
				mRating = ratingBar.getRating();
			}
			
		});
		
		this.mLikeDriver = true;
		this.mLikeExperience = true;
		this.mLikeVehicle = true;
		
		Button commitButton = (Button) findViewById(R.id.btn_submit_rate);
		commitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rateOrder();
			}
		});
		
	}
	
	protected void rateOrder(){
		// Shown before any work so that every exit path below (success, failure or a synchronous
		// exception) dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
		
		try{
			
			EditText comment = (EditText) findViewById(R.id.etxt_comment);
			// Trimmed, so a comment of only spaces goes out as an empty string.
			String commentStr = comment.getText().toString().trim();
			
			RequestParams params = new RequestParams();
			params.put("orderNo", mOrderNo);
			params.put("passengerRating", mRating);
			params.put("passengerComment", commentStr);
			
			String deviceId = sessionManager.getDeviceUUID();
			params.put("deviceUUID", deviceId);
			
			String userId = String.valueOf(sessionManager.getUserId());
			params.put("userId", userId);
			
			
	        // The success branch does not inspect the response body; any success status closes the
	        // screen.
	        PriravexRestClient.put("api/v2/rateJob", params, new JsonObjectResponseHandler() {

	        	@Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
	        		dialog.dismiss();
					RateJobActivity.this.finish();
					
	            }
	        	
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					// Exact class comparison: only HttpHostConnectException itself, not a
					// subclass, gets the generic network message.
					if(e.getClass() == HttpHostConnectException.class){
						String responseMsg = getString(R.string.msg_network_error);
						MyTool.showAlertForSeconds(RateJobActivity.this, responseMsg);
					}else{
						String responseMsg = "";
						// Prefers the server's "msg" text; when there is no error body or its msg
						// is empty, the exception's own message is shown instead.
						if(errorResponse != null){
							responseMsg = errorResponse.optString("msg","");
						}
						
						if(!TextUtils.isEmpty(responseMsg)){
							MyTool.showAlertForSeconds(RateJobActivity.this, responseMsg);
						}else{
							MyTool.showAlertForSeconds(RateJobActivity.this, e.getLocalizedMessage());
						}
						
					}
	        		e.printStackTrace();
	        	}           
	    	});
		}catch(Exception e){
			// Reached only when building or sending the request throws before the client takes
			// over, so neither async callback runs for this attempt.
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
		}
	}
	
	private void setCustomActionBar() {
		
		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(R.string.title_activity_rate_job);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_job, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
		
		// Get extra data included in the Intent
		Intent intent = getIntent();
		
		// Runs on every resume, so the views are refilled from the same launching Intent each time
		// the activity returns to the foreground.
		TextView txtv_receipt_time = (TextView) findViewById(R.id.txtv_receipt_time);
		TextView txt_base_amount = (TextView) findViewById(R.id.txt_base_amount);
		TextView txt_tip_amount = (TextView) findViewById(R.id.txt_tip_amount);
		
		TextView label_credit = (TextView) findViewById(R.id.label_credit);
		TextView txt_promotion_amount = (TextView) findViewById(R.id.txt_promotion_amount);
		
		TextView txt_total_amount = (TextView) findViewById(R.id.txt_total_amount);
		TextView txtv_driver_name = (TextView) findViewById(R.id.txtv_driver_name);
		
		txtv_receipt_time.setText(intent.getStringExtra("arriveTime"));
		
		// Each amount extra is shown with the currency symbol string prefixed; for example, a
		// "baseAmount" of "12.50" displays as the symbol followed by 12.50.
		String baseAmount = this.getString(R.string.currency_symbol) + intent.getStringExtra("baseAmount");
		String tipAmount = this.getString(R.string.currency_symbol) + intent.getStringExtra("tipAmount");
		String promotionAmount = this.getString(R.string.currency_symbol) + intent.getStringExtra("promotionAmount");
		String fare = this.getString(R.string.currency_symbol) + intent.getStringExtra("fare");
		String driverName = intent.getStringExtra("driverName");
		
		
		txt_base_amount.setText(baseAmount);
		
		txt_tip_amount.setText(tipAmount);
		
		String originalPromotionAmount = intent.getStringExtra("promotionAmount");
		
		// The credit label is hidden when the promotion extra is missing, empty or exactly "0"; a
		// value like "0.00" is not equal to "0" and is shown. In the hidden cases only the label's
		// visibility changes.
		if(!TextUtils.isEmpty(originalPromotionAmount)) {
		
			if ( !originalPromotionAmount.equals("0") ) {
				
				txt_promotion_amount.setText(promotionAmount);
			
			} else {
				
				label_credit.setVisibility(View.GONE);
				
			}
		} else {
			label_credit.setVisibility(View.GONE);
		}
		
		
		
		txt_total_amount.setText(fare);
		
		txtv_driver_name.setText(driverName);
		
		mOrderNo = intent.getIntExtra("orderNo", 0);
		
	}
	
	/**
	 * Hides the soft keyboard using the focused view's window token; with no focused view there is
	 * no token to use, so nothing happens.
	 */
	private void hideKeyboard()   
	{
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    if (view != null)  
	    {  
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
}
