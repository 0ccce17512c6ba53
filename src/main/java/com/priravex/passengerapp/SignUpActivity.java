/*
 * Collects a new passenger's name, email, mobile number with country dialing code and password,
 * registers the account, then logs in with the same credentials. gotoVerifyMobile runs
 * validateInput, which stops at the first bad field and marks it with an error; the registration
 * POST is sent only when every field passes. An accepted registration leads to login, whose reply
 * goes to onRegisterFinished. That method stores the session and opens MainActivity. The partner
 * value sent with the registration and parts of the title bar depend on the partner name in
 * Common.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignUpActivity extends Activity{
	public static final String PHONE = "PHONE";
	public static final String EMAIL = "EMAIL";
	public static final String PASSWORD = "PASSWORD";
	
	CountryCodePicker mCcp;
	
	EditText mFirstNameEditText;
	EditText mLastNameEditText;
	EditText mEmailEditText;
	EditText mMobileEditText;
	EditText mPasswordEditText;
	EditText mCompanyCodeEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		
		
		// The company code field is hidden, yet it is still read as the partner when PARTNER_NAME
		// is "priravex", so that case sends an empty partner.
		mCompanyCodeEditText = (EditText) findViewById(R.id.id_company_code);
		
		mCompanyCodeEditText.setVisibility(View.GONE);
		
		mFirstNameEditText = (EditText) findViewById(R.id.etxt_first_name);
		mLastNameEditText = (EditText) findViewById(R.id.etxt_last_name);
		mEmailEditText = (EditText) findViewById(R.id.etxt_email);
		mMobileEditText = (EditText) findViewById(R.id.etxt_mobile);
		
		mPasswordEditText = (EditText) findViewById(R.id.etxt_password);
		
		mCcp = (CountryCodePicker) findViewById(R.id.ccp);
		
		// The dialing code preselected in the picker depends on the partner name; for other
		// partners the picker keeps its own default.
		if("tfs".equals(Common.PARTNER_NAME)){
			mCcp.setCountryForPhoneCode(52);
		}else if("townow".equals(Common.PARTNER_NAME)){
			mCcp.setCountryForPhoneCode(353);
		}
		
		
		setCustomActionBar();
		
		TextView privacyTextView = (TextView) findViewById(R.id.txtv_sign_up_instruction);
						
		// The privacy hint is an HTML string, and the link movement method makes its links respond
		// to taps.
		privacyTextView.setText(Html.fromHtml(getString(R.string.privacy_hint_text)));
						
		privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		
	}
	
	private void setCustomActionBar() {
		// For one partner the title bar background is made transparent and the back button gets no
		// text label, only the icon.
		if("pomp".equals(Common.PARTNER_NAME)){
			RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titlebar);
			titleBar.setBackgroundResource(android.R.color.transparent);
		}
		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(R.string.title_activity_sign_up);

		
		Button actionBarLeftButton = (Button) findViewById(R.id.actionbar_left_button);
		
		
		actionBarLeftButton.setVisibility(View.VISIBLE);
		
		if(!("pomp".equals(Common.PARTNER_NAME))){
			actionBarLeftButton.setText(R.string.button_back);
		}
		// setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to 60 by
		// 60 pixels here; a null drawable just leaves the left slot empty.
		Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back );
		if(img != null){
			img.setBounds( 0, 0, 60, 60 );
		}
		
		actionBarLeftButton.setCompoundDrawables( img, null, null, null );
		
		actionBarLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Entry point for the sign-up button; nothing is sent unless every check in validateInput
	 * passes.
	 */
	public void gotoVerifyMobile(View view){
		
		boolean valid = validateInput();
		
		if (valid) {
			final String phone = mMobileEditText.getText().toString().trim();
			final String email = mEmailEditText.getText().toString().trim();
			final String first_name = mFirstNameEditText.getText().toString().trim();
			final String last_name = mLastNameEditText.getText().toString().trim();
			// Trimmed here as in validation, so leading and trailing spaces are never part of the
			// password that is sent.
			final String password = mPasswordEditText.getText().toString().trim();
			final String countryCode = mCcp.getSelectedCountryCode();
			
			String partner;
			if(!"priravex".equals(Common.PARTNER_NAME)){
				partner = Common.PARTNER_NAME;
			}else{
				partner = mCompanyCodeEditText.getText().toString().trim();
			}
			
			
			
			// Shown before the request so the success, failure and exception paths can each
			// dismiss it.
			final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
			try{
		        RequestParams params = new RequestParams();
		        params.put("partner", partner);
		        params.put("userEmail", email);
		        params.put("firstName", first_name);
		        params.put("lastName", last_name);
		        params.put("localPhone", phone);
		        params.put("password", password);
		        params.put("countryPhoneCode", countryCode);
		        
		        PriravexRestClient.post("api/v2/passenger/registration", params, new JsonObjectResponseHandler() {

		        	@Override
		            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
		        		dialog.dismiss();
						// A refusal may also come as HTTP success, with a code other than 1.
						if (response.optInt("code", 1) != 1) {
							MyTool.showAlertForSeconds(SignUpActivity.this, response.optString("msg", getString(R.string.msg_unknown_error)));
							return;
						}
						// A reply with no code counts as accepted here because of the default 1
						// above. onRegisterFinished differs: there a missing code defaults to -1
						// and fails.
						login(email, password);
		            }
		        	
		        	@Override
		        	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
		        		dialog.dismiss();
						
						// Exact class match: only a failure to connect to the host gets the
						// generic network message. Other errors show the server's msg or, when
						// that is empty, the exception text.
						if(e.getClass() == HttpHostConnectException.class){
							String responseMsg = getString(R.string.msg_network_error);
							MyTool.showAlertForSeconds(SignUpActivity.this, responseMsg);
						}else{
							String responseMsg = "";
							if(errorResponse != null){
								responseMsg = errorResponse.optString("msg","");
							}
							
							if(!TextUtils.isEmpty(responseMsg)){
								MyTool.showAlertForSeconds(SignUpActivity.this, responseMsg);
							}else{
								MyTool.showAlertForSeconds(SignUpActivity.this, e.getLocalizedMessage());
							}
							
						}
		        		e.printStackTrace();
		        	}           
		    	});
			}catch(Exception e){
				// Reached only if building or sending the request throws synchronously, in which
				// case neither callback runs.
				dialog.dismiss();
				e.printStackTrace();
				MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
			}
		
		}
	}
	

	/**
	 * Checks run in a fixed order. All required fields come first (first name, last name, email,
	 * mobile, password), then mobile format, password length and email format. The first failure
	 * focuses that field, shows its error and ends the check, so each attempt shows only one
	 * error.
	 */
	private boolean validateInput() {
		
		if (!validateRequiredInput(mFirstNameEditText)) {
			return false;
		}
		if (!validateRequiredInput(mLastNameEditText)) {
			return false;
		}
		if (!validateRequiredInput(mEmailEditText)) {
			return false;
		}
		
		if (!validateRequiredInput(mMobileEditText)) {
			return false;
		}
		
		if (!validateRequiredInput(mPasswordEditText)) {
			return false;
		}
		
		if (!validateMobile(mMobileEditText)) {
			return false;
		}
		if (!validatePassword(mPasswordEditText)) {
			return false;
		}
		
		if (!validateEmail(mEmailEditText)) {
			return false;
		}
		
		return true;
	}
	
	//Phone number needs at least 7 characters and can only have digits
	private boolean validateMobile(EditText editText) {
		
		
		String mobile = editText.getText().toString().trim();
		
		// Length is checked on the trimmed text before the digits test; for example, "555 1234"
		// passes the length check but fails the digits-only pattern because of the inner space.
		if (mobile.length() < 7) {
			editText.requestFocus();
			editText.setError(getString(R.string.message_error_invalid_phone));
			return false;
		}else {
			
			Pattern digitsOnly = Pattern.compile("^[0-9]+$");
			if (!digitsOnly.matcher(editText.getText().toString().trim()).matches()) {
				editText.requestFocus();
				editText.setError(getString(R.string.message_error_invalid_phone));
				return false;
		    }	
		}
		return true;
	}
	
	
	//Password at least 5 characters
	private boolean validatePassword(EditText editText) {
		
		String password = editText.getText().toString().trim();
		
		// Counts characters after trimming, so "  abc  " is 3 characters long and fails.
		if (password.length() < 5) {
			
			editText.requestFocus();
			editText.setError(getString(R.string.message_error_weak_password));
			return false;
		}
		
		return true;
	}
	
	//This field can not be empty
	private boolean validateRequiredInput(EditText editText){
		// A field holding only spaces counts as empty.
		if (editText.getText().toString().trim().length() == 0) {
			editText.requestFocus();
			editText.setError(getString(R.string.message_error_field_required));
			return false;
		}
		return true;
	}
	
	//Email address must be well-formed
	private boolean validateEmail(EditText editText) {
		// Applies the platform's email address pattern to the trimmed text.
		if (!Patterns.EMAIL_ADDRESS
				.matcher(editText.getText().toString().trim()).matches()) {
			editText.requestFocus();
			editText.setError(getString(R.string.message_error_invalid_email));
			return false;
		}
		return true;
	}
	
	private void login(final String username, final String password){
		
		// A second dialog is shown for the login step; the registration dialog was already
		// dismissed before this call.
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_logging_in));
		
		try{
	        RequestParams params = new RequestParams();
	        params.put("userEmail", username);
	        params.put("password", password);
	        // Sends only the email and password; a successful HTTP reply is passed whole to
	        // onRegisterFinished, which decides by its code.
	        PriravexRestClient.post("api/passenger/login/", params, new JsonObjectResponseHandler() {

	        	@Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response){
					dialog.dismiss();
					onRegisterFinished(response);
	            }
	        	
	        	@Override
	        	public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
	        		if(e.getClass() == HttpHostConnectException.class){
						String responseMsg = getString(R.string.msg_network_error);
						MyTool.showAlertForSeconds(SignUpActivity.this, responseMsg);
					}else{
						String responseMsg = "";
						if(errorResponse != null){
							responseMsg = errorResponse.optString("msg","");
						}
						
						if(!TextUtils.isEmpty(responseMsg)){
							MyTool.showAlertForSeconds(SignUpActivity.this, responseMsg);
						}else{
							MyTool.showAlertForSeconds(SignUpActivity.this, e.getLocalizedMessage());
						}
						
					}
	        		
		    		
	        		e.printStackTrace();
	        	}           
	    	});
		}catch(Exception e){
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Create the login session, start the main page.
	 * @param response
	 */
	protected void onRegisterFinished(JSONObject response){
		// A null body gets the generic unknown-error message.
		if(response == null){
			String responseMsg = getString(R.string.msg_unknown_error);
	  		MyTool.showAlertForSeconds(this, responseMsg);
		}else{
			// Only code 1 is accepted; a missing code defaults to -1 and shows the server's msg or
			// the unknown-error text.
			int code = response.optInt("code", -1);
			if(code != 1 ){
				String responseMsg = response.optString("msg", getString(R.string.msg_unknown_error));
		  		MyTool.showAlertForSeconds(this, responseMsg);
			}else{
				SessionManager sessionManager = new SessionManager(getApplicationContext());
				// The session is stored before MainActivity is started, and finish takes sign-up
				// off the back stack so Back does not return to it.
				sessionManager.createLoginSession(response);
				
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
