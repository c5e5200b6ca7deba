/*
 * A serialized user record that holds a list of app category names under a fixed type name and
 * object id. A single default instance with an empty list and version 0 is built when the class
 * loads. Callers receive a deep copy of it through SerializationUtils. The Parcelable CREATOR
 * rebuilds instances through the base class's unpackParcel.
 */
package com.galteria.data.object.assistant;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.SerializationUtils;

@SuppressWarnings("unused")
public class AvailableCategories  extends SerializedUserRecordMessagePayload
{ 
    public static final String TYPE_NAME = "available-categories";

    /**
     * Changing this value stops instances serialized earlier from being deserialized.
     */
    private static final long serialVersionUID = -6618296497945540373L;
    /**
     * Built once. getDefaultObject returns a copy on each call, so changes made by one caller are
     * not seen by later callers.
     */
    private static final AvailableCategories DEFAULT_OBJECT =
                    AvailableCategoriesBuilder.anAvailableCategories()
                                   
                                   .setAppCategories(new LinkedList<String>())
                                   .setVersionNumber(0)
                                   .build();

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
            return new AvailableCategories[size];
        }
    };
 
    // region Attributes

    private List<String> appCategories;

    // endregion

    // region Getters/Setters

    public List<String> getAppCategories()
    {
        return appCategories;
    }

    public void setAppCategories(List<String> appCategories)
    {
        this.appCategories = appCategories;
    }

    // endregion

    // region Abstract Overrides
    
    @Override
    public String getObjectId() 
    { 
        return TYPE_NAME;
    }

    @Override
    public AvailableCategories getDefaultObject()
    {
        // The clone round-trips through Java serialization, so every field, including the category
        // list, must stay serializable.
        return SerializationUtils.clone(DEFAULT_OBJECT);
    }

    @Override
    public String typeName() 
    {
        return TYPE_NAME; 
    }

    // endregion
    
    // region Generated equals and hashCode

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AvailableCategories that = (AvailableCategories) o;

        // The base class's state is compared together with the category list.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                
                .append(appCategories, that.appCategories)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                
                .append(appCategories)
                .toHashCode();
    }

    // endregion

    @Override
    public int getEndPointsFlags() {
        // This value differs from the value of 1 that the two group-notification records return
        // here.
        return 3;
    }

    @Override
    public int getSourcePointsFlags() {
        return 4;
    }
}
