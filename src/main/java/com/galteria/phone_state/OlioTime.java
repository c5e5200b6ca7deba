/*
 * Payload carrying a Date, a time zone string and a request timestamp, parcelled through
 * MessagePayload.unpackParcel and storable as a notification record. It can be filled through
 * OlioTimeBuilder; the getters and setters are plain field accessors with no validation. Only the
 * Date and the superclass state decide equality, and only the Date decides the hash. The time zone
 * and the request timestamp are carried along but ignored when comparing.
 */
package com.galteria.phone_state;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.DatabaseInsertable;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a time (date) and time zone shared between phone and device.
 */

public class OlioTime extends MessagePayload implements DatabaseInsertable {

    private static final long serialVersionUID = 19l;


    public static final Long IGNORE_OLIO_TIME = -1L;

    private Date mTime;
    private String mTimeZone;

    /**
     * Gets the time that the request was made from the phone.
     *
     * @return The time that the phone requested the time.
     */
    public Long getTimeRequested() {
        // Boxed Long that stays null until setTimeRequested is called, so callers unboxing it must
        // handle null.
        return timeRequested;
    }

    public void setTimeRequested(Long timeRequested) {
        this.timeRequested = timeRequested;
    }

    private Long timeRequested;


    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new OlioTime[size];
        }
    };

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public Date getTime() {
        return mTime;
    }


    public void setTime(Date time) {
        this.mTime = time;
    }


    @Override
    public String getNotificationId() {
        // The id and the package are fixed per class, so every instance reports the same values.
        return OlioTime.class.getName();
    }


    @Override
    public Date getDateCreated() {
        // Reports the current time at each call, not a stored creation time.
        return new Date();
    }


    @Override
    public NotificationFilters.Category getNotificationCategory() {
        return null;
    }


    @Override
    public StreamItem.VibrationType getVibrationType() {
        return null;
    }


    @Override
    public StreamItem.DisplayType getDisplayType() {
        return null;
    }


    @Override
    public String getPackage() {
        return "OlioTime";
    }


    @Override
    public int getPriority() {
        return 0;
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {

                OlioTime other = (OlioTime) obj;

                // Two instances with the same Date but different time zones compare equal,
                // provided the superclass state also matches.
                EqualsBuilder eb = new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .append(mTime, other.getTime());

                result = eb.isEquals();
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        // Hashes only the Date, which keeps instances that equals accepts on the same hash.
        return new HashCodeBuilder(33, 61).
                append(mTime).
                toHashCode();
    }


    @Override
    public String toString() {
        // Unlike equals, the text includes all three fields, which helps tell apart instances that
        // compare equal.
        return "OlioTime{" +
                "mTime=" + mTime +
                ", mTimeZone='" + mTimeZone + '\'' +
                ", timeRequested=" + timeRequested +
                '}';
    }


}
