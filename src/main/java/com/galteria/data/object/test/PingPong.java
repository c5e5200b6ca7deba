/*
 * Test message payload with a test id, send and receive times, and strings for the sender's phone
 * model, OS version and app version. Android rebuilds it from a Parcel through CREATOR, which
 * hands the parcel to unpackParcel. Equality and hashing combine the superclass result with all
 * six fields.
 */
package com.galteria.data.object.test;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Test message payload carrying send and receive timestamps, a test id
 * and details about the sending device.
 */
public class PingPong extends MessagePayload implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * CREATOR is typed to MessagePayload, but newArray creates a PingPong array, so storing any
     * other payload type in that array throws ArrayStoreException.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR =
            new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel p) {
            return unpackParcel(p);
        }
        @Override
        public MessagePayload[] newArray(int size) {
            return new PingPong[size];
        }
    };
    private long recvTime;
    private long sendTime;
    private String testId;
    private String phoneModel;
    private String osVersion;
    private String appVersion;

    /**
     * Both times start at zero and all four strings start as null.
     */
    public PingPong() {}

    public long getRecvTime() {
        return recvTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public void setRecvTime(long recvTime) {
        this.recvTime = recvTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTestId() {
        return testId;
    }

    public void setTestId(String testId) {
        this.testId = testId;
    }

    /**
     * Sets only the two times and the test id, and the device strings stay null until their
     * setters run.
     */
    public PingPong(long recvTime, long sendTime, String testId) {
        this.recvTime = recvTime;
        this.sendTime = sendTime;
        this.testId = testId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because this compares getClass rather than using instanceof, a subclass instance never
        // equals a PingPong.
        if (o == null || getClass() != o.getClass()) return false;
        PingPong pingPong = (PingPong) o;
        // appendSuper adds MessagePayload's own equals, so differing superclass state gives false
        // even when all six fields match.
        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(sendTime, pingPong.sendTime)
            .append(recvTime, pingPong.recvTime)
            .append(testId, pingPong.testId)
            .append(phoneModel, pingPong.phoneModel)
            .append(osVersion, pingPong.osVersion)
            .append(appVersion, pingPong.appVersion)
            .isEquals();
    }

    @Override
    public int hashCode() {
        // The field list matches equals, so equal objects get equal hash codes, and both seeds are
        // odd as HashCodeBuilder requires.
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(sendTime)
            .append(recvTime)
            .append(testId)
            .append(phoneModel)
            .append(osVersion)
            .append(appVersion)
            .toHashCode();
    }
}
