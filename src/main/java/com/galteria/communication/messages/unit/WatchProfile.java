/*
 * Holds a watch's Bluetooth MAC address and firmware name and version, and persists itself through
 * SerializedRecord, keyed by its type name and that address. save reads the stored record first
 * and writes only when it differs. The static get returns the stored profile or, when none exists,
 * a fresh one whose firmware fields read "unknown", without saving it. The version number and the
 * created and modified timestamps are set through the SerializedRecordObject interface and are
 * left out of equals and hashCode, so they never cause save to rewrite a record.
 */
package com.galteria.communication.messages.unit;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This represents what we know about the Watch
 */
public class WatchProfile extends MessagePayload implements Serializable, SerializedRecord.SerializedRecordObject {

    private static final long serialVersionUID = 923734L;
    private static final String TYPE_NAME = WatchProfile.class.getSimpleName();

    /**
     * Rebuilds instances through the inherited unpackParcel; newArray supplies a
     * WatchProfile-typed array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR
            = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel in) {
            return unpackParcel(in);
        }

        public MessagePayload[] newArray(int size) {
            return new WatchProfile[size];
        }
    };

    /**
     * Starts at 0 until the record layer assigns a value through setVersionNumber.
     */
    private long versionNumber = 0L;
    private String macAddress;
    private String firmwareName;
    private String firmwareVersion;

    /**
     * Persistence bookkeeping variables
     */
    private Long dateCreated;
    private Long dateModified;

    public WatchProfile(String watchAddress, String fwName, String fwVersion) {
        macAddress = watchAddress;
        firmwareName = fwName;
        firmwareVersion = fwVersion;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            try {
                bluetoothAdapter.getAddress();
            } catch (SecurityException e) {
                ALog.d("WatchProfile: Bluetooth address not available");
            }
        }
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    public void setFirmwareName(String name) {
        firmwareName = name;
    }

    public Long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Long dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        WatchProfile message = (WatchProfile) other;
        // Superclass state, the address and both firmware strings decide equality, and save relies
        // on this to skip writing unchanged profiles.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(macAddress, message.macAddress)
                .append(firmwareName, message.firmwareName)
                .append(firmwareVersion, message.firmwareVersion)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
                .append(macAddress).append(firmwareName).append(firmwareVersion)
                .toHashCode();
    }

    /**
     * Serialized Record methods
     */
    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    @Override
    public long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Returns the type name, not the MAC address, so every watch profile shares one object ID;
     * records are told apart only by the address passed alongside it in save and get.
     */
    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public void setVersionNumber(long vn) {
        versionNumber = vn;
    }

    @Override
    @JsonIgnore
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        return new WatchProfile(null, null, null);
    }

    /**
     * Objects.equals also covers a missing stored record: null never equals this, so the first
     * save for an address always writes.
     */
    @Override
    public void save(ContentResolver contentResolver) {
        SerializedRecord.SerializedRecordObject stored = SerializedRecord.get(getObjectId(), getMacAddress(), contentResolver);
        if (!Objects.equals(this, stored)) {
            SerializedRecord.save(this, this.getMacAddress(), 1, contentResolver);
        }
    }

    /**
     * The cast assumes the record stored under this type name is a WatchProfile. The fallback
     * profile is only returned, so the caller must call save to persist it.
     */
    public static WatchProfile get(ContentResolver contentResolver, String macAddress) {
        WatchProfile watchProfile = (WatchProfile) SerializedRecord.get(TYPE_NAME, macAddress, contentResolver);
        if (watchProfile == null) {
            watchProfile = new WatchProfile(macAddress, "unknown", "unknown");
        } else {
            ALog.d("WatchProfile.get()\n%s", watchProfile.toString());
        }
        return watchProfile;
    }

    @Override
    public String toString() {
        return "WatchProfile {" +
                "macAddress =" + macAddress +
                ", firmwareName = " + firmwareName +
                ", version = " + firmwareVersion + "}";
    }
}
