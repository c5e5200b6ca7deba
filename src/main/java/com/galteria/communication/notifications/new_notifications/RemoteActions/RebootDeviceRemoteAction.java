package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.util.ALog;

public class RebootDeviceRemoteAction extends RemoteAction {

	private static final long serialVersionUID = 142L;

	@Override
	public boolean runAction(Context c, Long notificationIdentifier) {
		ALog.d("Rebooting device");

		logResult(c, notificationIdentifier, true, null);

		PowerManager powerManager = (PowerManager) c.getSystemService (Context.POWER_SERVICE);
		powerManager.reboot(" -p ");

		return true;
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new RebootDeviceRemoteAction[size];
		}
	};
}
