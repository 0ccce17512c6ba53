/*
 * Tests of the phone login screen. It is the launcher activity and sends a code by SMS to the
 * number typed. With the right code it opens the main screen for a known passenger or the profile
 * screen for a new one. sendCode performs the first step and waits until the local server has
 * recorded an SMS; the test then types that code back. The other tests check the local validation
 * done before any request, and the alerts shown for a wrong code and for replies that are not a
 * JSON object.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;

public class EnterPhoneNumberActivityTest extends AppTest {

	@Test
	public void launcherIntentOpensLoginScreen() {
		// Resolving the MAIN/LAUNCHER intent through the package manager checks the manifest
		// entry, not just that the class can be started.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		ResolveInfo launcher = application.getPackageManager().resolveActivity(intent, 0);
		assertEquals(EnterPhoneNumberActivity.class.getName(), launcher.activityInfo.name);
		EnterPhoneNumberActivity activity = start(EnterPhoneNumberActivity.class, intent);
		assertEquals("Log in", ((TextView) activity.findViewById(R.id.actionbarTitle)).getText().toString());
		shadowOf(activity).clickMenuItem(R.id.action_sign_up);
		assertEquals(SignUpActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * typed is what the passenger enters and phone is the number the server records. With
	 * "5551230001" the SMS is filed under "15551230001", so a ten-digit entry gets a leading 1.
	 */
	private EnterPhoneNumberActivity sendCode(String typed, String phone) throws Exception {
		EnterPhoneNumberActivity activity = start(EnterPhoneNumberActivity.class);
		type(activity, R.id.etxt_phone_number, typed);
		click(activity, R.string.button_send_code);
		// Once the SMS is recorded, the send-code request has completed, so the code can be typed.
		waitFor(() -> server.getLastSms(phone) != null);
		return activity;
	}

	@Test
	public void phoneLoginOfKnownPassengerOpensMainScreen() throws Exception {
		EnterPhoneNumberActivity activity = sendCode("5551230001", "15551230001");
		type(activity, R.id.etxt_verify_code, server.getLastSms("15551230001"));
		click(activity, R.string.button_next);
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		// For a known passenger the login screen finishes; for a new one it stays open, as the
		// next test checks.
		assertTrue(activity.isFinishing());
		SessionManager session = new SessionManager(application);
		assertEquals("Ann", session.getFirstName());
		assertEquals(1, session.getUserId());
	}

	@Test
	public void phoneLoginOfNewPassengerOpensProfile() throws Exception {
		EnterPhoneNumberActivity activity = sendCode("15557778888", "15557778888");
		type(activity, R.id.etxt_verify_code, server.getLastSms("15557778888"));
		click(activity, R.string.button_next);
		assertEquals(ProfileActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		assertFalse(activity.isFinishing());
		// A new passenger already has a user id in the session before the profile is filled in.
		assertTrue(new SessionManager(application).getUserId() > 0);
	}

	@Test
	public void phoneNumberIsCheckedBeforeSending() {
		EnterPhoneNumberActivity activity = start(EnterPhoneNumberActivity.class);
		click(activity, R.string.button_send_code);
		assertEquals(activity.getString(R.string.msg_input_phone_number), errorOf(activity, R.id.etxt_phone_number));
		// Six digits produce the area-code message, whereas an empty field produced the plain
		// input message.
		type(activity, R.id.etxt_phone_number, "555123");
		click(activity, R.string.button_send_code);
		assertEquals(activity.getString(R.string.msg_input_phone_area_code), errorOf(activity, R.id.etxt_phone_number));
		type(activity, R.id.etxt_phone_number, "5551230001");
		// Pressing Next without a code puts the error on the code field, and none of these steps
		// sends an SMS.
		click(activity, R.string.button_next);
		assertEquals(activity.getString(R.string.msg_input_verify_code), errorOf(activity, R.id.etxt_verify_code));
		assertNull(server.getLastSms("15551230001"));
	}

	@Test
	public void wrongCodeShowsServerMessage() throws Exception {
		EnterPhoneNumberActivity activity = sendCode("5551230001", "15551230001");
		String code = server.getLastSms("15551230001");
		// This picks a code that always differs from the one that was sent.
		type(activity, R.id.etxt_verify_code, code.equals("0000") ? "1111" : "0000");
		click(activity, R.string.button_next);
		assertEquals("Wrong verification code", awaitAlert());
	}

	@Test
	public void repliesThatAreNotAJsonObjectEndEachWait() throws Exception {
		// Each request takes the next reply in order, beginning with the 502 for the send-code
		// request. A non-2xx status or a JSON array ends the wait with an alert and no session.
		serveInTurn("502 <html>Bad Gateway</html>", "200 [\"1234\"]", "200 {\"code\":1,\"deviceUUID\":\"d1\",\"userId\":1}", "503 Try later");
		EnterPhoneNumberActivity activity = start(EnterPhoneNumberActivity.class);
		type(activity, R.id.etxt_phone_number, "5551230001");
		click(activity, R.string.button_send_code);
		assertEquals("status code: 502, reason phrase: Bad Gateway", awaitAlert());
		type(activity, R.id.etxt_verify_code, "1234");
		click(activity, R.string.button_next);
		assertEquals("Unexpected response type JSONArray", awaitAlert());
		click(activity, R.string.button_next);
		// The alert uses the standard reason phrase for the status rather than the body: the 503
		// body is "Try later", yet the message says Service Unavailable.
		assertEquals("status code: 503, reason phrase: Service Unavailable", awaitAlert());
	}
}
