/*
 * Message payload holding one boolean that is fixed at construction; the class has no no-argument
 * constructor. Equality combines the base-class comparison with the flag, and parcel decoding is
 * delegated to the base class.
 */
package com.galteria.communication.messages.olio_updates;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WatchUIEnable extends MessagePayload implements Serializable, Parcelable {

    private static final long serialVersionUID = 872605L;

    /**
     * Final, so the flag cannot change after creation; two payloads that differ only in it are
     * unequal.
     */
    private final boolean enabled;

    public WatchUIEnable(boolean enabled) {
        this.enabled = enabled;
    }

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

        final WatchUIEnable rhs = (WatchUIEnable) obj;

        return  new EqualsBuilder().appendSuper(super.equals(obj))
                                   .append(this.enabled, rhs.enabled)
                                   .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder adds 0 for true and 1 for false, so true gives 13 * 25 + 0 = 325 and
        // false gives 326.
        return new HashCodeBuilder(13, 25).append(enabled).toHashCode();
    }

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {

        @Override
        public MessagePayload createFromParcel(final Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new WatchUIEnable[size];
        }
    };
}
