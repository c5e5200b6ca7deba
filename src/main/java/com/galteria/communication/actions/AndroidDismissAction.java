/*
 * Plain data for a dismiss request: five fields set through setters, with equality, hashing and a
 * string form that each begin with the parent's result and then add every field. Parcel creation
 * goes through the inherited unpackParcel, and CREATOR lets Android rebuild the object from a
 * Parcel.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Android action asking the phone to dismiss one status bar notification, named by package, tag,
 * id and key.
 */
public class AndroidDismissAction extends AndroidAction implements Serializable, Parcelable {

    /**
     * Fixed so that instances serialized by one build still deserialize in another; it should
     * change only when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 5L;

    private String mTag;
    /**
     * A primitive, so it reads 0 until setNotificationId is called.
     */
    private int mNotificationId;
    private String mActionType;
    private String mPackageName;
    private String mNotificationKey;

    public AndroidDismissAction() {
    }

    /**
     * createFromParcel delegates to the inherited unpackParcel, so the class it returns is decided
     * there; newArray gives an AndroidDismissAction array, which can hold only this class.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            return new AndroidDismissAction[size];
        }
    };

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

    public String getActionType() {
        return mActionType;
    }

    public void setActionType(String actionType) {
        mActionType = actionType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getNotificationKey() {
        return mNotificationKey;
    }

    public void setNotificationKey(String notificationKey) {
        mNotificationKey = notificationKey;
    }

    @Override
    public boolean equals(Object obj) {
        // Together with the exact class test below, this means a subclass instance never equals an
        // AndroidDismissAction, which keeps equals symmetric.
        if (obj == null || !(obj instanceof AndroidDismissAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        AndroidDismissAction rhs = (AndroidDismissAction) obj;
        // Parent fields count through appendSuper; any field added here must also be added to
        // hashCode and toString so that equal objects still hash alike.
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(mTag, rhs.getTag())
                .append(mNotificationId, rhs.getNotificationId())
                .append(mActionType, rhs.getActionType())
                .append(mPackageName, rhs.getPackageName())
                .append(mNotificationKey, rhs.getNotificationKey())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(35, 69)
                .appendSuper(super.hashCode())
                .append(mTag)
                .append(mNotificationId)
                .append(mActionType)
                .append(mPackageName)
                .append(mNotificationKey)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints the parent's fields first, then each field under its own label, with null fields
        // shown as such.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("Tag", mTag)
                .append("NotificationId", mNotificationId)
                .append("ActionType", mActionType)
                .append("PackageName", mPackageName)
                .append("NotificationKey", mNotificationKey)
                .toString();
    }
}
