/*
 * Keeps a list of TimeZone entries as one serialized record payload, read by type name through a
 * content resolver. get() returns the stored record or an empty one, and addTimeZone() appends to
 * the list. Equality and hashing cover the superclass state plus the list, element by element in
 * order.
 */
package com.galteria.data.object.unit.ui;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class TimeZones
        extends SerializedUserRecordMessagePayload
{
    public static final String TYPE_NAME = "time-zones";

    private static final long serialVersionUID = -4978441367535298918L;

    private final List<TimeZone> timeZones = new ArrayList<>();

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
            return new TimeZones[size];
        }
    };

    @Override
    public String typeName()
    {
        return TYPE_NAME;
    }

    public void addTimeZone(TimeZone timeZone)
    {
        timeZones.add(timeZone);
    }

    /**
     * Returns the internal list itself, not a copy, so a caller's changes alter this record and
     * its equals and hashCode results.
     */
    public List<TimeZone> getTimeZones()
    {
        return timeZones;
    }

    public static TimeZones get(ContentResolver contentResolver)
    {
        // Calls the inherited static lookup. If no record is stored, an empty TimeZones is used
        // instead, so callers never receive null.
        TimeZones timeZones = (TimeZones)get(TYPE_NAME, contentResolver);
        if(timeZones == null)
        {
            timeZones = new TimeZones();
        }

        return timeZones;
    }

    @Override
    public String getObjectId()
    {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject()
    {
        return new TimeZones();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TimeZones timeZones1 = (TimeZones)o;

        // List equality compares sizes and elements in order, so the same zones in a different
        // order are not equal.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(timeZones, timeZones1.timeZones).isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(timeZones).toHashCode();
    }

    @Override
    public int getSourcePointsFlags()
    {
        return 2;
    }

    @Override
    public int getEndPointsFlags()
    {
        return 5;
    }
}
