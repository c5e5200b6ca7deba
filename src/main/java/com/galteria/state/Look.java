/*
 * Holds a look record (id, sample watch face, name, current flag, owning Product and asset bundle
 * URL) as a MessagePayload that can be parcelled, Java-serialized and mapped by Jackson. Parcel
 * reading is handed to MessagePayload.unpackParcel, so the parcel layout is decided by the base
 * class, not here. Equality compares the base-class state and all six fields, and the hash folds
 * in the same six fields, so a new field must be added to equals, hashCode and toString together.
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

/**
 * Id.NONE keeps Jackson from writing or expecting a type property in the JSON, leaving type
 * handling to PropertyTypeResolver.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
@JsonTypeResolver(PropertyTypeResolver.class)
public class Look extends MessagePayload implements Serializable, Parcelable, WebRequestable {
    /**
     * Changing this value makes Look instances serialized with the old value fail to deserialize
     * with an InvalidClassException.
     */
    private static final long serialVersionUID = 14L;

    /**
     * Typed on MessagePayload so the shared unpackParcel can return whatever concrete payload the
     * parcel describes; newArray still allocates a Look array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new Look[size];
        }
    };

    protected String id;
    /**
     * The snake_case names carry through to the getter names, which Jackson uses by default to
     * derive property names.
     */
    protected String sample_watch_face;
    protected String name;
    /**
     * Boxed, so an absent flag stays null and is distinct from false.
     */
    protected Boolean current;
    protected Product product;
    protected String asset_bundle_url;

    @Override
    public MessagePayload fromWebJson(String webJson) {
        return null;
    }

    @Override
    public String payload() {
        return null;
    }

    public Look() {
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSample_watch_face() {
        return sample_watch_face;
    }

    public void setSample_watch_face(String sample_watch_face) {
        this.sample_watch_face = sample_watch_face;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getCurrent() {
        return current;
    }

    public void setCurrent(Boolean current) {
        this.current = current;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getAsset_bundle_url() {
        return asset_bundle_url;
    }

    public void setAsset_bundle_url(String asset_bundle_url) {
        this.asset_bundle_url = asset_bundle_url;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a Look; two null
     * fields count as equal in EqualsBuilder, and product is compared through Product.equals.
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
        final Look rhs = (Look) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(id, rhs.getId())
                .append(sample_watch_face, rhs.getSample_watch_face())
                .append(name, rhs.getName())
                .append(current, rhs.getCurrent())
                .append(product, rhs.getProduct())
                .append(asset_bundle_url, rhs.getAsset_bundle_url())
                .isEquals();
    }

    /**
     * 21 and 77 are the builder's starting value and multiplier; HashCodeBuilder throws
     * IllegalArgumentException if either is even.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(21, 77).
                append(id).
                append(sample_watch_face).
                append(name).
                append(current).
                append(product).
                append(asset_bundle_url).
                toHashCode();
    }

    /**
     * Each field starts on its own line, and the nested product prints through Product.toString.
     */
    @Override
    public String toString() {
        return "Look{" +
                "\nid='" + id + '\'' +
                ", \nsample_watch_face='" + sample_watch_face + '\'' +
                ", \nname='" + name + '\'' +
                ", \ncurrent=" + current +
                ", \nproduct=" + product +
                ", \nasset_bundle_url='" + asset_bundle_url + '\'' +
                '}';
    }
}
