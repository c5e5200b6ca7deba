/*
 * Keeps the notification categories to ignore as a versioned record payload whose type name,
 * object id and lookup key are all one constant. Instances come from CategoriesToIgnoreBuilder,
 * stored ones are read back with the static get, and getDefaultObject supplies an empty list at
 * version 0. Equality and hashing add the category list on top of the parent's own state.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.SerializationUtils;

public class CategoriesToIgnore extends SerializedUserRecordMessagePayload {
    public static final String TYPE_NAME = "categories-to-ignore";
    private static final long serialVersionUID = -7480615893419483499L;
    /**
     * Reading is delegated to MessagePayload.unpackParcel; newArray makes an array of this class,
     * so storing any other payload type in it throws ArrayStoreException.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        @Override
        public MessagePayload[] newArray(int i) {
            return new CategoriesToIgnore[i];
        }
    };
    /**
     * getDefaultObject returns a copy of this instance on every call, so a change to its list is
     * not seen by later callers.
     */
    private static final CategoriesToIgnore DEFAULT_OBJECT = CategoriesToIgnoreBuilder.aCategoriesToIgnore()
            .setCategoriesToIgnore(new LinkedList<NotificationFilters.Category>())
            .setVersionNumber(0).build();

    /**
     * Null when built without a list; the getter and setter hand out and store the same reference,
     * so callers share one list with this object.
     */
    private List<NotificationFilters.Category> categoriesToIgnore;

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<NotificationFilters.Category> getCategoriesToIgnore() {
        return categoriesToIgnore;
    }

    public void setCategoriesToIgnore(List<NotificationFilters.Category> categoriesToIgnore) {
        this.categoriesToIgnore = categoriesToIgnore;
    }

    public static CategoriesToIgnore get(ContentResolver contentResolver) {
        // The cast throws ClassCastException if the record stored under this type name is of
        // another class; a null result passes through unchanged.
        return (CategoriesToIgnore) get(TYPE_NAME, contentResolver);
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public CategoriesToIgnore getDefaultObject() {
        // The copy is made by a full serialize and deserialize round trip, so the inner LinkedList
        // is duplicated as well, at the cost of that round trip on every call.
        return SerializationUtils.clone(DEFAULT_OBJECT);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Comparing exact classes means a subclass instance never equals this one, which keeps
        // equals symmetric.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        CategoriesToIgnore that = (CategoriesToIgnore) object;

        return new EqualsBuilder()
                .appendSuper(super.equals(object))
                .append(categoriesToIgnore, that.categoriesToIgnore)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same state equals compares; with a parent hash of 0 and a null list the
        // result is 17*37+0=629, then 629*37=23273.
        return new HashCodeBuilder(17, 37).
                appendSuper(super.hashCode()).
                append(categoriesToIgnore).
                toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 5;
    }

    @Override
    public int getSourcePointsFlags() {
        return 2;
    }
}
