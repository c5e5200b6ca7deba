package com.galteria.phone_state;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

/**
 * Use this to request a new time from the Android phone.
 */
public class OlioTimeRequest extends MessagePayload implements Parcelable, Serializable {

    /**
     * unpackParcel picks the concrete type. newArray only supplies a typed array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return MessagePayload.unpackParcel(pc);
        }


        @Override
        public MessagePayload[] newArray(int size) {
            return new OlioTimeRequest[size];
        }
    };


    private Long requestTimeSent;


    /**
     * Defaults to 0L, not null. getRequestTimeSent is non-null unless a null is passed in.
     */
    public OlioTimeRequest () {
        requestTimeSent = 0L;
    }

    public OlioTimeRequest(Long requestTimeSent) {
        this.requestTimeSent = requestTimeSent;
    }


    /**
     * Gets the time this request was made and sent to the Android device.
     * @return Long value representing the time.
     */
    public Long getRequestTimeSent() {
        return requestTimeSent;
    }

    public void setRequestTimeSent(Long requestTimeSent) {
        this.requestTimeSent = requestTimeSent;
    }
}
