/*
 * A serialized user record that holds a list of package names, stored under its own fixed type
 * name. The record is fetched through the base class by that type name, and the Parcelable CREATOR
 * rebuilds it through unpackParcel. When nothing is stored, getDefaultObject builds a fresh
 * default with an empty, modifiable list and version 0. Every instance reports the type name as
 * its object id.
 */
package com.galteria.data.object.assistant;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings("unused")
public class AndroidGroupNotificationsToIgnore  extends SerializedUserRecordMessagePayload
{ 
    public static final String TYPE_NAME = "android-group-notifications-to-ignore";

    /**
     * Changing this value stops instances serialized earlier from being deserialized.
     */
    private static final long serialVersionUID = 296497945540373L;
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
            return new AndroidGroupNotificationsToIgnore[size];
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

    public static AndroidGroupNotificationsToIgnore get(ContentResolver cr)
    {
        // The cast throws ClassCastException if the object stored under this type name is of
        // another class.
        return (AndroidGroupNotificationsToIgnore) SerializedUserRecordMessagePayload.get(TYPE_NAME, cr);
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
        // Each call makes a new empty LinkedList, so changes to one default never reach another.
        return AndroidGroupNotificationsToIgnoreBuilder.anAndroidGroupNotificationsToIgnore()
                      .setPackagesNames(new LinkedList<String>())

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

        AndroidGroupNotificationsToIgnore that = (AndroidGroupNotificationsToIgnore) o;

        // The base class's state is compared as well as the package list.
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
