/*
 * Message payload pairing a string identifier with file metadata; JsonFileUpdateBuilder creates
 * new instances of it. Both equals and hashCode take in the base-class result as well as the two
 * fields. Parcel decoding is delegated to the base class.
 */
package com.galteria.communication.messages.olio_updates;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.FileMetadata;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class JsonFileUpdate extends MessagePayload implements Serializable, Parcelable {
    private static final long serialVersionUID = 13945781L;

    private String identifier;
    private FileMetadata metadata;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public FileMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(FileMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // JsonFileUpdate.
        if (o == null || getClass() != o.getClass()) return false;

        JsonFileUpdate that = (JsonFileUpdate) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(identifier, that.identifier)
                .append(metadata, that.metadata)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 37 must stay odd for HashCodeBuilder; the base hash goes in first, so
        // reordering the appends changes every hash value.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(identifier)
                .append(metadata)
                .toHashCode();
    }

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {

        @Override
        public MessagePayload createFromParcel(final Parcel pc) {

            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            // The declared type is MessagePayload[], but the array created is JsonFileUpdate[], so
            // storing another payload type in it throws ArrayStoreException.
            return new JsonFileUpdate[size];
        }
    };
}
