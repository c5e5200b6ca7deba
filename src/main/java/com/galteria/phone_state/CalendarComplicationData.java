/*
 * Holds a list of calendar events as a message payload that can be parcelled, serialized and
 * stored as a notification record. Every instance reports the same fixed notification id.
 * grabScheduleFromPhone uses that id to read the stored payload back through the content resolver.
 * It then copies into a fresh instance only the events that overlap a requested time window.
 * Events are kept in a LinkedList that addCalendarEvent recreates on demand, since
 * setCalendarEvents may replace it with null.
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
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CalendarComplicationData extends MessagePayload implements Serializable, DatabaseInsertable {

    private static final long serialVersionUID = 5;

    public static final String INTERNAL_PACKAGE_NAME = "com.oliodevices.CalendarDetector";
    /**
     * Returned by getNotificationId and also used as the lookup key in grabScheduleFromPhone, so
     * the two uses must keep the same value.
     */
    public static final String NOTIFICATION_ID = "com.galteria.phone_state.CalendarComplicationData";
    public static final String CALENDAR_CARD_NOTIFICATION_ID = "com.oliodevices.CalendarDetector:CARD_NOTIFICATION_ID";


    List<CalendarEvent> mCalendarEvents = new LinkedList<>();


    /**
     * Unparcelling is delegated to MessagePayload.unpackParcel, which returns the base type; only
     * newArray is specific to this class.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new CalendarComplicationData[size];
        }
    };


    /**
     * @brief Adds a calendar event.
     */
    public void addCalendarEvent(CalendarEvent calendarEvent) {

        // setCalendarEvents can store null, so the list is recreated here before adding instead of
        // failing on a null list.
        if (mCalendarEvents == null) {
            mCalendarEvents = new LinkedList<>();
        }

        mCalendarEvents.add(calendarEvent);
    }


    /**
     * @brief Returns List of CalendarEvent.
     */
    public List<CalendarEvent> getCalendarEvents() {
        return mCalendarEvents;
    }


    public void setCalendarEvents(List<CalendarEvent> calendarEvents) {
        mCalendarEvents = calendarEvents;
    }


    @Override
    public String getNotificationId() {
        return NOTIFICATION_ID;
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
        return INTERNAL_PACKAGE_NAME;
    }


    @Override
    public int getPriority() {
        return 0;
    }


    /**
     * Equal only when the runtime classes match exactly, the superclass state is equal and the
     * event lists are equal element by element.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {

                CalendarComplicationData other = (CalendarComplicationData) obj;

                EqualsBuilder eb = new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .append(mCalendarEvents, other.getCalendarEvents());

                result = eb.isEquals();
            }
        }
        return result;
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder(59, 55).
                append(mCalendarEvents).
                toHashCode();
    }


    /**
     * Returns null when no payload is stored under NOTIFICATION_ID. Otherwise it returns a new
     * instance holding the stored events that overlap the window, which may be an empty list.
     */
    public static CalendarComplicationData grabScheduleFromPhone(ContentResolver contentResolver, Date startTime, Date endTime) {

        CalendarComplicationData filteredData;
        CalendarComplicationData fullData =
                (CalendarComplicationData) NotificationContract.Notifications.originalNotificationForId(contentResolver, CalendarComplicationData.NOTIFICATION_ID);
        if (fullData == null) {
            filteredData = null;
        } else {
            filteredData = new CalendarComplicationData();
            List<CalendarEvent> calendarEvents = fullData.getCalendarEvents();
            if (calendarEvents == null) {
                calendarEvents = new LinkedList<>();
            }
            for (CalendarEvent event : calendarEvents) {
                // Overlap test with exclusive bounds. For a window from 10:00 to 11:00, an event
                // from 9:00 to 10:00 is dropped because its end is not after 10:00, while one from
                // 10:30 to 12:00 is kept. Null entries are skipped.
                if (event != null && event.getEndTime().after(startTime) && event.getStartTime().before(endTime)) {
                    filteredData.addCalendarEvent(event);
                }
            }
        }

        return filteredData;
    }

}
