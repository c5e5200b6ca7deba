/*
 * Stores a single user-level flag for whether do-not-disturb is on, saved and fetched as a
 * serialized record under the type name "do-not-disturb". A new default record is disabled.
 * Equality and hashing combine the superclass state with the flag, and parcels are unpacked
 * through MessagePayload.unpackParcel.
 */
package com.galteria.state;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Do-not-disturb setting record.
 */
public class DoNotDisturb extends SerializedUserRecordMessagePayload {

    private static final long serialVersionUID = 1242L;

    public static final String ACTION_UPDATE_DND = "com.oliodevices.assist.intent.action.UPDATE_DND";
    public static final String EXTRA_DND_FLAG ="dnd_state" ;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled;

    /**
     * Fetches the stored record by TYPE_NAME and casts it, so a record of another class under that
     * name would throw ClassCastException.
     */
    public static DoNotDisturb get(ContentResolver contentResolver) {
        return (DoNotDisturb) get(TYPE_NAME, contentResolver);
    }

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // Builds a fresh disabled instance, which is used when no record has been stored yet.
        final DoNotDisturb dnd = new DoNotDisturb();
        dnd.setEnabled(false);
        return dnd;
    }

    @Override
    public String getObjectId() {
        // Every instance reports the same object id, the type name, instead of a per-instance id.
        return typeName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DoNotDisturb that = (DoNotDisturb) o;
        // The getClass check comes first, so a subclass instance never equals a DoNotDisturb even
        // when the flags match.
        return new EqualsBuilder().appendSuper(super.equals(o)).append(enabled, that.enabled)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(enabled)
                .toHashCode();
    }

    @Override
    public int getEndPointsFlags() {
        return 6;
    }

    @Override
    public int getSourcePointsFlags() {
        return 1;
    }

    public static final String TYPE_NAME = "do-not-disturb";
    /**
     * unpackParcel decides which payload to rebuild; newArray still creates a DoNotDisturb array,
     * so its elements must be DoNotDisturb instances.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new DoNotDisturb[size];
        }
    };

    @Override
    public String toString() {
        // Produces "DND ON" or "DND OFF".
        return "DND " + (enabled ? "ON" : "OFF");
    }
}
