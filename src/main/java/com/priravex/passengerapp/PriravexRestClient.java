package com.priravex.passengerapp;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One shared client for the passenger server. Relative URLs are resolved against the server
 * address, which the system property "priravex.server" sets; without it the server on this
 * machine is used.
 */
public class PriravexRestClient {
	public static final String SERVER_PROPERTY = "priravex.server";
	private static final String DEFAULT_SERVER = "http://localhost:8080/";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(relativeUrl), params, responseHandler);
	}

	public static void post(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(relativeUrl), params, responseHandler);
	}

	public static void put(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.put(getAbsoluteUrl(relativeUrl), params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + relativeUrl;
	}
}
