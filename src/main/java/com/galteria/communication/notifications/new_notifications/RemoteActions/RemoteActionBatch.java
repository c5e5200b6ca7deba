package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 *
 * Remote action batch container. Receives a list of remote actions and performs them in sequence.
 *
 */

public class RemoteActionBatch extends RemoteAction {

	private static final long serialVersionUID = 440L;
	private RemoteAction[] mRemoteActions;
	private boolean mStopOnFail;

	public RemoteActionBatch() {

	}

	public RemoteActionBatch(RemoteAction[] mRemoteActions) {
		this.mRemoteActions = mRemoteActions;
	}

	public RemoteAction[] getRemoteActions() {
		return mRemoteActions;
	}

	public void setRemoteActions(RemoteAction[] mRemoteActions) {
		this.mRemoteActions = mRemoteActions;
	}

	public boolean isStopOnFail() {
		return mStopOnFail;
	}

	public void setStopOnFail(boolean mStopOnFail) {
		this.mStopOnFail = mStopOnFail;
	}

	@Override
	public boolean runAction(Context c, Long notificationIdentifier) {
		boolean success = false;

		if (mRemoteActions != null && mRemoteActions.length > 0) {
			int actionCount = 1;

			for (RemoteAction action : mRemoteActions) {
				boolean result = action.runAction(c, notificationIdentifier);

				if (mStopOnFail && !result) {
					logResult(c, notificationIdentifier, result,
							String.format("Batch execution interrupted in action #%s - %s", actionCount, action.getClass().getSimpleName()));
					return success;
				}

				actionCount++;
			}

			logResult(c, notificationIdentifier, true, String.format("%s actions executed", actionCount - 1));

			success = true;

		} else {
			logResult(c, notificationIdentifier, false, "Received batch is empty");
		}

		return success;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteActionBatch that = (RemoteActionBatch) o;

		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(mRemoteActions, that.mRemoteActions)
				.isEquals();
	}

	@Override public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(mRemoteActions)
				.toHashCode();
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new RemoteActionBatch[size];
		}
	};
}
