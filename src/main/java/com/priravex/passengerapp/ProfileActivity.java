/*
 * Checks that both names are filled in, then sends them as a PUT to the passenger profile endpoint
 * with the session's device UUID and user id. On a code 1 reply, the stored session is replaced
 * with the reply before the main screen opens. Failures show the server's message or the request
 * error and leave the form open.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Asks a passenger who logged in by phone for a first and last name, saves them and opens the
 * main screen.
 */
public class ProfileActivity extends Activity {
	EditText mFirstNameEditText;
	EditText mLastNameEditText;

	SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);

		mFirstNameEditText = (EditText) findViewById(R.id.etxt_first_name);
		mLastNameEditText = (EditText) findViewById(R.id.etxt_last_name);

		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(R.string.title_activity_profile);

		sessionManager = new SessionManager(getApplicationContext());
	}

	/**
	 * Click handler bound from the layout.
	 */
	public void saveProfile(View view) {
		String firstName = mFirstNameEditText.getText().toString().trim();
		String lastName = mLastNameEditText.getText().toString().trim();
		// First name is checked before last name, so when both are empty only the first field
		// shows an error.
		if (firstName.length() == 0) {
			mFirstNameEditText.requestFocus();
			mFirstNameEditText.setError(getString(R.string.message_error_field_required));
			return;
		}
		if (lastName.length() == 0) {
			mLastNameEditText.requestFocus();
			mLastNameEditText.setError(getString(R.string.message_error_field_required));
			return;
		}

		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
		try {
			RequestParams params = new RequestParams();
			params.put("deviceUUID", sessionManager.getDeviceUUID());
			params.put("userId", String.valueOf(sessionManager.getUserId()));
			params.put("firstName", firstName);
			params.put("lastName", lastName);

			PriravexRestClient.put("api/passenger/profile", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					if (response.optInt("code", -1) != 1) {
						MyTool.showAlertForSeconds(ProfileActivity.this,
								response.optString("msg", getString(R.string.msg_unknown_error)));
						return;
					}
					// The whole session is rewritten from the reply. String settings missing from
					// it become empty, a missing userId or orderNo becomes 0, and missing cards
					// become an empty list.
					sessionManager.createLoginSession(response);
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					// Finishing keeps the back button from returning to this form once the profile
					// is saved.
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					MyTool.showRequestFailure(ProfileActivity.this, e, errorResponse);
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
		}
	}
}
