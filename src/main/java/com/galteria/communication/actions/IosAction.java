/*
 * Carries an action string and a rule ID, and converts the action string to UTF-8 bytes for
 * sending with encodeForBLE. It is rebuilt from a Parcel by CREATOR, which delegates to
 * unpackParcel. Two actions are equal when both strings and the base Action state match.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.util.ALog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IosAction extends Action implements Serializable, Parcelable {
    private static final long serialVersionUID = 13L;
    private String mActionString;
    private String ruleId;

    public IosAction() {
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        public Action createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        public Action[] newArray(int size) {
            // Returns an IosAction[] typed as Action[], so storing another Action subtype in it
            // throws ArrayStoreException.
            return new IosAction[size];
        }
    };

    public String getActionString() {
        return mActionString;
    }

    public void setActionString(String mActionString) {
        this.mActionString = mActionString;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public byte[] encodeForBLE() {
        // Starts as an empty array, so a failed encoding returns zero bytes instead of null.
        byte[] encodedBytes = new byte[0];
        try {
            // Each character becomes one to four bytes; for example "é" encodes as the two bytes
            // 0xC3 0xA9. A null action string throws NullPointerException here, which the catch
            // below does not handle.
            encodedBytes = mActionString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            ALog.e("Couldn't encode the Action String", e);
        }
        return encodedBytes;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj== null || !(obj instanceof IosAction)) return false;
        if (obj == this) return true;
        if (obj.getClass() != getClass()) {
            return false;
        }
        IosAction rhs = (IosAction) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(this.mActionString, rhs.getActionString())
                .append(this.ruleId, rhs.getRuleId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Both seeds must be odd for HashCodeBuilder, and the two strings are appended in the same
        // order as in equals.
        return new HashCodeBuilder(53, 87)
                .append(this.mActionString)
                .append(this.ruleId)
                .toHashCode();
    }
}
