/*
 * Collects a card's number, "MM/YY" expiry, holder name and default flag, checks them on the
 * device, and posts them to the passenger card endpoint with the session's device UUID and user
 * id. When onCreate finds a stored card for the id in the intent, the number field is locked, and
 * the stored card's id and type are sent instead of a number. A reply with code 1 replaces the
 * session's stored cards with the reply's list and closes the screen. Any other reply, a failed
 * request or an exception shows a message and keeps the form open.
 */
package com.priravex.passengerapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.model.CreditCardModel;
import com.priravex.passengerapp.util.MyTool;

import cz.msebera.android.httpclient.Header;

import io.card.payment.CardType;

import org.json.JSONObject;

/**
 * Adds a card, or edits the stored card whose id comes in CARD_ID: its number is then shown masked
 * and only the holder name, expiry and default flag can change.
 */
public class AddCreditCardActivity extends Activity {
	EditText mCardNumberEditText;
	EditText mExpiresEditText;
	EditText mNameEditText;
	CheckBox mDefaultCheckBox;

	SessionManager sessionManager;
	/**
	 * Null while adding a new card. onCreate sets it only when the intent's card id matches a
	 * stored card, and saveCard branches on it.
	 */
	CreditCardModel mCreditCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_credit_card);

		mCardNumberEditText = (EditText) findViewById(R.id.etxt_card_number);
		mExpiresEditText = (EditText) findViewById(R.id.etxt_card_expires);
		mNameEditText = (EditText) findViewById(R.id.etxt_holder_name);
		mDefaultCheckBox = (CheckBox) findViewById(R.id.chk_is_default);

		TextView titleView = (TextView) findViewById(R.id.actionbarTitle);
		titleView.setText(R.string.title_activity_add_credit_card);

		sessionManager = new SessionManager(getApplicationContext());

		// Absent when adding, so the comparison below never matches and mCreditCard stays null. If
		// two stored cards shared an id, the last one in the list would win.
		String cardId = getIntent().getStringExtra(CreditCardListActivity.CARD_ID);
		for (CreditCardModel creditCard : sessionManager.getCreditCards()) {
			if (creditCard.getCardId().equals(cardId)) {
				mCreditCard = creditCard;
			}
		}
		if (mCreditCard != null) {
			mCardNumberEditText.setText("**** " + mCreditCard.getLast4());
			// The shown text is only a mask, so the field is disabled; saveCard never reads it in
			// edit mode.
			mCardNumberEditText.setEnabled(false);
			mExpiresEditText.setText(mCreditCard.getExpires());
			mNameEditText.setText(mCreditCard.getName());
			mDefaultCheckBox.setChecked(mCreditCard.getIsDefault());
		}
	}

	/**
	 * Click handler bound from the layout. A new card's number must be digits of a type card.io
	 * knows; the expiry is "MM/YY" and the holder name is required.
	 */
	public void saveCard(View view) {
		RequestParams params = new RequestParams();
		if (mCreditCard == null) {
			String cardNumber = mCardNumberEditText.getText().toString().trim();
			// Anything but plain digits, such as a number typed with spaces or dashes, counts as
			// UNKNOWN without asking card.io.
			CardType cardType = cardNumber.matches("[0-9]+") ? CardType.fromCardNumber(cardNumber) : CardType.UNKNOWN;
			if (cardType == CardType.UNKNOWN || cardType == CardType.INSUFFICIENT_DIGITS) {
				mCardNumberEditText.requestFocus();
				mCardNumberEditText.setError(getString(R.string.message_error_invalid_card_number));
				return;
			}
			params.put("cardNumber", cardNumber);
			params.put("type", cardType.getDisplayName(null));
		} else {
			params.put("cardId", mCreditCard.getCardId());
			params.put("type", mCreditCard.getType());
		}
		String expires = mExpiresEditText.getText().toString().trim();
		// Month 01 to 12, a slash, then two year digits: "07/27" passes, while "7/27" and "13/27"
		// are refused.
		if (!expires.matches("(0[1-9]|1[0-2])/[0-9]{2}")) {
			mExpiresEditText.requestFocus();
			mExpiresEditText.setError(getString(R.string.message_error_invalid_expires));
			return;
		}
		String name = mNameEditText.getText().toString().trim();
		if (name.length() == 0) {
			mNameEditText.requestFocus();
			mNameEditText.setError(getString(R.string.message_error_field_required));
			return;
		}

		// Shown only after every check has passed. Each later path, whether a reply, a failure or
		// a thrown exception, dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.msg_saving));
		try {
			params.put("deviceUUID", sessionManager.getDeviceUUID());
			params.put("userId", String.valueOf(sessionManager.getUserId()));
			params.put("expires", expires);
			params.put("name", name);
			params.put("isDefault", String.valueOf(mDefaultCheckBox.isChecked()));

			PriravexRestClient.post("api/passenger/card", params, new JsonObjectResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					dialog.dismiss();
					// Only code 1 counts as success. A reply without a code reads as -1 and is
					// refused with the server's msg, or a generic text when there is none.
					if (response.optInt("code", -1) != 1) {
						MyTool.showAlertForSeconds(AddCreditCardActivity.this,
								response.optString("msg", getString(R.string.msg_unknown_error)));
						return;
					}
					// The reply's card list replaces the stored one wholesale, and this screen's
					// next lookup by card id reads from that list.
					sessionManager.setCreditCards(response.optJSONArray("cards"));
					finish();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
					dialog.dismiss();
					MyTool.showRequestFailure(AddCreditCardActivity.this, e, errorResponse);
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
			MyTool.showAlertForSeconds(this, e.getLocalizedMessage());
		}
	}
}
