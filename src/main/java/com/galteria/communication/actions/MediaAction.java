/*
 * Wraps a single MediaEvent value as an Action that CREATOR can rebuild from a Parcel. It is
 * compared, hashed and printed together with the base Action state. The nested enum lists the
 * media and connection events the value can take.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class MediaAction extends Action implements Parcelable, Serializable {
    private static final long serialVersionUID = 77L;

    /**
     * May be null; EqualsBuilder and HashCodeBuilder both accept null, so two actions with null
     * events and equal base state are equal.
     */
    private MediaEvent mediaEvent;

     public MediaAction() {
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            return new MediaAction[size];
        }
    };


    public MediaEvent getMediaEvent() {
        return mediaEvent;
    }

    public void setMediaEvent(MediaEvent mediaEvent) {
        this.mediaEvent = mediaEvent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof MediaAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        MediaAction rhs = (MediaAction) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mediaEvent, rhs.mediaEvent)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The no-argument HashCodeBuilder uses its default seeds. super.hashCode is mixed in
        // because equals also compares the base state.
        return new HashCodeBuilder()
                .appendSuper(super.hashCode())
                .append(this.mediaEvent)
                .toHashCode();
    }

    @Override
    public String toString() {
        // The output holds the base class's toString text followed by the event under the label
        // MediaEvent.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("MediaEvent", mediaEvent)
                .toString();
    }

    public enum MediaEvent {
        VOLUME_UP,
        VOLUME_DOWN,
        NEXT,
        PREV,
        PLAY_PAUSE,
        STOP,
        CONNECT,
        PLAY,
        PAUSE,
        DISCONNECT,
    }
}
