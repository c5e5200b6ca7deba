/*
 * Wraps one settings command taken from the nested enum. Because that enum is also named Action,
 * it hides the parent class in this file, so the parent is written with its full name.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Action asking the watch to change one of its own settings (Bluetooth radio or power).
 */
public class WatchSettingsAction extends com.galteria.communication.actions.Action implements Serializable, Parcelable {
    /**
     * Fixed so that serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 41L;

    /**
     * Null until setAction is called; equals and hashCode accept null through the builders.
     */
    private Action mAction;

    public WatchSettingsAction() {
    }

    /**
     * Uses the parent's full name, because a plain Action here means the nested enum.
     */
    public static final Parcelable.Creator<com.galteria.communication.actions.Action> CREATOR = new Parcelable.Creator<com.galteria.communication.actions.Action>() {
        public com.galteria.communication.actions.Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public com.galteria.communication.actions.Action[] newArray(int size) {
            return new WatchSettingsAction[size];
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
        if (obj == null || !(obj instanceof WatchSettingsAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        WatchSettingsAction rhs = (WatchSettingsAction) obj;
        // Equal when the parent parts match and both hold the same constant, or both hold null.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mAction, rhs.getAction())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(61, 97)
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
     * Java serializes enum constants by name, so renaming a constant makes older serialized
     * instances unreadable, while reordering them is harmless.
     */
    public enum Action {
        RESET_BLUETOOTH,
        POWER_CYCLE_BLUETOOTH,
        TURN_BLUETOOTH_OFF,
        TURN_BLUETOOTH_ON,
        TURN_OFF_DEVICE,
    }
}
