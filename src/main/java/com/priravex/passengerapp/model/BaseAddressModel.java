/*
 * Holds the parts of a street address and its coordinate as plain mutable fields with getters and
 * setters and no checks; each field stays null until it is set.
 */
package com.priravex.passengerapp.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class BaseAddressModel {
	/**
	 * Fields are package-private, so other classes in the model package can set them without going
	 * through the setters.
	 */
	String address;
	String city;
	String state;
	String country;
	String zipCode;
	LatLng coordinate;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public LatLng getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(LatLng coordinate) {
		this.coordinate = coordinate;
	}
}
