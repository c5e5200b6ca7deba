package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.Utilities;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.state.CurrentDevice;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *
 * Remote command that can be used to change devices state
 *
 */

public abstract class RemoteAction extends MessagePayload implements Serializable, Parcelable {

	public abstract boolean runAction(Context c, Long notificationIdentifier);

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] messageArray = encodeWithSerialization(this);

		dest.writeInt(messageArray.length);
		dest.writeByteArray(messageArray);
	}

	@Override
	public int describeContents() {
		return 0;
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

		return new EqualsBuilder().appendSuper(super.equals(other)).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(5, 43).toHashCode();
	}

	public byte[] encode() {
		return encodeWithSerialization(this);
	}

	public static RemoteAction decode(byte[] remoteActionBytes) {
		return (RemoteAction) Utilities.decode(remoteActionBytes);
	}

	protected static byte[] encodeWithSerialization(RemoteAction remoteAction) {
		return Utilities.encodeWithSerialization(remoteAction);
	}

	/**
	 * Auxiliary method to unpack a remote action from a parcel
	 *
	 * @param in The parcel to be unpacked
	 *
	 * @return The decoded remote action
	 */
	public static RemoteAction unpackParcel(Parcel in) {
		int arrayLength = in.readInt();

		byte[] inBytes = new byte[arrayLength];

		in.readByteArray(inBytes);

		return decode(inBytes);
	}

	/**
	 * Method that allow children instances of remote action to log result on the analytics table
	 */
	protected void logResult(Context context, Long notificationIdentifier, boolean success, String remoteActionSignature) {
		StringBuilder remoteAction = new StringBuilder(String.format(this.getClass().getSimpleName()));

		if (remoteActionSignature != null) {
			remoteAction.append("|").append(remoteActionSignature);
		}

		String signature = remoteAction.toString();

		AnalyticsLog.logRemoteActionResult(System.currentTimeMillis(), CurrentDevice.getSoftwareVersion(), notificationIdentifier, success,
				signature, context.getContentResolver());
	}


	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new RemoteAction[size];
		}
	};
}
