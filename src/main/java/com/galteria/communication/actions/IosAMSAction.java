/*
 * An action carrying a command id, request data and a media event alongside the base Action
 * fields, restored from parcels through Action.unpackParcel.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IosAMSAction extends Action {

	private static final long serialVersionUID = 1131212L;

	public byte[] mCommandID;

	public byte[] mRequestData;

	public MediaAction.MediaEvent event;

	public IosAMSAction(){
		super();
	}

	public byte[] getCommandID() {
		return mCommandID;
	}

	public void setCommandID(byte[] mCommandID) {
		this.mCommandID = mCommandID;
	}

	public MediaAction.MediaEvent getEvent() {
		return event;
	}

	public void setEvent(MediaAction.MediaEvent event) {
		this.event = event;
	}

	public byte[] getRequestData() {
		return mRequestData;
	}

	public void setRequestData(byte[] mRequestData) {
		this.mRequestData = mRequestData;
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
		IosAMSAction rhs = (IosAMSAction) other;
		// EqualsBuilder compares byte arrays element by element, so two actions with the same
		// command bytes match. Request data and event don't affect equality.
		return  new EqualsBuilder()
				.appendSuper(super.equals(other))
				.append(mCommandID, rhs.getCommandID())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder also hashes the array contents, which keeps the hash consistent with
		// equals.
		return new HashCodeBuilder(57, 91)
				.append(mCommandID)
				.toHashCode();
	}


	/**
	 * The creator returns whatever Action.unpackParcel decodes, and newArray makes an IosAMSAction
	 * array.
	 */
	public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {

		@Override
		public Action[] newArray(int size) {
			return new IosAMSAction[size];
		}

		@Override
		public Action createFromParcel(Parcel pc) {
			return Action.unpackParcel(pc);
		}
	};
}
