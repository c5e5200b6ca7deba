/*
 * An action that adds a broadcast filter, an app id and a map of string extras to the base Action
 * fields. Equality compares the base fields plus these three, and parcels are read back through
 * Action.unpackParcel.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AndroidAction extends Action implements Serializable, Parcelable {

	// broadcast filter to be sent
	private String mBroadcastFilter;

    // App Id
    private String mAppId;

    // Extra to be sent to the broadcast receiver
    private HashMap<String, String> mSenderExtras = new HashMap<>();


	// This is the version id
	private static final long serialVersionUID = 4L;

    public String getBroadcastFilter() {
		return mBroadcastFilter;
	}

	public void setBroadcastFilter(String filter) {
		mBroadcastFilter = filter;
	}

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    /**
     * Returns the live map, so changes made by the caller show up in this action.
     */
    public HashMap<String, String> getSenderExtras() {
        return mSenderExtras;
    }

    public void setSenderExtras(HashMap<String, String> senderExtras) {
        // If the map is replaced with null, addSenderExtra and getSenderExtra throw
        // NullPointerException.
        mSenderExtras = senderExtras;
    }

    public void addSenderExtra(String key, String value) {
        mSenderExtras.put(key, value);
    }

    public String getSenderExtra(String key) {
        return mSenderExtras.get(key);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other.getClass() != getClass()) {
            return false;
        }
        AndroidAction rhs = (AndroidAction) other;
        return  new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(mBroadcastFilter, rhs.getBroadcastFilter())
                .append(mAppId, rhs.getAppId())
                .append(mSenderExtras, rhs.getSenderExtras())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The hash leaves out the base fields, but equals also checks them, so equal objects still
        // hash alike.
        return new HashCodeBuilder(33, 67)
                .append(mBroadcastFilter)
                .append(mAppId)
                .append(mSenderExtras)
                .toHashCode();
    }

	/**
	 * createFromParcel returns whatever object Action.unpackParcel decodes from the parcel's
	 * bytes.
	 */
	public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
		
		@Override
		public Action[] newArray(int size) {
			// The array's runtime type is AndroidAction[], though the signature declares Action[].
			return new AndroidAction[size];
		}
		
		@Override
		public Action createFromParcel(Parcel pc) {
			return Action.unpackParcel(pc);
		}
	};

}
