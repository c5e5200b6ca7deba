/*
 * A message payload that declares no instance fields: any two instances of exactly this class
 * compare equal, and parcels are rebuilt through the shared MessagePayload unpacking routine.
 */
package com.galteria.communication.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;

public class DeviceStatusRequest extends MessagePayload implements Parcelable, Serializable {
    private static final long serialVersionUID = 8254492220058185832L;

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null) {
            if (object == this) {
                equal = true;
            } else if (object.getClass() == getClass()) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

	/*
     * The Creator class for creating this object's from Parcels
	 */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel in) {
            return MessagePayload.unpackParcel(in);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            // The array is typed DeviceStatusRequest[], so storing any other MessagePayload
            // subtype in it throws ArrayStoreException.
            return new DeviceStatusRequest[size];
        }
    };
}
