/*
 * Keeps two lists of contact identifiers, one for groups and one for individuals, as a record
 * under TYPE_NAME. Both lists start null and are never defaulted here, so readers must handle
 * null. The default object from getDefaultObject() also has both lists null. Equality and hash
 * cover the superclass state plus both lists, so two instances holding the same identifiers in a
 * different order are not equal.
 */
package com.galteria.data.object.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ContactDisplaySettings extends SerializedUserRecordMessagePayload {

    public final static String TYPE_NAME = "contact-display-settings";

    private final static long serialVersionUID = 6855094297904382974L;

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new ContactDisplaySettings[size];
        }
    };

    /**
     * Null until set; the getters return these references directly, not copies.
     */
    private List<String> groupIdentifiers;
    private List<String> individualIdentifiers;

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    public List<String> getGroupIdentifiers() {
        return groupIdentifiers;
    }

    public void setGroupIdentifiers(List<String> groupIdentifiers) {
        this.groupIdentifiers = groupIdentifiers;
    }

    public List<String> getIndividualIdentifiers() {
        return individualIdentifiers;
    }

    public void setIndividualIdentifiers(List<String> individualIdentifiers) {
        this.individualIdentifiers = individualIdentifiers;
    }

    @Override
    public String getObjectId() {
        return TYPE_NAME;
    }

    /**
     * Returns a fresh instance with both lists null, unlike CalendarSettings, which defaults to an
     * empty list.
     */
    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        return new ContactDisplaySettings();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            ContactDisplaySettings that = (ContactDisplaySettings) o;
            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(groupIdentifiers, that.groupIdentifiers)
                    .append(individualIdentifiers, that.individualIdentifiers)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(groupIdentifiers)
                .append(individualIdentifiers)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 4;
    }

    @Override
    public int getSourcePointsFlags() {
        return 4;
    }
}
