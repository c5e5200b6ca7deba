/*
 * A value object for one calendar event: a title, a description, and start and end Date values,
 * sent as a MessagePayload. It is Java-serializable and parcelable. Reading it back from a Parcel
 * is handed to MessagePayload.unpackParcel. Two events are equal only when they have the same
 * class, the superclass equality holds and all four fields match. The hash uses the four fields
 * only, which stays consistent because equal events always have equal fields.
 */
package com.galteria.phone_state;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One event of the phone's calendar, carried inside CalendarComplicationData.
 */
public class CalendarEvent extends MessagePayload implements Serializable {

    /**
     * Changing this value makes previously serialized CalendarEvent instances fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 6;

    public String title;
    public String description;
    /**
     * The setters and getters store and hand out the Date objects themselves, so changing a Date
     * after passing it in, or after reading it, changes this event.
     */
    public Date startTime;
    public Date endTime;


    /**
     * The object returned for a parcel is whatever MessagePayload.unpackParcel builds from it,
     * typed only as MessagePayload.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            // The array is really CalendarEvent[] even though its declared type is
            // MessagePayload[]. Storing any other MessagePayload subtype in it throws
            // ArrayStoreException.
            return new CalendarEvent[size];
        }
    };


    public CalendarEvent() {
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public Date getStartTime() {
        return startTime;
    }


    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }


    public Date getEndTime() {
        return endTime;
    }


    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }


    @Override
    public boolean equals(Object obj) {
        // A null argument, or an object of any other class (subclasses included), gives false.
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {

                CalendarEvent other = (CalendarEvent) obj;

                // appendSuper makes MessagePayload's own equals part of the result, so events with
                // equal fields can still differ.
                EqualsBuilder eb = new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .append(title, other.getTitle())
                        .append(description, other.getDescription())
                        .append(startTime, other.getStartTime())
                        .append(endTime, other.getEndTime());

                result = eb.isEquals();
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        // HashCodeBuilder needs both numbers to be odd and non-zero, or it throws
        // IllegalArgumentException; 61 is the start value and 57 the multiplier.
        return new HashCodeBuilder(61, 57).
                append(title).
                append(description).
                append(startTime).
                append(endTime).
                toHashCode();
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this).
                append("title", title).
                append("description", description).
                append("startTime", startTime).
                append("endTime", endTime).
                toString();
    }
}
