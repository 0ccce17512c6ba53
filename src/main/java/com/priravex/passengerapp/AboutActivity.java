package com.priravex.passengerapp;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {
	SessionManager sessionMgr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		setCustomActionBar();
		
		sessionMgr = new SessionManager(getApplicationContext());
		
		String str_app = sessionMgr.getPassengerAppName();
		String str_facebook = sessionMgr.getFacebookUrl();
		// A stored URL longer than five characters is wrapped as an HTML anchor labelled with the
		// localized link text. A null or shorter value passes through unchanged and is replaced
		// further down.
		if (str_facebook != null && str_facebook.length() > 5){
			str_facebook = "<a href='" + str_facebook + "'>" + getString(R.string.text_facebook) + "</a>";
		}
		String str_twitter = sessionMgr.getTwitterUrl();
		if (str_twitter != null && str_twitter.length() > 5){
			str_twitter = "<a href='" + str_twitter + "'>" + getString(R.string.text_twitter) + "</a>";
		}
		String str_contact = sessionMgr.getContactUrl();
		if (str_contact != null && str_contact.length() > 5){
			str_contact = "<a href='" + str_contact + "'>" + getString(R.string.text_contact) + "</a>";
		}
		String str_terms = sessionMgr.getTermsUrl();
		if (str_terms != null && str_terms.length() > 5){
			str_terms = "<a href='" + str_terms + "'>" + getString(R.string.text_terms) + "</a>";
		}
		String str_privacy = sessionMgr.getPrivacyUrl();
		if (str_privacy != null && str_privacy.length() > 5){
			str_privacy = "<a href='" + str_privacy + "'>" + getString(R.string.text_privacy) + "</a>";
		}
		String str_copyright = sessionMgr.getCopyright();
		
		TextView txtFacebook = (TextView) findViewById(R.id.txtFacebook);
		// LinkMovementMethod makes the anchor spans from Html.fromHtml respond to taps; without it
		// the links would show but not open.
		txtFacebook.setMovementMethod(LinkMovementMethod.getInstance());
		
		// A wrapped value is always longer than five characters, so this repeats the earlier test.
		// A usable URL shows its anchor; anything else shows the facebookLink resource, which is
		// also parsed as HTML.
		if (str_facebook != null && str_facebook.length() > 5){
			txtFacebook.setText(Html.fromHtml(str_facebook));
		} else {
			txtFacebook.setText(Html.fromHtml(getResources().getString(R.string.facebookLink)));
		}
		
		TextView txtTwitter = (TextView) findViewById(R.id.txtTwitter);
		txtTwitter.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (str_twitter != null && str_twitter.length() > 5){
			txtTwitter.setText(Html.fromHtml(str_twitter));
		} else {
			txtTwitter.setText(Html.fromHtml(getResources().getString(R.string.twitterLink)));
		}
		
		TextView txtContact = (TextView) findViewById(R.id.txtContact);
		txtContact.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (str_contact != null && str_contact.length() > 5){
			txtContact.setText(Html.fromHtml(str_contact));
		} else {
			txtContact.setText(Html.fromHtml(getResources().getString(R.string.contactLink)));
		}
		
		TextView txtTerms = (TextView) findViewById(R.id.txtTerms);
		txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (str_terms != null && str_terms.length() > 5){
			txtTerms.setText(Html.fromHtml(str_terms));
		} else {
			txtTerms.setText(Html.fromHtml(getResources().getString(R.string.termsLink)));
		}
		
		TextView txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
		txtPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		
		if (str_privacy != null && str_privacy.length() > 5){
			txtPrivacy.setText(Html.fromHtml(str_privacy));
		} else {
			txtPrivacy.setText(Html.fromHtml(getResources().getString(R.string.privacyLink)));
		}
		
		TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
		
		// A name of zero or one character counts as unset and falls back to the app_name resource.
		if (str_app.length() <= 1){
			str_app = getResources().getString(R.string.app_name);
		}
		
		String versionName = "2.9.3";
		// The app name, the word Android and the version are joined with spaces.
		txtAppName.setText(str_app + " Android " + versionName);
		
		TextView txtCopyright = (TextView) findViewById(R.id.txtCopyright);
		
		if (str_copyright.length() <= 1){
			str_copyright = getResources().getString(R.string.copyright);
		}
		
		txtCopyright.setText(str_copyright);
		
	}
	
	private void setCustomActionBar() {
    	
    	// For the "pomp" partner the title bar is transparent and the back button shows only its
    	// icon, with no text.
    	if ("pomp".equals(Common.PARTNER_NAME)) {
    		RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.titlebar);
    		titlelayout.setBackgroundResource(android.R.color.transparent);
		}
		
		TextView actionBarTitle = (TextView) findViewById(R.id.actionbarTitle);
		actionBarTitle.setText(R.string.title_activity_about);
		Button leftBtn = (Button) findViewById(R.id.actionbar_left_button);
		leftBtn.setVisibility(View.VISIBLE);
		
		if (!"pomp".equals(Common.PARTNER_NAME)) {
			leftBtn.setText(R.string.button_back);
		}
		
		Drawable img = getApplicationContext().getResources().getDrawable( R.drawable.back );
		// setCompoundDrawables draws the drawable with its own bounds, so they must be set here;
		// the icon is fixed at 60 by 60 pixels at every screen density.
		img.setBounds( 0, 0, 60, 60 );
		leftBtn.setCompoundDrawables( img, null, null, null );
		
		leftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish closes only this activity, with the same effect as pressing the system
				// back button.
				finish();
			}
		});
	}

}
