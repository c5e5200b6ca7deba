/*
 * Wraps one call command taken from the nested enum. Because that enum is also named Action, it
 * hides the parent class inside this file, so the parent is written with its full name wherever it
 * is meant.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Action carrying one phone call command for the hands-free link.
 */
public class PhoneCallAction extends com.galteria.communication.actions.Action implements Serializable, Parcelable {
    /**
     * Fixed so that serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 42L;

    /**
     * Null until setAction is called; equals and hashCode accept null through the builders.
     */
    private Action mAction;

    public PhoneCallAction() {
    }

    /**
     * Typed with the parent class's full name, because a plain Action here means the nested enum.
     */
    public static final Parcelable.Creator<com.galteria.communication.actions.Action> CREATOR = new Parcelable.Creator<com.galteria.communication.actions.Action>() {
        public com.galteria.communication.actions.Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public com.galteria.communication.actions.Action[] newArray(int size) {
            return new PhoneCallAction[size];
        }
    };

    public Action getAction() {
        return mAction;
    }

    public void setAction(Action action) {
        mAction = action;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PhoneCallAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        PhoneCallAction rhs = (PhoneCallAction) obj;
        // Two instances are equal when the parent parts match and the commands are the same
        // constant, or both are null.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mAction, rhs.getAction())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(67, 101)
                .appendSuper(super.hashCode())
                .append(this.mAction)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("Action", mAction)
                .toString();
    }

    /**
     * Java serializes enum constants by name, so reordering them is harmless to serialized data,
     * but renaming one makes older serialized instances unreadable.
     */
    public enum Action {
        ANSWER_PHONE_CALL,
        HANGUP,
        MUTE,
        UNMUTE,
        VOICE_CONTROL_START,
        VOICE_CONTROL_STOP,
    }
}
