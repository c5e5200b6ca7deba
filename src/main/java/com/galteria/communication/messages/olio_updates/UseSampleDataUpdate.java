/*
 * Message payload with no fields of its own, so an instance carries only its type and whatever the
 * base class holds. It is Serializable and Parcelable, and parcel decoding is handed to the base
 * class.
 */
package com.galteria.communication.messages.olio_updates;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UseSampleDataUpdate extends MessagePayload implements Serializable, Parcelable{

    private static final long serialVersionUID = 26L;

    @Override
    public boolean equals(final Object obj) {
        if(obj == null){
            return false;
        }
        if(obj == this){
            return true;
        }
        if(obj.getClass() != getClass()){
            return false;
        }

        final UseSampleDataUpdate rhs = (UseSampleDataUpdate) obj;

        // Any two instances are equal exactly when the base-class comparison says so.
        return  new EqualsBuilder()
                        .appendSuper(super.equals(obj))
                        .isEquals();
    }

    @Override
    public int hashCode() {
        // Nothing is appended, so the hash is always the seed, 23.
        return new HashCodeBuilder(23, 35)
                       .toHashCode();
    }

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {

        @Override
        public MessagePayload createFromParcel(final Parcel pc) {

            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new UseSampleDataUpdate[size];
        }
    };
}
