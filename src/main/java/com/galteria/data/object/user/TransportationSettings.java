/*
 * Persisted user record that holds a list of transportation strings. get() loads it by type name.
 * If nothing is stored, it returns a new record with an empty list without saving it. If a stored
 * record has a null list, get() replaces the list with an empty one and saves the record back.
 * getDefaultObject() likewise starts with an empty list. Equality and hashing combine the
 * superclass state with the list.
 */
package com.galteria.data.object.user;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TransportationSettings extends SerializedUserRecordMessagePayload {

  public static final String TYPE_NAME = "transportation-settings";
  public final static Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
    @Override
    public MessagePayload createFromParcel(Parcel pc) {
      return MessagePayload.unpackParcel(pc);
    }

    @Override
    public MessagePayload[] newArray(int size) {
      return new TransportationSettings[size];
    }
  };
  private static final long serialVersionUID = -7878350496798625692L;

  /**
   * Package-private and shared by reference: the getter returns this list and the setter stores
   * whatever it is given, null included.
   */
  List<String> transportation = new ArrayList<>();

  @Override
  public String typeName() {
    return TYPE_NAME;
  }

  public List<String> getTransportation() {
    return transportation;
  }

  public void setTransportation(List<String> transportation) {
    this.transportation = transportation;
  }

  public static TransportationSettings get(ContentResolver contentResolver) {
    // The result is null when no record is stored.
    TransportationSettings transportationSettings = (TransportationSettings) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
    if (transportationSettings == null) {
      transportationSettings = new TransportationSettings();
      transportationSettings.setTransportation(new ArrayList<String>());
    } else if (transportationSettings.getTransportation() == null){
      transportationSettings.setTransportation(new ArrayList<String>());
      // Only this branch saves; a record created in the first branch is stored only if the caller
      // saves it.
      transportationSettings.save(contentResolver);
    }
    return transportationSettings;
  }

  @Override
  public String getObjectId() {
    return TYPE_NAME;
  }

  @Override
  public SerializedRecord.SerializedRecordObject getDefaultObject() {
    final TransportationSettings transportationSettings = new TransportationSettings();
    transportationSettings.setTransportation(new ArrayList<String>());
    return transportationSettings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final TransportationSettings that = (TransportationSettings) o;

    // List equality depends on order, so ["bus", "car"] and ["car", "bus"] are unequal.
    return new EqualsBuilder()
        .appendSuper(super.equals(o))
        .append(transportation, that.transportation)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .appendSuper(super.hashCode())
        .append(transportation)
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
