package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.galteria.communication.filetransfer.Utilities;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

/**
 * Remote action that deletes the database files and reboots the device on success
 *
 */

public class DeleteDatabaseFilesRemoteAction extends RemoteAction {

	private static final long serialVersionUID = 141L;
	private static final String DATABASE_FOLDER_PATH = "data/data/com.galteria.bluetoothancs/databases/";

	@Override
	public boolean runAction(Context c, Long notificationIdentifier) {

		boolean result = Utilities.clearDirectory(DATABASE_FOLDER_PATH);

		//Create analytics log record
		logResult(c, notificationIdentifier, result, null);

		if (result) {
			ALog.d("Database files successfully deleted");
			PowerManager powerManager = (PowerManager) c.getSystemService (Context.POWER_SERVICE);
			powerManager.reboot(" -p ");
		} else {
			ALog.e("Database files not deleted");
		}

		return result;
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new DeleteDatabaseFilesRemoteAction[size];
		}
	};
}
