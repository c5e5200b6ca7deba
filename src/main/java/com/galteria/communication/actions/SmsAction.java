/*
 * Plain data for a text message and its recipient: two string fields set through setters, with
 * equality, hashing and a string form that each begin with the parent's result. Parcel creation
 * goes through the inherited unpackParcel.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Action carrying a text message and the phone number to send it to.
 */
public class SmsAction extends Action implements Serializable, Parcelable {
    /**
     * Fixed so that serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 43L;

    /**
     * Both fields are null until set; EqualsBuilder treats two nulls as equal, so two unset
     * actions compare equal.
     */
    private String mMessage;
    private String mPhoneNumber;

    public SmsAction() {
    }

    /**
     * createFromParcel delegates to the inherited unpackParcel; newArray builds an SmsAction
     * array.
     */
    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            return new SmsAction[size];
        }
    };

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    @Override
    public boolean equals(Object obj) {
        // The exact class check that follows stops a subclass from ever equalling an SmsAction.
        if (obj == null || !(obj instanceof SmsAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        SmsAction rhs = (SmsAction) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mMessage, rhs.getMessage())
                .append(this.mPhoneNumber, rhs.getPhoneNumber())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, so equal actions always hash alike.
        return new HashCodeBuilder(71, 103)
                .appendSuper(super.hashCode())
                .append(this.mMessage)
                .append(this.mPhoneNumber)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("Message", mMessage)
                .append("PhoneNumber", mPhoneNumber)
                .toString();
    }
}
