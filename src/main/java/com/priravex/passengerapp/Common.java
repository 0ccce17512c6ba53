package com.priravex.passengerapp;

public class Common {
	// The partner this build serves is the one its flavour names.
	public static final String PARTNER_NAME = BuildConfig.FLAVOR;
}
