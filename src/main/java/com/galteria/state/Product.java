/*
 * Describes a product record (id, band and body style, name, brand, default firmware and SKU) as a
 * MessagePayload that is parcelled through the shared unpackParcel, Java-serializable and mapped
 * by Jackson through PropertyTypeResolver without a type id. payload returns the base class's JSON
 * encoding of the object itself. Look and Unit embed a Product, so their equals and hashCode
 * results depend on this class's. Equality and hashing both fold in the base-class state and all
 * seven fields.
 */
package com.galteria.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeResolver;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.property.PropertyTypeResolver;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonTypeResolver(PropertyTypeResolver.class)
public class Product extends MessagePayload implements Serializable, Parcelable, WebRequestable {
    /**
     * Changing this value breaks deserialization of Product instances written with the old value.
     */
    private static final long serialVersionUID = 20L;

    /**
     * newArray allocates Product slots, while reading the parcel is left to
     * MessagePayload.unpackParcel.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new Product[size];
        }
    };
    protected String id;
    protected String band_style;
    protected String body_style;
    protected String name;
    protected Brand brand;
    /**
     * Its accessors are camel case (getDefaultFirmware), unlike the field name, so a property name
     * derived from the accessors differs from one derived from the field.
     */
    protected Firmware default_firmware;
    protected String sku;

    @Override
    public MessagePayload fromWebJson(String webJson) {
        return null;
    }

    public Product() {
    }

    public String getBand_style() {
        return band_style;
    }

    public void setBand_style(String band_style) {
        this.band_style = band_style;
    }

    public Firmware getDefaultFirmware() {
        return default_firmware;
    }

    public void setDefaultFirmware(Firmware default_firmware) {
        this.default_firmware = default_firmware;
    }

    public String getBody_style() {
        return body_style;
    }

    public void setBody_style(String body_style) {
        this.body_style = body_style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Brand getBrand() {
        return brand;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    /**
     * Encodes through the base class's jsonEncode, so the payload is this object's full JSON.
     */
    @Override
    public String payload() {
        return jsonEncode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Compares fields directly rather than through getters, and requires the exact runtime class,
     * so subclasses never compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final Product rhs = (Product) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(id, rhs.id)
                .append(band_style, rhs.band_style)
                .append(body_style, rhs.body_style)
                .append(name, rhs.name)
                .append(brand, rhs.brand)
                .append(default_firmware, rhs.default_firmware)
                .append(sku, rhs.sku)
                .isEquals();
    }

    /**
     * The no-argument builder uses its default seeds 17 and 37; the base-class hash goes in first,
     * in step with appendSuper in equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .appendSuper(super.hashCode())
                .append(id)
                .append(band_style)
                .append(body_style)
                .append(name)
                .append(brand)
                .append(default_firmware)
                .append(sku)
                .toHashCode();
    }

    /**
     * Nested brand and default_firmware print through their own toString.
     */
    @Override
    public String toString() {
        return "Product{" +
                "band_style='" + band_style + '\'' +
                ", id='" + id + '\'' +
                ", body_style='" + body_style + '\'' +
                ", name='" + name + '\'' +
                ", brand=" + brand +
                ", default_firmware=" + default_firmware +
                ", sku='" + sku + '\'' +
                '}';
    }
}
