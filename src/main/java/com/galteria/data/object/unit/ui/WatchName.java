/*
 * Holds a watch name string as a serialized record payload that can be parcelled and compared by
 * value. Its object id is fixed to its type name, and its default is an empty instance.
 */
package com.galteria.data.object.unit.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WatchName
        extends SerializedUnitRecordMessagePayload
{
    public static final String TYPE_NAME = "watch-name";

    private static final long serialVersionUID = 7873L;

    private String name;

    /**
     * Android recreates instances from a Parcel through this field. Decoding is delegated to
     * MessagePayload.unpackParcel, while newArray gives a typed array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>()
    {
        @Override
        public MessagePayload createFromParcel(Parcel pc)
        {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size)
        {
            return new WatchName[size];
        }
    };

    @Override
    public String typeName()
    {
        return TYPE_NAME;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getObjectId()
    {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject()
    {
        return new WatchName();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        // Uses instanceof instead of an exact class check, so a subclass instance can pass this
        // step; a null argument fails it.
        if(!(o instanceof WatchName)) return false;

        WatchName name1 = (WatchName)o;

        return new EqualsBuilder().appendSuper(super.equals(o)).append(name, name1.name).isEquals();
    }

    @Override
    public int hashCode()
    {
        // HashCodeBuilder requires both seeds to be odd, which 1867 and 6211 are. Hashing covers
        // the same fields as equals.
        return new HashCodeBuilder(1867, 6211).appendSuper(super.hashCode()).append(name).toHashCode();
    }

    @Override
    public int getEndPointsFlags()
    {
        return 5;
    }

    @Override
    public int getSourcePointsFlags()
    {
        return 2;
    }
}
