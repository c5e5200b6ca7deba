/*
 * Wraps a single enabled flag as a parcelable, serializable MessagePayload, and exports the intent
 * action and extra names for requesting a retail mode change and for its completion. The flag
 * starts null and becomes non-null only after setEnabled, so callers of isEnabled must handle
 * null.
 */
package com.galteria.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RetailMode extends MessagePayload implements Serializable, Parcelable {

    //    Fields: enabled
    public static final String ACTION_SET_RETAIL_MODE = "com.oliodevices.assist.intent.action.RETAIL_MODE";
    /**
     * Separate action name for the completion signal, paired with the set action above.
     */
    public static final String ACTION_RETAIL_MODE_COMPLETE = "com.oliodevices.assist.intent.action.RETAIL_MODE_COMPLETE";
    public static final String EXTRA_RETAIL_MODE_STATE = "retail_mode_state";
    /**
     * Changing this value breaks deserialization of instances written with the old value.
     */
    private static final long serialVersionUID = -5447284342821833304L;
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }

        public MessagePayload[] newArray(int size) {
            return new RetailMode[size];
        }
    };
    /**
     * Boxed, so it is null until setEnabled is called.
     */
    protected Boolean enabled;

    public RetailMode() {

    }

    /**
     * Takes a primitive, so the flag can't be set back to null through here; autoboxing stores
     * TRUE or FALSE.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns null if setEnabled was never called, so unboxing the result straight into a boolean
     * throws NullPointerException.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        final RetailMode rhs = (RetailMode) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(enabled, rhs.isEnabled())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Seeds 31 and 77 must both be odd or HashCodeBuilder throws IllegalArgumentException.
        return new HashCodeBuilder(31, 77).
                append(enabled).
                toHashCode();
    }
}
