/*
 * Reads and writes one private SharedPreferences file. It holds the login session, the partner's
 * About settings, the current order number, and the card list as a JSON array string.
 * createLoginSession overwrites all of these from a server reply in one commit, while the other
 * setters change single entries. Getters return an empty string or 0 when nothing is stored, so 0
 * stands for no user or no order.
 */
package com.priravex.passengerapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.priravex.passengerapp.model.CreditCardModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the passenger's login session, the partner's About settings and the stored cards in
 * SharedPreferences.
 */
public class SessionManager {
	private static final String PREF_NAME = "PriravexSession";

	private static final String KEY_USER_ID = "userId";
	private static final String KEY_DEVICE_UUID = "deviceUUID";
	private static final String KEY_FIRST_NAME = "firstName";
	private static final String KEY_PARTNER = "partner";
	private static final String KEY_ORDER_NO = "orderNo";
	private static final String KEY_CARDS = "cards";
	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_FACEBOOK_URL = "facebookUrl";
	private static final String KEY_TWITTER_URL = "twitterUrl";
	private static final String KEY_CONTACT_URL = "contactUrl";
	private static final String KEY_TERMS_URL = "termsUrl";
	private static final String KEY_PRIVACY_URL = "privacyUrl";
	private static final String KEY_COPYRIGHT = "copyright";

	/**
	 * The string entries that createLoginSession copies from a reply. A new string setting must be
	 * listed here, or a login will not store it.
	 */
	private static final String[] STRING_KEYS = { KEY_DEVICE_UUID, KEY_FIRST_NAME, KEY_PARTNER, KEY_APP_NAME, KEY_FACEBOOK_URL, KEY_TWITTER_URL, KEY_CONTACT_URL, KEY_TERMS_URL,
			KEY_PRIVACY_URL, KEY_COPYRIGHT };

	SharedPreferences pref;

	public SessionManager(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the session object of a login-like reply.
	 */
	public void createLoginSession(JSONObject response) {
		SharedPreferences.Editor editor = pref.edit();
		for (String key : STRING_KEYS) {
			// A key absent from the reply is stored as "", which wipes any earlier value instead
			// of keeping it.
			editor.putString(key, response.optString(key, ""));
		}
		editor.putInt(KEY_USER_ID, response.optInt(KEY_USER_ID));
		editor.putInt(KEY_ORDER_NO, response.optInt(KEY_ORDER_NO));
		JSONArray cards = response.optJSONArray(KEY_CARDS);
		// Stored as text, with "[]" when the reply has no array, so getCreditCards finds valid
		// JSON after any login.
		editor.putString(KEY_CARDS, cards == null ? "[]" : cards.toString());
		// commit writes synchronously, so a screen started right after this call reads the new
		// session.
		editor.commit();
	}

	public int getUserId() {
		return pref.getInt(KEY_USER_ID, 0);
	}

	public String getDeviceUUID() {
		return pref.getString(KEY_DEVICE_UUID, "");
	}

	public String getFirstName() {
		return pref.getString(KEY_FIRST_NAME, "");
	}

	public String getPartner() {
		return pref.getString(KEY_PARTNER, "");
	}

	public int getOrderNo() {
		return pref.getInt(KEY_ORDER_NO, 0);
	}

	public void setOrderNo(int orderNo) {
		pref.edit().putInt(KEY_ORDER_NO, orderNo).commit();
	}

	public String getPassengerAppName() {
		return pref.getString(KEY_APP_NAME, "");
	}

	public String getFacebookUrl() {
		return pref.getString(KEY_FACEBOOK_URL, "");
	}

	public String getTwitterUrl() {
		return pref.getString(KEY_TWITTER_URL, "");
	}

	public String getContactUrl() {
		return pref.getString(KEY_CONTACT_URL, "");
	}

	public String getTermsUrl() {
		return pref.getString(KEY_TERMS_URL, "");
	}

	public String getPrivacyUrl() {
		return pref.getString(KEY_PRIVACY_URL, "");
	}

	public String getCopyright() {
		return pref.getString(KEY_COPYRIGHT, "");
	}

	public ArrayList<CreditCardModel> getCreditCards() {
		ArrayList<CreditCardModel> creditCards = new ArrayList<CreditCardModel>();
		try {
			// With nothing stored, "[]" yields an empty list.
			JSONArray cards = new JSONArray(pref.getString(KEY_CARDS, "[]"));
			for (int i = 0; i < cards.length(); i++) {
				creditCards.add(new CreditCardModel(cards.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return creditCards;
	}

	public void setCreditCards(JSONArray cards) {
		pref.edit().putString(KEY_CARDS, cards.toString()).commit();
	}
}
