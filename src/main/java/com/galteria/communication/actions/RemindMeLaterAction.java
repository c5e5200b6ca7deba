/*
 * Action that records the ID of one notification. CREATOR rebuilds it from a Parcel through
 * unpackParcel, and two actions are equal when the ID and the base Action state both match.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RemindMeLaterAction extends Action implements Serializable, Parcelable {

    private static final long serialVersionUID = 4978323231122L;

    private String mNotificationId;

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }
        public Action[] newArray(int size) {
            return new RemindMeLaterAction[size];
        }
    };

    public String getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(String notificationId) {
        mNotificationId = notificationId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so a subclass instance is never equal to a
        // RemindMeLaterAction, even when the two share the same ID.
        if (o == null || getClass() != o.getClass()) return false;
        RemindMeLaterAction that = (RemindMeLaterAction) o;
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(mNotificationId, that.mNotificationId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Seeds 17 and 37 are the odd pair HashCodeBuilder needs. The base hash is mixed in to
        // stay consistent with equals, which also compares the base state.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(mNotificationId)
                .toHashCode();
    }

}
