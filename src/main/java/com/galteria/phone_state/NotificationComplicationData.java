/*
 * Carries no fields of its own. Its real work is the static count query over the notifications
 * table, while the instance methods satisfy the payload and database interfaces with fixed values.
 * The notification id and the package name are both the fully qualified class name.
 */
package com.galteria.phone_state;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.DatabaseInsertable;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Complication data that counts the displayed stream item notifications received
 * within a time segment.
 */

public class NotificationComplicationData extends MessagePayload implements Serializable, DatabaseInsertable {

    private static final long serialVersionUID = 17;
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new NotificationComplicationData[size];
        }
    };


    /**
     * Both bounds are bound as decimal strings, and the range is half-open. With start 1000 and
     * end 2000, a row created at 1000 counts and one created at 2000 does not.
     */
    public static int notificationsInTimeSegmentMillis(long startTime, long endTime, ContentResolver contentResolver) {
        // Rows must have a display type other than NONE and a type column equal to the simple
        // class name of StreamItem. The four placeholders are filled in order from selectionArgs.
        String selection = "NOT (displayType = ? ) AND type = ? AND created >= ? AND created < ? ";

        String[] selectionArgs = new String[]{
                StreamItem.DisplayType.NONE.toString(),
                StreamItem.class.getSimpleName(),
                Long.toString(startTime),
                Long.toString(endTime)
        };


        return NotificationContract.Notifications.count(contentResolver, NotificationContract.Notifications.CONTENT_URI,
                selection, selectionArgs);
    }


    @Override
    public String getNotificationId() {
        return NotificationComplicationData.class.getName();
    }


    @Override
    public Date getDateCreated() {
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
        return NotificationComplicationData.class.getName();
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

                NotificationComplicationData other = (NotificationComplicationData) obj;

                // No fields of this class take part, so equality rests entirely on the superclass
                // comparison and the exact class check above.
                EqualsBuilder eb = new EqualsBuilder()
                        .appendSuper(super.equals(obj));

                result = eb.isEquals();
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Nothing is appended, so every instance gets the same hash value, which stays consistent
        // with equals comparing no fields of this class.
        HashCodeBuilder hcb = new HashCodeBuilder(89, 71);

        return hcb.toHashCode();
    }
}
