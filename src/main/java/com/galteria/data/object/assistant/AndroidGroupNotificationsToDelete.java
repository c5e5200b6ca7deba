/*
 * A serialized user record that holds a list of package names, stored under one fixed type name.
 * The record is fetched through the base class by that type name, and the Parcelable CREATOR
 * rebuilds it through the base class's unpackParcel. When nothing is stored, getDefaultObject
 * supplies a fresh default built with the companion builder, holding one package name and version
 * 0. Every instance reports the type name as its object id.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings("unused")
public class AndroidGroupNotificationsToDelete  extends SerializedUserRecordMessagePayload
{ 
    public static final String TYPE_NAME = "android-group-notifications-to-delete";

    /**
     * Changing this value stops instances serialized earlier from being deserialized.
     */
    private static final long serialVersionUID = 306497945540373L;
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>()
    {
        @Override
        public MessagePayload createFromParcel(Parcel source)
        {
            return unpackParcel(source);
        }

        @Override
        public MessagePayload[] newArray(int size)
        {
            // The array's element type is the concrete class, although it is typed as
            // MessagePayload[].
            return new AndroidGroupNotificationsToDelete[size];
        }
    };
 
    // region Attributes
 
    private List<String> packagesNames;
 
    // endregion

    // region Getters/Setters

    public List<String> getPackagesNames()
    {
        return packagesNames;
    }

    public void setPackagesNames(List<String> packagesNames)
    {
        this.packagesNames = packagesNames;
    }


    // endregion

    // region Static Methods

    public static AndroidGroupNotificationsToDelete get(ContentResolver cr)
    {
        // The cast throws ClassCastException if the object stored under this type name is of
        // another class.
        return (AndroidGroupNotificationsToDelete) SerializedUserRecordMessagePayload.get(TYPE_NAME, cr);
    }

    // endregion

    // region Abstract Overrides
   
    @Override
    public String typeName() 
    {
        return TYPE_NAME; 
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject()
    {
        // Builds a new object on every call. Arrays.asList gives a fixed-size list, so adding or
        // removing package names on the default throws UnsupportedOperationException; replace the
        // list to change it.
        return AndroidGroupNotificationsToDeleteBuilder.anAndroidGroupNotificationsToDelete()
                      .setPackagesNames(Arrays.asList(
                            "com.google.android.gm"
                            ))

                      .setVersionNumber(0)
                      .build();
    }

    @Override
    public String getObjectId() 
    { 
        // The object id is the type name, so all instances share the same id.
        return TYPE_NAME;
    }

    // endregion

    // region Generated equals and hashCode

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AndroidGroupNotificationsToDelete that = (AndroidGroupNotificationsToDelete) o;

        // The base class's state is compared first, so two objects with equal package lists but
        // different base state are not equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
     
                .append(packagesNames, that.packagesNames)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
     
                .append(packagesNames)
                .toHashCode();
    }

    // endregion
    @Override
    public int getEndPointsFlags() {
        return 1;
    }

    @Override
    public int getSourcePointsFlags() {
        return 4;
    }

}
