/*
 * Lets a user request a password reset by email. resetPassword takes a View so it can serve as a
 * button's click handler; it posts the trimmed email and the build's partner name to the reset
 * endpoint. On success it opens the phone-number screen and closes this one; on failure it shows
 * an alert with a network message, the server's message or the exception text.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity {
	EditText mEmailEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		
		mEmailEditText = (EditText) findViewById(R.id.etxt_email);
		
		setCustomActionBar();
	}

	private void setCustomActionBar() {
		// The "pomp" partner gets a transparent title bar and, below, a back button without a text
		// label.
		if ("pomp".equals(Common.PARTNER_NAME)) {
	    	RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
	    	titlebar.setBackgroundResource(android.R.color.transparent);
	    }
		TextView tv = (TextView) findViewById(R.id.actionbarTitle);
		tv.setText(R.string.title_activity_forgot_password);
		
		Button leftBtn = (Button) findViewById(R.id.actionbar_left_button);
		leftBtn.setVisibility(View.VISIBLE);
		if (!"pomp".equals(Common.PARTNER_NAME))
			leftBtn.setText(R.string.button_back);
		Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.back);
		// The null check guards only setBounds; a null drawable is still passed on, leaving the
		// button without an icon.
		if (img != null)
	    	img.setBounds(0, 0, 60, 60);
		leftBtn.setCompoundDrawables(img, null, null, null);
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void resetPassword(View view) {
		final ProgressDialog dialog = ProgressDialog.show(this, null, this.getString(R.string.msg_saving));
		try {
			RequestParams params = new RequestParams();
			params.put("userEmail", mEmailEditText.getText().toString().trim());

			// always add partner key
			params.put("partner", Common.PARTNER_NAME);
			PriravexRestClient.post("api/passenger/resetPassword", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {					
					dialog.dismiss();
					Intent intent = new Intent(getApplicationContext(), EnterPhoneNumberActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so going back from the
					// phone-number screen skips it.
					finish();					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					// The exact-class comparison means only HttpHostConnectException itself gets
					// the network message; a subclass falls through to the server or exception
					// message.
					if (e.getClass() == HttpHostConnectException.class) {
						String msg = getString(R.string.msg_network_error);
						MyTool.showAlertForSeconds(ForgotPasswordActivity.this, msg);
					} else {								
						String msg = "";
						if (errorResponse != null)
							msg = errorResponse.optString("msg", "");
						if (!TextUtils.isEmpty(msg)) {
							MyTool.showAlertForSeconds(ForgotPasswordActivity.this, msg);
						} else {
							MyTool.showAlertForSeconds(ForgotPasswordActivity.this, e.getLocalizedMessage());
						}
					}
					e.printStackTrace();
				}
			});
		} catch(Exception e) {
			// If building or sending the request throws synchronously, no callback will run, so
			// the dialog has to be dismissed here.
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(ForgotPasswordActivity.this, e.getLocalizedMessage());
		}
	}
}
