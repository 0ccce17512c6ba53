/*
 * Passes debug messages straight through to Android's Log.d.
 */
package com.priravex.passengerapp.util;

import android.util.Log;

public class MyLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
