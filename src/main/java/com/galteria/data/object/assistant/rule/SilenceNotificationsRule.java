/*
 * Holds a notification rule carrying two extra string lists, remind and exceptions, on top of the
 * inherited NotificationRule and Rule state. Equality, hashing and the text form extend the
 * superclass versions with these two lists, and the parcel creator delegates unpacking to
 * MessagePayload.unpackParcel.
 */
package com.galteria.data.object.assistant.rule;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SilenceNotificationsRule extends NotificationRule {
    private static final long serialVersionUID = 6582700519476450079L;

    // Equals the simple class name, so it matches what Rule.typeName would give and is the entry
    // Rule.ruleClasses uses for isRuleType and removeAllRules.
    public static final String TYPE_NAME = SilenceNotificationsRule.class.getSimpleName();

    private List<String> remind;
    private List<String> exceptions;

    public List<String> getRemind() {
        return remind;
    }

    public void setRemind(List<String> remind) {
        this.remind = remind;
    }

    public List<String> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<String> exceptions) {
        this.exceptions = exceptions;
    }

    @Override
    public String typeName() {
        return TYPE_NAME;
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // Returns a fresh empty instance on each call, so callers never share state through it.
        return new SilenceNotificationsRule();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check keeps a SilenceNotificationsRule from ever equalling an instance of
        // another rule subclass.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SilenceNotificationsRule that = (SilenceNotificationsRule) o;
        // Superclass fields are compared first through appendSuper, then both lists by List
        // equality, so element order matters: [a, b] and [b, a] differ.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(remind, that.remind)
                .append(exceptions, that.exceptions)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(remind)
                .append(exceptions)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "SilenceNotificationsRule{" +
                "remind=" + remind +
                "exceptions=" + exceptions +
                "} " + super.toString();
    }

    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel in) {
            return MessagePayload.unpackParcel(in);
        }

        @Override
        public SilenceNotificationsRule[] newArray(int size) {
            return new SilenceNotificationsRule[size];
        }
    };
}
