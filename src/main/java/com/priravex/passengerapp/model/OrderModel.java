/*
 * Plain holder for one ride order: identifiers, status, passenger details, pickup and dropoff
 * text, raw location arrays, tip and cards, exposed through getters and setters. The two
 * address-model getters build AddressModel objects on demand from the separate pickup and dropoff
 * fields. Both read their coordinate from a two-element array holding longitude at index 0 and
 * latitude at index 1. Each call rebuilds a fresh object and stores it in the matching field.
 */
package com.priravex.passengerapp.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class OrderModel {
	String orderNo;
	boolean isDispatch;
	String orderTime;
	String passengerLocation;
	String passengerName;
	int orderStatus;
	int passengerNumber;
	String firstName;
	String lastName;
    String pickupAddress;
    String pickupCity;
    String pickupState;
    AddressModel pickupAddressModel;
    /**
     * Holds longitude at index 0 and latitude at index 1, as getPickupAddressModel reads them;
     * primitive doubles, so neither value can be null.
     */
    double[] passengerLoc;
    String dropoffAddress;
    String dropoffCity;
    String dropoffState;
	AddressModel dropoffAddressModel;
    /**
     * Same order as passengerLoc but boxed, so either entry may be null to mark a dropoff without
     * a known position.
     */
    Double[] dropoffLoc;
    String customerId;
    int tipPercentage;
    List<CreditCardModel> cards;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isDispatch() {
        return isDispatch;
    }

    public void setDispatch(boolean isDispatch) {
        this.isDispatch = isDispatch;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getPassengerLocation() {
        return passengerLocation;
    }

    public void setPassengerLocation(String passengerLocation) {
        this.passengerLocation = passengerLocation;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getPassengerNumber() {
        return passengerNumber;
    }

    public void setPassengerNumber(int passengerNumber) {
        this.passengerNumber = passengerNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getPickupCity() {
        return pickupCity;
    }

    public void setPickupCity(String pickupCity) {
        this.pickupCity = pickupCity;
    }

    public String getPickupState() {
        return pickupState;
    }

    public void setPickupState(String pickupState) {
        this.pickupState = pickupState;
    }

    public double[] getPassengerLoc() {
        return passengerLoc;
    }

    public void setPassengerLoc(double[] passengerLoc) {
        this.passengerLoc = passengerLoc;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public void setDropoffAddress(String dropoffAddress) {
        this.dropoffAddress = dropoffAddress;
    }

    public String getDropoffCity() {
        return dropoffCity;
    }

    public void setDropoffCity(String dropoffCity) {
        this.dropoffCity = dropoffCity;
    }

    public String getDropoffState() {
        return dropoffState;
    }

    public void setDropoffState(String dropoffState) {
        this.dropoffState = dropoffState;
    }

    public Double[] getDropoffLoc() {
        return dropoffLoc;
    }

    public void setDropoffLoc(Double[] dropoffLoc) {
        this.dropoffLoc = dropoffLoc;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getTipPercentage() {
        return tipPercentage;
    }

    public void setTipPercentage(int tipPercentage) {
        this.tipPercentage = tipPercentage;
    }

    public List<CreditCardModel> getCards() {
        return cards;
    }

    public void setCards(List<CreditCardModel> cards) {
        this.cards = cards;
    }

    /**
     * Builds a new model on each call from the pickup text fields and passengerLoc, replacing the
     * stored one; country and zip code stay unset. passengerLoc must be non-null with at least two
     * entries, or the index reads throw.
     */
    public AddressModel getPickupAddressModel() {
        pickupAddressModel = new AddressModel();
        pickupAddressModel.setAddress(getPickupAddress());
        pickupAddressModel.setCity(getPickupCity());
        pickupAddressModel.setState(getPickupState());
        // Index 1 goes into the LatLng latitude argument and index 0 into longitude, so an array
        // of {-73.98, 40.75} gives latitude 40.75 and longitude -73.98.
        pickupAddressModel.setCoordinate(new LatLng(getPassengerLoc()[1], getPassengerLoc()[0]));

        return pickupAddressModel;
    }

    /**
     * Built fresh each call like the pickup model, and it replaces the stored dropoffAddressModel;
     * dropoffLoc itself must be non-null with at least two entries.
     */
    public AddressModel getDropoffAddressModel() {
        dropoffAddressModel = new AddressModel();
        dropoffAddressModel.setAddress(getDropoffAddress());
        dropoffAddressModel.setCity(getDropoffCity());
        dropoffAddressModel.setState(getDropoffState());

        // If either entry is null the coordinate is left null instead of throwing while unboxing.
        if (getDropoffLoc()[0] != null && getDropoffLoc()[1] != null) {
            dropoffAddressModel.setCoordinate(new LatLng(getDropoffLoc()[1], getDropoffLoc()[0]));
        } else {
            dropoffAddressModel.setCoordinate(null);
        }

        return dropoffAddressModel;
    }

    /**
     * Copies each field from the given model into the stored instance, creating it on first use;
     * the argument must be non-null, and the argument object itself is not kept.
     */
    public void setDropoffAddressModel(AddressModel addressModel) {
        if (dropoffAddressModel == null) {
            dropoffAddressModel = new AddressModel();
        }
        dropoffAddressModel.setAddress(addressModel.getAddress());
        dropoffAddressModel.setCity(addressModel.getCity());
        dropoffAddressModel.setState(addressModel.getState());
        dropoffAddressModel.setCountry(addressModel.getCountry());
        dropoffAddressModel.setCoordinate(addressModel.getCoordinate());
        dropoffAddressModel.setZipCode(addressModel.getZipCode());
    }
}
