/*
 * Builds a stored card from the server's JSON or from a Parcel, and writes it back to a Parcel so
 * cards can be passed between components. The Parcel constructor must read the fields in exactly
 * the order writeToParcel writes them, or values land in the wrong fields.
 */
package com.priravex.passengerapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.priravex.passengerapp.CreditCardListActivity;

import io.card.payment.CardType;

import org.json.JSONObject;

/**
 * A stored card as the server sends it: its id, card.io display name, last four digits, holder
 * name, "MM/YY" expiry and whether it is the default.
 */
public class CreditCardModel implements Parcelable {

	/**
	 * Lets Android rebuild cards, and arrays of cards, from a Parcel.
	 */
	public static final Parcelable.Creator<CreditCardModel> CREATOR = new Parcelable.Creator<CreditCardModel>() {

		@Override
		public CreditCardModel createFromParcel(Parcel parcel) {
			return new CreditCardModel(parcel);
		}

		@Override
		public CreditCardModel[] newArray(int i) {
			return new CreditCardModel[i];
		}
	};

	String cardId;
	String type;
	String last4;
	String name;
	String expires;
	boolean isDefault;

	public CreditCardModel() {

	}

	/**
	 * Missing string keys become "" and a missing isDefault becomes false, so no field is left
	 * null by this constructor.
	 */
	public CreditCardModel(JSONObject card) {
		cardId = card.optString("cardId");
		type = card.optString("type");
		last4 = card.optString("last4");
		name = card.optString("name");
		expires = card.optString("expires");
		isDefault = card.optBoolean("isDefault");
	}

	public CreditCardModel(Parcel source) {
		cardId = source.readString();
		type = source.readString();
		last4 = source.readString();
		name = source.readString();
		expires = source.readString();
		// The flag travels as an int: 1 for the default card, 0 otherwise.
		isDefault = source.readInt() == 1;
	}

	public String getCardId() {
		return cardId;
	}

	public String getType() {
		return type;
	}

	public String getLast4() {
		return last4;
	}

	public String getName() {
		return name;
	}

	public String getExpires() {
		return expires;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	/**
	 * Delegates to CreditCardListActivity.getCardType, passing this card.
	 */
	public CardType getCardIoCardType() {
		return CreditCardListActivity.getCardType(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardId);
		dest.writeString(type);
		dest.writeString(last4);
		dest.writeString(name);
		dest.writeString(expires);
		dest.writeInt(isDefault ? 1 : 0);
	}
}
