/*
 * Holds a command byte, a notification UID and an action byte, plus a hashed notification ID
 * string, and packs the first three into a fixed six-byte frame with encodeForANCS. Instances are
 * filled through setters, for example by IosANCSActionBuilder, and are rebuilt from a Parcel by
 * CREATOR through unpackParcel. Equality and hashing cover the three encoded fields, and the
 * hashed ID takes no part in either.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.util.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IosANCSAction extends Action {

    private static final long serialVersionUID = 12L;
    private String mANCSNotificationHashedID;
    public byte mCommandID;
    public byte[] mNotificationUID;
    public byte mActionID;

    public IosANCSAction() {
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            // The array is an IosANCSAction[] behind the Action[] type, so storing any other
            // Action subtype in it throws ArrayStoreException.
            return new IosANCSAction[size];
        }
    };

    public byte getCommandID() {
        return mCommandID;
    }

    public void setCommandID(byte mCommandID) {
        this.mCommandID = mCommandID;
    }

    public byte[] getNotificationUID() {
        return mNotificationUID;
    }

    public void setNotificationUID(byte[] mNotificationUID) {
        this.mNotificationUID = mNotificationUID;
    }

    public byte getActionID() {
        return mActionID;
    }

    public void setActionID(byte mActionID) {
        this.mActionID = mActionID;
    }

    public String getANCSNotificationHashedID() { return mANCSNotificationHashedID; }

    public void setANCSNotificationHashedID(String ancsNotificationHashedID) { mANCSNotificationHashedID = ancsNotificationHashedID; }

    public byte[] encodeForANCS() {
        // The frame is one command byte, then the UID bytes, then one action byte, so the six
        // bytes fit exactly when the UID is four bytes long: command, UID[0..3], action.
        ByteBuffer bbuf = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        try {
            bbuf.put(mCommandID);
            bbuf.put(mNotificationUID);
            bbuf.put(mActionID);
        } catch (Exception e) {
            ALog.e("Couldn't encode the IosAction", e);
        }
        return bbuf.array();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IosANCSAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        IosANCSAction rhs = (IosANCSAction) obj;
        // EqualsBuilder compares byte arrays element by element, so two actions whose UIDs are
        // different array instances with the same contents are equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mCommandID, rhs.getCommandID())
                .append(this.mActionID, rhs.getActionID())
                .append(this.mNotificationUID, rhs.getNotificationUID())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be odd, and it hashes the UID array by content,
        // which matches how equals compares it.
        return new HashCodeBuilder(57, 89)
                .append(this.mCommandID)
                .append(this.mActionID)
                .append(this.mNotificationUID)
                .toHashCode();
    }
}
