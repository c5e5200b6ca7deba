/*
 * Stores the set of package names a user has chosen to ignore, as a record payload whose type name
 * and object id are both the fixed TYPE_NAME. get reads the stored record through the inherited
 * lookup keyed by that string. getDefaultObject returns a serialized copy of an empty, version-0
 * instance. addPackage and removePackage edit the set in place, and the first add creates it when
 * it is null.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.SerializationUtils;

public class UserSpecifiedPackagesToIgnore extends SerializedUserRecordMessagePayload {
    /**
     * Kept fixed so previously serialized instances still deserialize after compatible class
     * changes.
     */
    private static final long serialVersionUID = 3255431696104316990L;

    public static final String TYPE_NAME = "user-specified-packages-to-ignore";

    /**
     * Every getDefaultObject call returns a copy of this instance, so changes made to a copy are
     * not seen by other callers.
     */
    private static final UserSpecifiedPackagesToIgnore DEFAULT_OBJECT = UserSpecifiedPackagesToIgnoreBuilder.anUserSpecifiedPackagesToIgnore()
            .setPackagesToIgnore(new LinkedHashSet<String>())
            .setVersionNumber(0)
            .build();

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        public MessagePayload[] newArray(int size) {
            return new UserSpecifiedPackagesToIgnore[size];
        }
    };
    private Set<String> packagesToIgnore;

    public Set<String> getPackagesToIgnore() {
        return packagesToIgnore;
    }

    public void setPackagesToIgnore(Set<String> packagesToIgnore) {
        this.packagesToIgnore = packagesToIgnore;
    }

    /**
     * Returns the live set, not a copy. When the set is null it starts as a HashSet, which drops
     * insertion order, whereas the default object's LinkedHashSet keeps it. Adding a name already
     * present leaves the set unchanged.
     */
    public Set<String> addPackage(String aPackage) {
        if (packagesToIgnore == null) {
            packagesToIgnore = new HashSet<String>();
        }

        packagesToIgnore.add(aPackage);

        return packagesToIgnore;
    }

    /**
     * A null set has nothing to remove, so the call does nothing instead of throwing.
     */
    public void removePackage(String aPackage){
        if(packagesToIgnore != null){
            packagesToIgnore.remove(aPackage);
        }
    }

    /**
     * The cast assumes the record stored under TYPE_NAME is of this class; any other type there
     * throws ClassCastException.
     */
    public static UserSpecifiedPackagesToIgnore get(ContentResolver contentResolver){
        return (UserSpecifiedPackagesToIgnore) get(TYPE_NAME, contentResolver);
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    @Override
    public UserSpecifiedPackagesToIgnore getDefaultObject() {
        // SerializationUtils.clone serializes and then deserializes, so it needs this class and
        // its set to be Serializable, which LinkedHashSet is.
        return SerializationUtils.clone(DEFAULT_OBJECT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserSpecifiedPackagesToIgnore that = (UserSpecifiedPackagesToIgnore) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(packagesToIgnore, that.packagesToIgnore)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(packagesToIgnore)
                .toHashCode();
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
