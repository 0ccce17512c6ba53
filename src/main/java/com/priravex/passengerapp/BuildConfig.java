package com.priravex.passengerapp;

/**
 * Build constants of the "priva" flavour.
 */
public final class BuildConfig {
	public static final String FLAVOR = "priva";
}
