/*
 * Stores the list of calendar identifiers a user has chosen, as one record under TYPE_NAME.
 * get(ContentResolver) loads the stored record and guarantees a non-null list. When no record
 * exists, it creates an empty instance that is not saved. When the stored record has a null list,
 * it writes back a repaired record. The getter hands out the live list, so changes made through it
 * alter this object directly.
 */
package com.galteria.data.object.user;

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

public class CalendarSettings extends SerializedUserRecordMessagePayload {

    public final static String TYPE_NAME = "calendar-settings";

    private final static long serialVersionUID = 4889466216484714627L;

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new CalendarSettings[size];
        }
    };

    /**
     * Starts empty, but setCalendarIdentifiers accepts null, so a non-null list is guaranteed only
     * for instances from get() or getDefaultObject().
     */
    private List<String> calendarIdentifiers = new ArrayList<String>();

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    /**
     * Returns the stored reference itself, not a copy.
     */
    public List<String> getCalendarIdentifiers() {
        return calendarIdentifiers;
    }

    public void setCalendarIdentifiers(List<String> calendarIdentifiers) {
        this.calendarIdentifiers = calendarIdentifiers;
    }

    /**
     * Three cases are handled. A missing record gives a new instance with an empty list, not
     * saved. A stored record with a null list gets an empty list and is saved back, so the repair
     * persists. Any other record is returned unchanged.
     */
    public static CalendarSettings get(ContentResolver contentResolver) {
        CalendarSettings settings = (CalendarSettings) SerializedUserRecordMessagePayload.get(TYPE_NAME, contentResolver);
        if (settings == null) {
            settings = new CalendarSettings();
            settings.setCalendarIdentifiers(new ArrayList<String>());
        } else if (settings.getCalendarIdentifiers() == null) {
            settings.setCalendarIdentifiers(new ArrayList<String>());
            settings.save(contentResolver);
        }
        return settings;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    /**
     * Sets the list explicitly, so the default always carries an empty, non-null list.
     */
    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        CalendarSettings settings = new CalendarSettings();
        settings.setCalendarIdentifiers(new ArrayList<String>());
        return settings;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            // List equality is order-sensitive, so the same identifiers in a different order make
            // the objects unequal.
            CalendarSettings that = (CalendarSettings) o;
            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(calendarIdentifiers, that.calendarIdentifiers)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(calendarIdentifiers)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 4;
    }

    @Override
    public int getSourcePointsFlags() {
        return 2;
    }
}
