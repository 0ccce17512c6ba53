/*
 * Drives the profile, sign-up, mobile verification and password reset screens by typing into
 * fields and clicking, then checks the field errors, alerts, started screens and stored session
 * that follow. Tests that need a logged-in passenger log in first; the others start with an empty
 * session. Tests that call serveInTurn get the listed replies, in order, for their next requests,
 * which exercises the error page and refusal paths. The server's last SMS or mail shows what a
 * request caused to be sent.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Profile, sign up, mobile verification and password reset.
 */
public class AccountScreensTest extends AppTest {

	@Test
	public void profileSavesNamesAndOpensMainScreen() throws Exception {
		login("ann@priravex.example.com", "secret1");
		ProfileActivity activity = start(ProfileActivity.class);
		type(activity, R.id.etxt_first_name, "Annie");
		// Only the first name is filled, so the save stops on the empty last name before any
		// request is sent.
		click(activity, R.string.button_save);
		assertEquals(activity.getString(R.string.message_error_field_required), errorOf(activity, R.id.etxt_last_name));
		type(activity, R.id.etxt_last_name, "Rides");
		click(activity, R.string.button_save);
		// Reaching the main screen shows the reply carried code 1 and the session was rewritten
		// from it.
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("Annie", new SessionManager(application).getFirstName());
	}

	/**
	 * Starts a fresh sign-up screen on each call, fills every field with a fixed last name, and
	 * presses sign up once.
	 */
	private SignUpActivity fillSignUp(String first, String email, String mobile, String password) {
		SignUpActivity activity = start(SignUpActivity.class);
		type(activity, R.id.etxt_first_name, first);
		type(activity, R.id.etxt_last_name, "Newman");
		type(activity, R.id.etxt_email, email);
		type(activity, R.id.etxt_mobile, mobile);
		type(activity, R.id.etxt_password, password);
		click(activity, R.string.button_sign_up);
		return activity;
	}

	@Test
	public void signUpRegistersAndLogsIn() throws Exception {
		SignUpActivity activity = fillSignUp("Nia", "nia@priravex.example.com", "5554443333", "pass55");
		// Also checks that the country code picker starts at code 1.
		assertEquals("1", activity.mCcp.getSelectedCountryCode());
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("Nia", new SessionManager(application).getFirstName());
	}

	@Test
	public void signUpRefusesInvalidInput() {
		SignUpActivity activity = fillSignUp("", "nia@priravex.example.com", "5554443333", "pass55");
		assertEquals(activity.getString(R.string.message_error_field_required), errorOf(activity, R.id.etxt_first_name));
		// Each case starts a new screen and breaks one field: a blank first name, letters in the
		// mobile number, a short password, and an email without a dotted domain.
		activity = fillSignUp("Nia", "nia@priravex.example.com", "55a4443", "pass55");
		assertEquals(activity.getString(R.string.message_error_invalid_phone), errorOf(activity, R.id.etxt_mobile));
		activity = fillSignUp("Nia", "nia@priravex.example.com", "5554443333", "pass");
		assertEquals(activity.getString(R.string.message_error_weak_password), errorOf(activity, R.id.etxt_password));
		activity = fillSignUp("Nia", "nia@priravex", "5554443333", "pass55");
		assertEquals(activity.getString(R.string.message_error_invalid_email), errorOf(activity, R.id.etxt_email));
	}

	@Test
	public void signUpWithTakenEmailShowsServerMessage() throws Exception {
		SignUpActivity activity = fillSignUp("Ann", "ann@priravex.example.com", "5554443333", "pass55");
		// The existing account's email is refused with the server's msg, and the screen stays
		// open.
		assertEquals("This email is already registered", awaitAlert());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void signUpShowsARefusalInAnErrorPageOrASuccessReply() throws Exception {
		serveInTurn("502 <html>Bad Gateway</html>", "200 {\"code\":0,\"msg\":\"This email is already registered\"}");
		SignUpActivity activity = fillSignUp("Ann", "ann@priravex.example.com", "5554443333", "pass55");
		// The 502 error page is not JSON, so JsonObjectResponseHandler forwards it with no error
		// object, and MyTool.showRequestFailure shows the exception's own message.
		assertEquals("status code: 502, reason phrase: Bad Gateway", awaitAlert());
		click(activity, R.string.button_sign_up);
		// The second reply is a 200 with code 0, so the success path shows its msg instead of
		// closing the screen.
		assertEquals("This email is already registered", awaitAlert());
		assertFalse(activity.isFinishing());
	}

	private VerifyMobileActivity startVerifyMobile() throws Exception {
		Intent intent = new Intent(application, VerifyMobileActivity.class).putExtra("EMAIL", "ann@priravex.example.com")
				.putExtra("PASSWORD", "secret1").putExtra("PHONE", "15551230001");
		VerifyMobileActivity activity = start(VerifyMobileActivity.class, intent);
		// Waits until the server has recorded an SMS to the starting number, so a code exists
		// before the test goes on.
		waitFor(() -> server.getLastSms("15551230001") != null);
		return activity;
	}

	@Test
	public void verifyMobileChangesNumberAndLogsInWithTheCode() throws Exception {
		VerifyMobileActivity activity = startVerifyMobile();
		// Opens the change-number dialog, enters a new number and confirms. The instruction text
		// then shows the new number with its country code.
		click(activity, R.string.button_change_mobile);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("5552223333");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView instruction = (TextView) activity.findViewById(R.id.txtv_verify_mobile_instruction);
		waitFor(() -> instruction.getText().toString().contains("15552223333"));

		// The code typed is the last one sent to the original number.
		type(activity, R.id.etxt_verify_code, server.getLastSms("15551230001"));
		click(activity, R.string.button_verify);
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void verifyMobileWithWrongCodeShowsMessage() throws Exception {
		VerifyMobileActivity activity = startVerifyMobile();
		// Appending a digit makes the code wrong.
		type(activity, R.id.etxt_verify_code, server.getLastSms("15551230001") + "9");
		click(activity, R.string.button_verify);
		assertEquals("Wrong verification code", awaitAlert());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void verifyMobileShowsAnErrorPage() throws Exception {
		serveInTurn("502 <html>Bad Gateway</html>");
		// Only the phone extra is passed. The screen's first request gets the error page, and its
		// status line is shown.
		start(VerifyMobileActivity.class, new Intent(application, VerifyMobileActivity.class).putExtra("PHONE", "15551230001"));
		assertEquals("status code: 502, reason phrase: Bad Gateway", awaitAlert());
	}

	@Test
	public void forgotPasswordReturnsToLogin() throws Exception {
		ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
		type(activity, R.id.etxt_email, "ann@priravex.example.com");
		click(activity, R.string.button_reset_password);
		assertEquals(EnterPhoneNumberActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// A recorded mail to the address shows the server sent the reset.
		assertNotNull(server.getLastMail("ann@priravex.example.com"));
	}

	@Test
	public void forgotPasswordForUnknownEmailShowsMessage() throws Exception {
		ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
		type(activity, R.id.etxt_email, "nobody@priravex.example.com");
		click(activity, R.string.button_reset_password);
		assertEquals("No account with this email", awaitAlert());
		assertFalse(activity.isFinishing());
		// No mail is recorded for an unknown address.
		assertNull(server.getLastMail("nobody@priravex.example.com"));
	}
}
