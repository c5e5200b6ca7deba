/*
 * Holds a list of package names to ignore as a versioned record payload identified by one constant
 * used as type name, object id and lookup key. getDefaultObject builds a fresh instance with five
 * fixed package names at version 0 on every call. Equality and hashing add the package list to the
 * parent's state.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DefaultPackagesToIgnore extends SerializedUserRecordMessagePayload {
    public static final String TYPE_NAME = "default-packages-to-ignore";
    private static final long serialVersionUID = -5456844799467322611L;
    /**
     * newArray returns an array of this class, so storing another payload type in it throws
     * ArrayStoreException.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        @Override
        public MessagePayload[] newArray(int i) {
            return new DefaultPackagesToIgnore[i];
        }
    };

    /**
     * Stored and returned by reference; null when built without a list.
     */
    private List<String> packagesToIgnore;

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<String> getPackagesToIgnore() {
        return packagesToIgnore;
    }

    public void setPackagesToIgnore(List<String> packagesToIgnore) {
        this.packagesToIgnore = packagesToIgnore;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    public static DefaultPackagesToIgnore get(ContentResolver contentResolver){
        // Casts the record stored under TYPE_NAME; a record of another class throws
        // ClassCastException, and null passes through unchanged.
        return (DefaultPackagesToIgnore) get(TYPE_NAME, contentResolver);
    }

    @Override
    public DefaultPackagesToIgnore getDefaultObject() {
        // A new builder and list are made on each call, so no default instance is shared;
        // Arrays.asList gives a fixed-size list, so add or remove on it throws
        // UnsupportedOperationException while set still works.
        return DefaultPackagesToIgnoreBuilder.aDefaultPackagesToIgnore().setPackagesToIgnore(Arrays.asList("android",
                "com.android.bluetooth", "com.android.phone", "com.android.providers.downloads", "com.google.android.music"))
                .setVersionNumber(0).build();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        DefaultPackagesToIgnore that = (DefaultPackagesToIgnore) object;

        // List.equals compares element by element in order, so the same names in another order
        // make two objects unequal.
        return new EqualsBuilder().appendSuper(super.equals(object)).
                append(packagesToIgnore, that.packagesToIgnore).
                isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).
                appendSuper(super.hashCode()).
                append(packagesToIgnore).
                toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 1;
    }

    @Override
    public int getSourcePointsFlags() {
        return 4;
    }

}
