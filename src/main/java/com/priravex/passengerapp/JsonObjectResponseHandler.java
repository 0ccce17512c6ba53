package com.priravex.passengerapp;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON handler for requests whose reply the screens read as a JSON object. Any other reply,
 * such as an error page, plain text or an array, goes to onFailure with no error object, so the
 * screen's failure path closes its progress dialog and shows why.
 */
public class JsonObjectResponseHandler extends JsonHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		onFailure(statusCode, headers, new JSONException("Unexpected response type JSONArray"), (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFailure(statusCode, headers, throwable, (JSONObject) null);
	}
}
