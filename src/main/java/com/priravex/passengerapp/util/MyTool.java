package com.priravex.passengerapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.priravex.passengerapp.R;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class MyTool {
	private static final long ALERT_MILLIS = 3000;

	/**
	 * Shows the message in an alert that closes itself after a few seconds.
	 */
	public static void showAlertForSeconds(Context context, String msg) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(msg).create();
		alertDialog.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		}, ALERT_MILLIS);
	}

	/**
	 * Shows why a request failed: the network error text when the server can't be reached, else
	 * the server's "msg", else the exception's own message.
	 */
	public static void showRequestFailure(Context context, Throwable throwable, JSONObject errorResponse) {
		String msg = "";
		if (throwable.getClass() == HttpHostConnectException.class) {
			msg = context.getString(R.string.msg_network_error);
		} else if (errorResponse != null) {
			msg = errorResponse.optString("msg", "");
		}
		showAlertForSeconds(context, TextUtils.isEmpty(msg) ? throwable.getLocalizedMessage() : msg);
		throwable.printStackTrace();
	}

	public static int dpToPx(Resources resources, int dp) {
		return Math.round(dp * resources.getDisplayMetrics().density);
	}

	/**
	 * Downloads the image off the main thread and shows it scaled to sizePx square.
	 */
	public static void loadGoogleMapsImage(final String url, final ImageView imageView, final int sizePx) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap == null) {
						return;
					}
					final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
					imageView.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(scaled);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
