package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Remote action that deletes a file and optionally reboots the device afterwards
 *
 */

public class DeleteFileRemoteAction extends RemoteAction {

	private static final long serialVersionUID = 139L;

	private String filePath;
	private boolean rebootAfterDelete;

	public DeleteFileRemoteAction() {
	}

	public boolean isRebootAfterDelete() {
		return rebootAfterDelete;
	}

	public void setRebootAfterDelete(boolean rebootAfterDelete) {
		this.rebootAfterDelete = rebootAfterDelete;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public DeleteFileRemoteAction(String filePath, boolean rebootAfterDelete) {
		this.filePath = filePath;
		this.rebootAfterDelete = rebootAfterDelete;
	}

	@Override
	public boolean runAction(Context c, Long notificationIdentifier) {
		boolean result = Utilities.deleteFile(filePath);

		ALog.d("FILE DELETE RESULT %s", result);

		//Create analytics log record
		logResult(c, notificationIdentifier, result, String.format("filePath:%s", filePath));

		if (rebootAfterDelete) {
			ALog.d("Rebooting device after delete file");

			PowerManager powerManager = (PowerManager) c.getSystemService (Context.POWER_SERVICE);
			powerManager.reboot(" -p ");
		}

		return result;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		DeleteFileRemoteAction that = (DeleteFileRemoteAction) o;

		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(rebootAfterDelete, that.rebootAfterDelete)
				.append(filePath, that.filePath)
				.isEquals();
	}

	@Override public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(filePath)
				.append(rebootAfterDelete)
				.toHashCode();
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new DeleteFileRemoteAction[size];
		}
	};
}
