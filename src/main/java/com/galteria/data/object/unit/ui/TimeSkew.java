/*
 * Holds a single integer time skew as a serialized record payload that can be parcelled and
 * compared by value. get() reads the stored record by its type name through a content resolver and
 * falls back to a zero skew when none is found. getObjectId() and getDefaultObject() give the
 * record framework a fixed id and an empty instance.
 */
package com.galteria.data.object.unit.ui;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TimeSkew
        extends SerializedUnitRecordMessagePayload
{
    public static final String TYPE_NAME = "time-skew";

    /**
     * Java serialization checks this value, so forms written under another value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8353293120478194433L;

    private int timeSkew;

    /**
     * Android looks up this public static field to recreate instances from a Parcel; the decoding
     * itself is delegated to MessagePayload.unpackParcel.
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
            return new TimeSkew[size];
        }
    };

    @Override
    public String typeName()
    {
        return TYPE_NAME;
    }

    public int getTimeSkew()
    {
        return timeSkew;
    }

    public void setTimeSkew(int timeSkew)
    {
        this.timeSkew = timeSkew;
    }

    /**
     * Never returns null: a missing record yields a new instance with skew 0.
     */
    public static TimeSkew get(ContentResolver contentResolver)
    {
        TimeSkew timeSkew = (TimeSkew)SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
        if(timeSkew == null)
        {
            timeSkew = new TimeSkew();
            timeSkew.setTimeSkew(0);
        }

        return timeSkew;
    }

    @Override
    public String getObjectId()
    {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject()
    {
        return new TimeSkew();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TimeSkew timeSkew1 = (TimeSkew)o;

        // Equal only when the superclass comparison also holds and the skews match.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(timeSkew, timeSkew1.timeSkew).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(timeSkew).toHashCode();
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
