/*
 * Holds one firmware record for a unit: ids, name, version, and a URL, version and hash for the
 * firmware and for two APKs. Jackson's type id is disabled (Id.NONE) and PropertyTypeResolver
 * handles typing. Every instance has the object id "Firmware", taken from the class's simple name.
 * Equality and hashing cover the same twelve fields plus the superclass state.
 */
package com.galteria.state;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.galteria.data.object.property.PropertyTypeResolver;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Id.NONE writes no type id into the JSON, so PropertyTypeResolver has to supply the concrete type
 * on read.
 */
@JsonTypeResolver(PropertyTypeResolver.class)
@JsonTypeInfo(use= JsonTypeInfo.Id.NONE)
public class Firmware extends SerializedUnitRecordMessagePayload {
    protected int id;

    /**
     * Returns TYPE_NAME, so all Firmware records share the object id "Firmware".
     */
    @Override
    public String getObjectId() {
        return typeName();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    protected String firmwareUrl;

    public String getFirmwareUrl() {
        return firmwareUrl;
    }

    public void setFirmwareUrl(String firmwareUrl) {
        this.firmwareUrl = firmwareUrl;
    }

    protected String bluetoothApkUrl;

    public String getBluetoothApkUrl(){
        return bluetoothApkUrl;
    }

    public void setBluetoothApkUrl(String bluetoothApkUrl) {
        this.bluetoothApkUrl = bluetoothApkUrl;
    }

    protected String uiApkUrl;

    public String getUiApkUrl(){
        return uiApkUrl;
    }

    public void setUiApkUrl(String uiApkUrl) {
        this.uiApkUrl = uiApkUrl;
    }

    protected String bluetoothApkVersion;

    public String getBluetoothApkVersion() {
        return bluetoothApkVersion;
    }

    public void setBluetoothApkVersion(String bluetoothApkVersion) {
        this.bluetoothApkVersion = bluetoothApkVersion;
    }

    protected String uiApkVersion;

    public String getUiApkVersion() {
        return uiApkVersion;
    }

    public void setUiApkVersion(String uiApkVersion) {
        this.uiApkVersion = uiApkVersion;
    }

    /**
     * A plain int, so an unset value reads as 0 and is compared that way in equals.
     */
    protected int defaultSettingsCollectionId;

    public int getDefaultSettingsCollectionId() {
        return defaultSettingsCollectionId;
    }

    public void setDefaultSettingsCollectionId(int defaultSettingsCollectionId) {
        this.defaultSettingsCollectionId = defaultSettingsCollectionId;
    }

    protected String firmwareHash;

    public String getFirmwareHash() {
        return firmwareHash;
    }

    public void setFirmwareHash(String firmwareHash) {
        this.firmwareHash = firmwareHash;
    }

    protected String bluetoothApkHash;

    public String getBluetoothApkHash() {
        return bluetoothApkHash;
    }

    public void setBluetoothApkHash(String bluetoothApkHash) {
        this.bluetoothApkHash = bluetoothApkHash;
    }

    protected String uiApkHash;

    public String getUiApkHash() {
        return uiApkHash;
    }

    public void setUiApkHash(String uiApkHash) {
        this.uiApkHash = uiApkHash;
    }

    private static final long serialVersionUID = 607163258845732015L;

    /**
     * Taken from the class name at load time, so renaming the class changes both the type name and
     * the object id that records are stored under.
     */
    public static String TYPE_NAME = Firmware.class.getSimpleName();

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // Every field in the default is null or zero, and it is used when no record exists.
        return new Firmware();
    }

    @Override
    public int getEndPointsFlags(){
        return 4;
    }

    @Override
    public int getSourcePointsFlags(){
        return 3;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass never equals a Firmware instance.
        if (o == null || getClass() != o.getClass()) return false;

        Firmware firmware = (Firmware) o;

        // The append order differs from hashCode, but both cover the same twelve fields, so equal
        // objects always produce equal hash codes.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(id, firmware.id)
                .append(defaultSettingsCollectionId, firmware.defaultSettingsCollectionId)
                .append(name, firmware.name)
                .append(version, firmware.version)
                .append(firmwareUrl, firmware.firmwareUrl)
                .append(bluetoothApkUrl, firmware.bluetoothApkUrl)
                .append(uiApkUrl, firmware.uiApkUrl)
                .append(bluetoothApkVersion, firmware.bluetoothApkVersion)
                .append(uiApkVersion, firmware.uiApkVersion)
                .append(firmwareHash, firmware.firmwareHash)
                .append(bluetoothApkHash, firmware.bluetoothApkHash)
                .append(uiApkHash, firmware.uiApkHash)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(id)
                .append(name)
                .append(version)
                .append(firmwareUrl)
                .append(bluetoothApkUrl)
                .append(uiApkUrl)
                .append(bluetoothApkVersion)
                .append(uiApkVersion)
                .append(defaultSettingsCollectionId)
                .append(firmwareHash)
                .append(bluetoothApkHash)
                .append(uiApkHash)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Only name and version are included; URLs, hashes and ids are left out of the text.
        return "name = " + name + "version = " + version;
    }
}
