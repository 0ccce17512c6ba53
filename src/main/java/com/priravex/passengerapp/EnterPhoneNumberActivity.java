/*
 * Signs a passenger in by phone number in two steps: requesting an SMS code, then submitting that
 * code. The verify button runs verifyPhoneNumber, which posts the number to api/passengerPhone/.
 * The next button runs nextClick, which posts the number and code to validateSMS. An accepted code
 * yields a deviceUUID, which registerUser uses to log in through loginWithUUID; onRegisterFinished
 * then stores the session and opens the main or profile screen. Each request shows a
 * ProgressDialog that is dismissed in its success callback, its failure callback and its catch
 * block, and the last verified number is kept in this activity's private preferences.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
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

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class EnterPhoneNumberActivity extends Activity {

	// UI references.
	EditText phoneNumberEditText;
	EditText codeEditText;
	
	String mPhoneNumber;
	
	SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_phone_number);
		phoneNumberEditText = (EditText) findViewById(R.id.etxt_phone_number);
		codeEditText = (EditText) findViewById(R.id.etxt_verify_code);
		
		sessionManager = new SessionManager(getApplicationContext());

		// If any setup step throws, the exception is printed and the steps after it are skipped,
		// but the activity still opens.
		try {
			setCustomActionBar();
			
			TextView mTxtAgreement = (TextView) findViewById(R.id.txtv_accept_terms);
			// The terms string is HTML; LinkMovementMethod makes the links inside it tappable.
			mTxtAgreement.setText(Html.fromHtml(getString(R.string.privacy_hint_text)));
			mTxtAgreement.setMovementMethod(LinkMovementMethod.getInstance());
			
			setVerifyClickHandler();

			setNextClickHandler();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the front and overwrites the phone field with the
		// last verified number, or with an empty string if none has been saved.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		String phoneNumber = sharedPref.getString("phoneNumber", "");
		phoneNumberEditText.setText(phoneNumber);
	}

	private void setVerifyClickHandler() {
		Button verifyButton = (Button) findViewById(R.id.verify_button);
		verifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				verifyPhoneNumber();
			}

		});
	}
	
	protected void verifyPhoneNumber() {
		String phoneNumber = phoneNumberEditText.getText().toString().trim();

		// An empty number and a number shorter than 10 characters get different error messages;
		// nothing is saved or sent in either case.
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumberEditText.setError(getString(R.string.msg_input_phone_number));
		} else if (phoneNumber.length() < 10) {
			phoneNumberEditText.setError(getString(R.string.msg_input_phone_area_code));
		} else {
			// remember the number for the next visit
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("phoneNumber", phoneNumber);
			editor.commit();
			
			// A leading 1 is treated as the country code: "12125550000" sends local "2125550000"
			// and full "12125550000", while "2125550000" sends itself as local and gains the
			// prefix as full. An 11-character number without a leading 1 is sent unchanged as
			// both.
			String localPhone;
			if (phoneNumber.startsWith("1"))
				localPhone = phoneNumber.substring(1);
			else {
				localPhone = phoneNumber;
				if (phoneNumber.length() == 10)
					phoneNumber = "1" + phoneNumber;
			}
			sendVerifyCode(localPhone, phoneNumber);
		}
	}

	private void sendVerifyCode(String localPhone, String phoneNumber) {
		// Shown before the request starts; every exit path below dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(EnterPhoneNumberActivity.this, null,
				getString(R.string.msg_sending_code));
		
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phoneNumber);
			params.put("localPhone", localPhone);
			// The country field is fixed to "1", which matches the prefix added above.
			params.put("county", "1");
			params.put("deviceModel", Build.MODEL);
			params.put("osVersion", Build.VERSION.RELEASE);
			// The partner is sent only when its name is longer than one character.
			if (Common.PARTNER_NAME.length() > 1)
				params.put("partner", Common.PARTNER_NAME);
			
			PriravexRestClient.post("api/passengerPhone/", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					onSendVerifyCodeFinished(response);
				}
			    
				@Override
	    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    				dialog.dismiss();
	    				// Only an exact HttpHostConnectException, not a subclass, gets the network
	    				// error text. Any other failure shows the server's "msg" when present,
	    				// otherwise the throwable's own message.
	    				if (throwable.getClass() == HttpHostConnectException.class) {
	    					String msg = getString(R.string.msg_network_error);
						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
					} else { 
						String msg = "";
						if (errorResponse != null)
	    						msg = errorResponse.optString("msg", "");
	    					if (!TextUtils.isEmpty(msg)) {
	    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
	    					} else {
	    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, throwable.getLocalizedMessage());
	    					}
					}
					
					if (throwable != null) {
						throwable.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, e.getLocalizedMessage());
			dialog.dismiss();
		}
	}
	
	/**
	 * An HTTP success can still be a refusal. Any "code" other than 1, including a missing code
	 * (-1), shows the server message or the generic error. Code 1 shows only an optional message,
	 * and the user then types the code and presses next.
	 */
	protected void onSendVerifyCodeFinished(JSONObject response) {
		if (response == null) {
			String responseMsg = getString(R.string.msg_unknown_error);
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
			return;
		}
		
		// user response
		if (response.optInt("code", -1) != 1) {
			String responseMsg = response.optString("msg", getString(R.string.msg_unknown_error));
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
			return;
		}
		String responseMsg = response.optString("msg", "");
		if (!TextUtils.isEmpty(responseMsg)) {
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
		}
	}

	private void setNextClickHandler() {
		Button mNextBtn = (Button) findViewById(R.id.sign_in_button);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				nextClick();
			}

		});
	}
	
	private void setCustomActionBar() {
		if ("pomp".equals(Common.PARTNER_NAME)) {
			RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
			titlebar.setBackgroundResource(android.R.color.transparent);
		}
	    
		// action bar
		TextView textViewTitle = (TextView) findViewById(R.id.actionbarTitle);
		textViewTitle.setText(R.string.title_activity_login);
	}

	/**
	 * Checks the phone number and verification code fields and, if both are
	 * filled in, sends the code to the server for validation.
	 */
	private void nextClick() {
		String phoneNumber = phoneNumberEditText.getText().toString().trim();
		String codeString = codeEditText.getText().toString().trim();

		// Check for a valid phone number
		if (TextUtils.isEmpty(phoneNumber)) {
			phoneNumberEditText.requestFocus();
			phoneNumberEditText.setError(getString(R.string.msg_input_phone_number));
		} else if (TextUtils.isEmpty(codeString)) {
			codeEditText.requestFocus();
			codeEditText.setError(getString(R.string.msg_input_verify_code));
		} else {
			// Applies the same prefixing rule as verifyPhoneNumber, so validation uses the same
			// full number that the code was sent to: "2125550000" becomes "12125550000".
			if (!phoneNumber.startsWith("1"))
				if (phoneNumber.length() == 10)
					phoneNumber = "1" + phoneNumber;
			
			validateCode(phoneNumber, codeString);
		}
	}

	private void validateCode(String phoneNumber, String codeString) {
		final ProgressDialog dialog = ProgressDialog.show(EnterPhoneNumberActivity.this, null,
				getString(R.string.msg_validating_code));
		
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phoneNumber);
			params.put("code", codeString);

			// The number and code are checked by the server; a local empty check is the only
			// client-side validation of the code.
			PriravexRestClient.post("api/passenger/validateSMS/", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					onValidateCodeFinished(response);
				}
			    
				@Override
	    			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	    				dialog.dismiss();
	    				if (throwable.getClass() == HttpHostConnectException.class) {
	    					String msg = getString(R.string.msg_network_error);
						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
					} else { 
						String msg = "";
						if (errorResponse != null)
	    						msg = errorResponse.optString("msg", "");
	    					if (!TextUtils.isEmpty(msg)) {
	    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
	    					} else {
	    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, throwable.getLocalizedMessage());
	    					}
					}
					
					if (throwable != null) {
						throwable.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			if (e != null) {
				e.printStackTrace();
			}
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, e.getLocalizedMessage());
		}
	}
	
	protected void onValidateCodeFinished(JSONObject response) {
		if (response == null) {
			String responseMsg = getString(R.string.msg_unknown_error);
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
			return;
		}
		
		// check whether the code was accepted
		if (response.optInt("code", -1) != 1) {
			String responseMsg = response.optString("msg", getString(R.string.msg_unknown_error));
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
		} else {
			// optString returns "" for a missing key, so a response without these fields still
			// reaches registerUser.
			String deviceUUID = response.optString("deviceUUID");
			String userId = response.optString("userId");
			registerUser(deviceUUID, userId);
		}
	}
			    
	private void registerUser(String deviceUUID, String userId) {
		final ProgressDialog dialog = ProgressDialog.show(EnterPhoneNumberActivity.this, null,
				getString(R.string.msg_logging_in));
		
		try {
			// The UUID from validation becomes the last path segment of the login URL, and no
			// other parameters are sent.
			String apiUrl = "api/passenger/loginWithUUID/" + deviceUUID;
			PriravexRestClient.get(apiUrl, null, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					onRegisterFinished(response);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					dialog.dismiss();
    				if (throwable.getClass() == HttpHostConnectException.class) {
    					String msg = getString(R.string.msg_network_error);
					MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
				} else { 
					String msg = "";
					if (errorResponse != null)
    						msg = errorResponse.optString("msg", "");
    					if (!TextUtils.isEmpty(msg)) {
    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, msg);
    					} else {
    						MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, throwable.getLocalizedMessage());
    					}
				}
				
				if (throwable != null) {
					throwable.printStackTrace();
				}
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			if (e != null) {
				e.printStackTrace();
			}
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, e.getLocalizedMessage());
		}
	}
	
	protected void onRegisterFinished(JSONObject response) {
		if (response == null) {
			String responseMsg = getString(R.string.msg_unknown_error);
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
			return;
		}
		
		// check whether login succeeded
		if (response.optInt("code", -1) != 1) {
			String responseMsg = response.optString("msg", getString(R.string.msg_unknown_error));
			MyTool.showAlertForSeconds(EnterPhoneNumberActivity.this, responseMsg);
			return;
		}

		// store the login session
		sessionManager.createLoginSession(response);

		// start main activity, or the profile screen if no first name is known yet
		String firstName = sessionManager.getFirstName();
		// MainActivity finishes this screen. ProfileActivity leaves it on the back stack, so
		// pressing back returns to sign-in.
		if (!TextUtils.isEmpty(firstName)) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_sign_up) {
			startActivity(new Intent(getApplicationContext(), SignUpActivity.class));
			return true;
		} else if (id == R.id.action_forgot_password) {
			startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
			return true;
		}
		// Settings is consumed without any action; other items go to the default handling.
		return id == R.id.action_settings || super.onOptionsItemSelected(item);
	}
}
