/*
 * Carries analytics data as a message payload: a map from string keys to lists of strings, plus a
 * minimum and a maximum integer id. Of this class's own fields, only the map is a Jackson
 * property, because the id accessors are marked @JsonIgnore. Rebuilding from an Android Parcel is
 * handed to MessagePayload.unpackParcel through CREATOR.
 */
package com.galteria.data.object.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AnalyticsPayload extends MessagePayload implements Serializable, Parcelable {

    private static final long serialVersionUID = -8645564821959360070L;

    private HashMap<String, List<String>> data;

    private int minId;

    private int maxId;

    @JsonIgnore
    public int getMaxId() {
        return maxId;
    }

    @JsonIgnore
    public void setMaxId(int maxId) {
        this.maxId = maxId;
    }

    @JsonIgnore
    public int getMinId() {
        return minId;
    }

    @JsonIgnore
    public void setMinId(int minId) {
        this.minId = minId;
    }

    public HashMap<String, List<String>> getData() {
        return data;
    }

    public void setData(HashMap<String, List<String>> data) {
        this.data = data;
    }

    /**
     * Stores the caller's map reference itself rather than a copy, so later changes the caller
     * makes to that map show up in this payload.
     */
    public AnalyticsPayload(HashMap<String, List<String>> data, int minId, int maxId){

        this.data = data;
        this.minId = minId;
        this.maxId = maxId;
    }

    public static final Parcelable.Creator<MessagePayload> CREATOR =
            new Parcelable.Creator<MessagePayload>() {
                @Override
                public MessagePayload createFromParcel(Parcel pc) {
                    return MessagePayload.unpackParcel(pc);
                }

                @Override
                public MessagePayload[] newArray(int size) {
                    // The array has the AnalyticsPayload element type, so storing a different
                    // MessagePayload subtype in it throws ArrayStoreException.
                    return new AnalyticsPayload[size];
                }
            };
}
