package com.priravex.passengerapp.stub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravex.passengerapp.PriravexRestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Android device that hosts the app: starts the passenger server stand-in on a
 * free port of this machine, points the app at it, launches the MAIN/LAUNCHER activity that the
 * manifest names under Robolectric, and prints what that first screen shows.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		PassengerServer server = new PassengerServer(0, "stubs/seed.json");
		System.setProperty(PriravexRestClient.SERVER_PROPERTY, server.getUrl());
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(application.getPackageName());
		ResolveInfo launcher = application.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(application, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("Server: " + server.getUrl());
		System.out.println("Screen: " + launcher.activityInfo.name);
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
			System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
