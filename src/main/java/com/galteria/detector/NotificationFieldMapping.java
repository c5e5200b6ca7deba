/*
 * A message payload with no fields of its own that can travel by Parcel or by Java serialization,
 * with equality and hashing built from the commons-lang builders.
 */
package com.galteria.detector;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents which fields in a notification are mapped
 * to which fields in the ui
 */
public class NotificationFieldMapping extends MessagePayload implements Serializable, Parcelable {

    /**
     * Unpacking is delegated to MessagePayload.unpackParcel, which decides the runtime type;
     * newArray allocates a NotificationFieldMapping array typed as MessagePayload[].
     */
    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new NotificationFieldMapping[size];
        }
    };
    private static final long serialVersionUID = 18L;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals this one.
        if (obj.getClass() != getClass()) {
            return false;
        }

        NotificationFieldMapping fieldMapping = (NotificationFieldMapping) obj;
        // With no fields of its own, equality rests entirely on the superclass equals.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Nothing is appended, so every instance hashes to the initial value 25, which keeps equal
        // objects hashing alike.
        return new HashCodeBuilder(25, 53)
                .toHashCode();
    }
}
