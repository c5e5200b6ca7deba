/*
 * Persisted user record that holds named locations in a map keyed by the trimmed, lowercased
 * display name. get() loads the stored record by its type name through the ContentResolver, or
 * falls back to a new empty one. addLocation, removeLocation and getLocation all derive the key
 * through generateKey, so lookups ignore case and outer spaces. Equality and hashing combine the
 * superclass state with the map.
 */
package com.galteria.data.object.user;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Locations extends SerializedUserRecordMessagePayload {

  public static final String TYPE_NAME = "locations";
  public final static Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
    @Override
    public MessagePayload createFromParcel(Parcel pc) {
      // Unpacking is delegated to MessagePayload, which returns the base type rather than
      // Locations.
      return MessagePayload.unpackParcel(pc);
    }

    @Override
    public MessagePayload[] newArray(int size) {
      return new Locations[size];
    }
  };
  private static final long serialVersionUID = 2167060071269131362L;

  /**
   * One entry per key: adding " Home " after "home" replaces the earlier entry, since both become
   * "home".
   */
  private final Map<String, Location> locations = new HashMap<>();

  @Override
  public String typeName() {
    return TYPE_NAME;
  }

  public Map<String, Location> getLocations() {
    // Read-only view; changes must go through addLocation and removeLocation.
    return Collections.unmodifiableMap(locations);
  }

  public static Locations get(ContentResolver contentResolver) {
    // A missing stored record comes back null; the empty replacement is returned without being
    // saved.
    Locations locations = (Locations) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
    if (locations == null) {
      locations = new Locations();
    }
    return locations;
  }

  private String generateKey(final String locationName) {
    // A null name throws NullPointerException here, so getLocation, addLocation and removeLocation
    // fail the same way. Lowercasing uses the default locale.
    return locationName.trim().toLowerCase();
  }

  public Location getLocation(final String locationName) {
    final String locationKey = generateKey(locationName);
    return locations.get(locationKey);
  }

  public void addLocation(final Location location) {
    locations.put(generateKey(location.getDisplayName()), location);
  }

  public void removeLocation(final Location location) {
    // Removes whatever entry shares the key, even if it is a different Location object with the
    // same name.
    locations.remove(generateKey(location.getDisplayName()));
  }

  @Override
  public String getObjectId() {
    return TYPE_NAME;
  }

  @Override
  public SerializedRecord.SerializedRecordObject getDefaultObject() {
    // The default record is empty.
    return new Locations();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final Locations locations1 = (Locations) o;

    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(locations, locations1.locations)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(locations)
        .toHashCode();
  }

  @Override
  public int getEndPointsFlags() {
    return 4;
  }

  @Override
  public int getSourcePointsFlags() {
    return 2;
  }
}
