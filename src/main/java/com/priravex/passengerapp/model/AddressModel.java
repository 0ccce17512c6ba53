/*
 * Holds a postal address and its coordinate, built from a comma-separated string, from a platform
 * Address, or from a Parcel. writeToParcel and the Parcel constructor write and read the same six
 * values in the same order: address, city, state, country, zip code, then latitude and longitude.
 * Reordering either side alone would shift every value.
 */
package com.priravex.passengerapp.model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class AddressModel extends BaseAddressModel implements Parcelable {

    /**
     * Used by the platform to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<AddressModel> CREATOR = new Parcelable.Creator<AddressModel>() {

        @Override
        public AddressModel createFromParcel(Parcel parcel) {
            return new AddressModel(parcel);
        }

        @Override
        public AddressModel[] newArray(int i) {
            return new AddressModel[i];
        }
    };

    public AddressModel() {

    }

    // Parses "address, city, state, country", reading the parts from the end
    public AddressModel(String mAddress) {
        // The split needs a comma followed by a space, so "A,B" stays one part; a string without
        // that separator becomes just the country, and an empty string gives a country of "".
        String[] splitAddress = mAddress.split(", ");
        int addressLength = splitAddress.length;

        int i = 1;
        if (addressLength >= i) {
            country = splitAddress[addressLength - i];
        }
        if (addressLength >= ++i) {
            state = splitAddress[addressLength - 2];
        }
        if(addressLength >= ++i) {
            city = splitAddress[addressLength - 3];
        }

        address = "";
        // Only four or more parts fill address, joining every part before the city; for "1 Main
        // St, Apt 4, Springfield, IL, USA" the address is "1 Main St, Apt 4". With three parts the
        // address stays "", and with fewer than three the city and state that are not reached keep
        // their prior values.
        if (addressLength >= ++i) {

            for (int j = 0; j <= addressLength - 4; j++) {
                address += splitAddress[j] + ", ";
            }

            // Drops the trailing ", " added after the last joined part.
            address = address.substring(0, address.length() - 2);
        }

    }

    public AddressModel(Parcel source) {
        address = source.readString();
        city = source.readString();
        state = source.readString();
        country = source.readString();
        zipCode = source.readString();
        // The two doubles are read in the order written, latitude first, because Java evaluates
        // constructor arguments left to right.
        coordinate = new LatLng(source.readDouble(), source.readDouble());
    }

    public AddressModel(Address addr) {
        address = addr.getAddressLine(0);

        // City prefers the locality, then the sub-locality, and otherwise becomes "" so it is
        // never null here.
        if (addr.getLocality() != null) {
            city = addr.getLocality();
        } else if (addr.getSubLocality() != null) {
            city = addr.getSubLocality();
        } else {
            city = "";
        }

        state   = addr.getAdminArea() == null ? "" : addr.getAdminArea();
        country = addr.getCountryName() == null ? "" : addr.getCountryName();
        zipCode = addr.getPostalCode() == null ? "" : addr.getPostalCode();
        coordinate = new LatLng(addr.getLatitude(), addr.getLongitude());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(country);
        dest.writeString(zipCode);
        // The coordinate must be set before parceling, since its latitude and longitude are read
        // from it directly.
        dest.writeDouble(coordinate.getLatitude());
        dest.writeDouble(coordinate.getLongitude());
    }
}
