/*
 * Checks that the About screen shows the partner settings stored by a login, and falls back to the
 * app's string resources when no session exists.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;

public class AboutActivityTest extends AppTest {

	/**
	 * Returns a view's text as a plain string, so styled text can be compared to literals.
	 */
	private static String text(AboutActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Collects the link spans in a view's text. The cast requires the view to hold styled text.
	 */
	private static URLSpan[] links(AboutActivity activity, int id) {
		Spanned text = (Spanned) ((TextView) activity.findViewById(id)).getText();
		return text.getSpans(0, text.length(), URLSpan.class);
	}

	@Test
	public void showsThePartnerSettingsOfTheSession() throws Exception {
		login("ann@priravex.example.com", "secret1");
		AboutActivity activity = start(AboutActivity.class);
		assertEquals("Priva Taxi Android 2.9.3", text(activity, R.id.txtAppName));
		assertEquals("© 2026 Priva Taxi", text(activity, R.id.txtCopyright));
		assertEquals("Facebook", text(activity, R.id.txtFacebook));
		assertEquals("https://facebook.priravex.example.com/priva", links(activity, R.id.txtFacebook)[0].getURL());
		assertEquals("https://priravex.example.com/privacy", links(activity, R.id.txtPrivacy)[0].getURL());
	}

	@Test
	public void fallsBackToResourcesWithoutSession() {
		AboutActivity activity = start(AboutActivity.class);
		assertEquals("Priravex Android 2.9.3", text(activity, R.id.txtAppName));
		assertEquals(activity.getString(R.string.copyright), text(activity, R.id.txtCopyright));
		assertEquals(activity.getString(R.string.termsLink), text(activity, R.id.txtTerms));
		// Without a session, the terms line is plain text with no link span.
		assertEquals(0, links(activity, R.id.txtTerms).length);
	}
}
