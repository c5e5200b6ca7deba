/*
 * Describes a place by display name, category, place identifier, address text and coordinates. It
 * can travel both through Java serialization and through an Android Parcel. The Parcel path is
 * hand-written: writeToParcel and the private Parcel constructor must list the six fields in the
 * same order with matching read and write calls, or values land in the wrong fields. Equality and
 * hashing use all six fields, and toString() shows only the address.
 */
package com.galteria.data.object.user;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Location implements Serializable, Parcelable {

    /**
     * Changing this value makes previously serialized Location instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -710753230095590910L;

    /**
     * NONE is a real value distinct from a null locationType; both can occur, since the field has
     * no default.
     */
    public enum LocationType {
        HOME,
        WORK,
        OTHER,
        NONE
    }

    private String displayName;
    private LocationType locationType;

    private String googlePlaceId;
    private String displayAddress;
    private double latitude;
    private double longitude;

    public Location() {
    }

    /**
     * Reads in write order: displayName, locationType, googlePlaceId, displayAddress, latitude,
     * longitude. Adding a field means changing this constructor and writeToParcel at the same
     * position.
     */
    private Location(Parcel pc) {
        displayName = pc.readString();
        // The enum travels as a Serializable, so the cast restores the constant; a null written
        // value reads back as null.
        locationType = (LocationType) pc.readSerializable();
        googlePlaceId = pc.readString();
        displayAddress = pc.readString();
        latitude = pc.readDouble();
        longitude = pc.readDouble();
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel pc) {
            return new Location(pc);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeSerializable(locationType);
        dest.writeString(googlePlaceId);
        dest.writeString(displayAddress);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public LocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }

    public String getGooglePlaceId() {
        return googlePlaceId;
    }

    public void setGooglePlaceId(String googlePlaceId) {
        this.googlePlaceId = googlePlaceId;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            Location location = (Location) o;
            // EqualsBuilder compares the doubles through Double.doubleToLongBits, so 0.0 and -0.0
            // differ while NaN equals NaN.
            result = new EqualsBuilder()
                    .append(googlePlaceId, location.googlePlaceId)
                    .append(displayName, location.displayName)
                    .append(locationType, location.locationType)
                    .append(displayAddress, location.displayAddress)
                    .append(latitude, location.latitude)
                    .append(longitude, location.longitude)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Covers the same six fields as equals, so equal locations hash equally; the field order
        // differs from equals, which does not affect the result.
        return new HashCodeBuilder(17, 37)
                .append(displayName)
                .append(locationType)
                .append(googlePlaceId)
                .append(displayAddress)
                .append(latitude)
                .append(longitude)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Returns null when no address is set, so string concatenation shows "null".
        return getDisplayAddress();
    }
}
