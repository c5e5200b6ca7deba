/*
 * Base payload for actions carried in messages, holding a title, a destination and an id that
 * defaults to a random UUID. It is encoded and decoded as a whole object through the Utilities
 * serialization helpers. The Parcelable path wraps those same bytes behind a length prefix.
 * Equality covers the parent payload plus the three fields.
 */
package com.galteria.communication.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.Utilities;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Action extends MessagePayload implements Serializable, Parcelable {

	// Title of the action
	private String mTitle;

	// Destination of the action
	private String mDestination;

	// Id of the action, a random UUID unless set
	private String mActionId;



	// This is the version id
	private static final long serialVersionUID = 3L;

	public Action() {
		super();
		// Each new action gets a fresh random id; setActionId replaces it, as the builders do.
		setActionId(UUID.randomUUID().toString());
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setDestination(String destination) {
		mDestination = destination;
	}

	public String getActionId() {
		return mActionId;
	}

	public void setActionId(String actionId) {
		mActionId = actionId;
	}

	public byte[] encode() {
		return encodeWithSerialization(this);
	}

	public static Action decode(byte[] data) {
		return (Action)Utilities.decode(data);
	}


	protected static byte[] encodeWithSerialization(Action action) {
		return Utilities.encodeWithSerialization(action);
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] bytes = encodeWithSerialization(this);
		// The length written first lets unpackParcel size its buffer before readByteArray fills
		// it.
		dest.writeInt(bytes.length);
		dest.writeByteArray(bytes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the order writeToParcel wrote: first the int length, then the byte array, which is
	 * then deserialized. The result is whatever object Utilities.decode restores, cast to Action.
	 */
	public static Action unpackParcel(Parcel pc) {
		int size = pc.readInt();
		byte[] bytes = new byte[size];
		pc.readByteArray(bytes);
		return Action.decode(bytes);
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
		Action rhs = (Action) other;
		return  new EqualsBuilder()
				.appendSuper(super.equals(other))
				.append(mDestination, rhs.getDestination())
				.append(mActionId, rhs.getActionId())
				.append(mTitle, rhs.getTitle())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal actions get equal hash codes.
		return new HashCodeBuilder(3, 43)
				.append(mDestination)
				.append(mActionId)
				.append(mTitle)
				.toHashCode();
	}

	@Override
	public String toString() {
		return "Action{" +
				"ActionId='" + mActionId + '\'' +
				", Destination='" + mDestination + '\'' +
				", Title='" + mTitle + '\'' +
				'}';
	}
}
