/*
 * Captures the build details of the Android device the code runs on, plus the ID of the unit it is
 * paired with, as a serializable message payload. The constructor reads every platform field once
 * from android.os.Build, so each instance describes the device that created it; only pairedUnitId
 * can change afterwards, through its setter. Equality and hashing cover all ten fields together
 * with the superclass state, and toString lays them out as a multi-line text block.
 */
package com.galteria.communication.messages.unit;

import android.os.Build;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This represents what we know about the paired Android device
 */
public class PairedDeviceProfile extends MessagePayload implements Serializable {

    /**
     * Fixed stream identifier for Java serialization; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 6967624130012432197L;

    private String os;
    private String osVersion;
    private int api;
    private String build;
    private String brand;
    private String manufacturer;
    private String device;
    private String product;
    private String model;
    private String pairedUnitId;

    /**
     * The os label is hard-coded rather than read from Build; pairedUnitId may be null here and
     * set later through setPairedUnitId.
     */
    public PairedDeviceProfile(String pairedUnitId) {
        os = "Android";
        osVersion = Build.VERSION.RELEASE;
        api = android.os.Build.VERSION.SDK_INT;
        build = Build.DISPLAY;
        brand = Build.BRAND;
        manufacturer = Build.MANUFACTURER;
        device = Build.DEVICE;
        product = Build.PRODUCT;
        model = Build.MODEL;
        this.pairedUnitId = pairedUnitId;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getOS() {
        return os;
    }

    public String getOSversion() {
        return osVersion;
    }

    public int getAPIlevel() {
        return api;
    }

    public String getBuild() {
        return build;
    }

    public String getBrand() {
        return brand;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getDevice() {
        return device;
    }

    public String getProduct() {
        return product;
    }

    public String getModel() {
        return model;
    }

    public String getPairedUnitId() {
        return pairedUnitId;
    }

    public void setPairedUnitId(String id) {
        pairedUnitId = id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        PairedDeviceProfile message = (PairedDeviceProfile) other;
        // Reads fields directly from the cast argument; any differing field, including the int api
        // level, makes the result false.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(os, message.os)
                .append(osVersion, message.osVersion)
                .append(api, message.api)
                .append(build, message.build)
                .append(brand, message.brand)
                .append(manufacturer, message.manufacturer)
                .append(device, message.device)
                .append(product, message.product)
                .append(model, message.model)
                .append(pairedUnitId, message.pairedUnitId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd; the fields are appended in the same order
        // that equals compares them, so equal profiles give equal hashes.
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
                .append(os).append(osVersion).append(api).append(build).append(brand)
                .append(manufacturer).append(device).append(product).append(model)
                .append(pairedUnitId)
                .toHashCode();
    }

    @Override
    public String toString() {
        char nl = '\n';
        // Example: manufacturer M, model X, device d and product p give the block "\nM X\nd\np\n";
        // a null field prints as the word null.
        String dev = nl + manufacturer + " " + model + nl + device + nl + product + nl;
        String osString = nl + brand + nl + os + " " + osVersion + " (API " + api + ")" + nl;
        String buildString = "Build: " + build + nl;
        String unit = "Paired unit ID: " + pairedUnitId + nl;
        return dev + osString + buildString + unit;
    }
}
