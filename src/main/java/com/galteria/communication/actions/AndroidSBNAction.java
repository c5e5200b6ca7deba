/*
 * Plain data for a request to run a notification action: four fields set through setters, with
 * equality, hashing and a string form that each start from the parent's result and then add every
 * field. Parcel creation goes through the inherited unpackParcel.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Android action asking the phone to run one of a status bar notification's own actions, chosen by
 * its index among the notification's action titles.
 */
public class AndroidSBNAction extends AndroidAction implements Serializable, Parcelable {

    /**
     * Fixed so that serialized instances stay readable across builds; change it only to break the
     * serialized form on purpose.
     */
    private static final long serialVersionUID = 6L;

    private String mType;
    /**
     * Position in the notification's action list; being a primitive it reads 0 when never set,
     * which picks the first action.
     */
    private int mActionIndex;
    private String mTag;
    private int mNotificationId;

    public AndroidSBNAction() {
    }

    /**
     * createFromParcel hands the parcel to the inherited unpackParcel; newArray builds an
     * AndroidSBNAction array.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            return new AndroidSBNAction[size];
        }
    };

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getActionIndex() {
        return mActionIndex;
    }

    public void setActionIndex(int actionIndex) {
        mActionIndex = actionIndex;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    public void setNotificationId(int notificationId) {
        mNotificationId = notificationId;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test plus the exact class test keep subclasses unequal to this class, so
        // equals stays symmetric.
        if (obj == null || !(obj instanceof AndroidSBNAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        AndroidSBNAction rhs = (AndroidSBNAction) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(mType, rhs.getType())
                .append(mActionIndex, rhs.getActionIndex())
                .append(mTag, rhs.getTag())
                .append(mNotificationId, rhs.getNotificationId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, in the same order, so two equal actions always hash
        // alike.
        return new HashCodeBuilder(37, 71)
                .appendSuper(super.hashCode())
                .append(mType)
                .append(mActionIndex)
                .append(mTag)
                .append(mNotificationId)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Parent output comes first, then each field under its label.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("Type", mType)
                .append("ActionIndex", mActionIndex)
                .append("Tag", mTag)
                .append("NotificationId", mNotificationId)
                .toString();
    }
}
