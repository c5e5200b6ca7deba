/*
 * Holds a device's transient charging flag, battery level and signal level as a message payload
 * stored under TYPE_NAME and a unit id. get looks up the stored payload for the current device's
 * unit id and falls back to a default instance, so callers never receive null. Jackson annotations
 * keep the unit id and signal level out of the JSON form, while equals and hashCode compare only
 * the three status values. CREATOR lets the object cross Android parcels by delegating to
 * MessagePayload.unpackParcel.
 */
package com.galteria.data.object.unit;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.state.CurrentDevice;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The transient status of the device
 */
public class DeviceStatus extends SerializedUnitRecordMessagePayload {

  private static final long serialVersionUID = -889122808150389463L;

  /**
   * Parcels are decoded by the shared MessagePayload unpacker rather than a DeviceStatus
   * constructor; newArray creates a DeviceStatus array, which Java accepts as a MessagePayload
   * array through array covariance.
   */
  public static final Parcelable.Creator<MessagePayload> CREATOR =
      new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
          return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
          return new DeviceStatus[size];
        }
      };
  public static final String TYPE_NAME = "device-status";
  public static final String ACTION_UPDATE_BATTERY = "com.oliodevices.assist.intent.action.UPDATE_BATTERY";
  public static final String EXTRA_CHARGE_INDICATOR = "battery_charge_indicator";
  public static final String EXTRA_BATTERY_LEVEL = "battery_level";

  private boolean charging;
  private int batteryLevel;

  /**
   * Excluded from JSON, so a DeviceStatus rebuilt from JSON carries 0 here whatever the sender had
   * set.
   */
  @JsonIgnore
  private int signalLevel;

  /**
   * Ignored for JSON so the unit id does not appear in the serialized status; the value is still
   * held by the superclass.
   */
  @JsonIgnore
  @Override
  public String getUnitId() {
    return super.getUnitId();
  }

  @JsonIgnore
  @Override
  public void setUnitId(String unitId) {
    super.setUnitId(unitId);
  }

  @Override
  public String typeName() {
    return TYPE_NAME;
  }

  public boolean isCharging() {
    return charging;
  }

  public void setCharging(boolean charging) {
    this.charging = charging;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public void setBatteryLevel(int batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  @JsonIgnore
  public int getSignalLevel() {
    return signalLevel;
  }

  @JsonIgnore
  public void setSignalLevel(int signalLevel) {
    this.signalLevel = signalLevel;
  }

  /**
   * Casts the stored payload to DeviceStatus; when none is stored it returns a new default (not
   * charging, battery 0, signal 0), so the result is never null.
   */
  public static DeviceStatus get(ContentResolver contentResolver) {
    DeviceStatus status = (DeviceStatus) get(TYPE_NAME, CurrentDevice.unitId(), contentResolver);
    return status == null
        ? new DeviceStatus()
        : status;
  }

  @Override
  @JsonIgnore
  public String getObjectId() {
    return TYPE_NAME;
  }

  @Override
  public DeviceStatus getDefaultObject() {
    return new DeviceStatus();
  }

  public int getEndPointsFlags() {
    return 2;
  }

  public int getSourcePointsFlags() {
    return 1;
  }

  /**
   * Equality covers charging, battery and signal only, so statuses from two different unit ids
   * with the same values are equal; hashCode uses the same three fields to keep the equals and
   * hashCode contract.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DeviceStatus that = (DeviceStatus) o;

    return new EqualsBuilder()
        .append(charging, that.charging)
        .append(batteryLevel, that.batteryLevel)
        .append(signalLevel, that.signalLevel)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(charging)
        .append(batteryLevel)
        .append(signalLevel)
        .toHashCode();
  }

  @Override
  public String toString() {
    return "DeviceStatus{" +
        "charging=" + charging +
        ", batteryLevel=" + batteryLevel +
        ", signalLevel=" + signalLevel +
        '}';
  }
}
