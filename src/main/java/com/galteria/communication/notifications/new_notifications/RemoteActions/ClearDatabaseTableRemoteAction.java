package com.galteria.communication.notifications.new_notifications.RemoteActions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.DataContract;
import com.galteria.olios.model.OlioDatabaseHelper;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.util.ALog;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Remote action that deletes all rows of an olio database table
 *
 */

public class ClearDatabaseTableRemoteAction extends RemoteAction {

	private static final long serialVersionUID = 140L;
	private String tableName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public ClearDatabaseTableRemoteAction() {
	}

	public ClearDatabaseTableRemoteAction(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public boolean runAction(Context c, Long notificationIdentifier) {
		ALog.d("CLEARING TABLE: %s", tableName);
		boolean result = false;

		if (this.tableName != null && !this.tableName.isEmpty()) {
			boolean tableFound = false;

			// Check if table name is a olio database table
			for (DatabaseRecord.DatabaseRecordFactory tableFactory : DataContract.getDatabaseTables()) {
				DatabaseRecord record = tableFactory.getRecordInstance();

				if (record.tableName().equals(this.tableName)) {
					tableFound = true;

					OlioDatabaseHelper olioDatabaseHelper = new OlioDatabaseHelper(c);
					SQLiteDatabase database = olioDatabaseHelper.getWritableDatabase();
					int deletedRowsTotal = database.delete(this.tableName, "1", null);
					database.close();

					ALog.d("%s rows deleted from table '%s'", deletedRowsTotal, this.tableName);

					logResult(c, notificationIdentifier, true, String.format("%s rows deleted from table %s", deletedRowsTotal, this.tableName));
				}
			}
			if (!tableFound) {
				logResult(c, notificationIdentifier, false, String.format("TableName(%s) not found", this.tableName));
			} else {
				result = true;
			}
		} else {
			ALog.e("Clear table failed. Error: TableName not informed.");
			logResult(c, notificationIdentifier, false, "TableName not informed");
		}

		return result;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ClearDatabaseTableRemoteAction that = (ClearDatabaseTableRemoteAction) o;

		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(tableName, that.tableName)
				.isEquals();
	}

	@Override public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(tableName)
				.toHashCode();
	}

	public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
		public MessagePayload createFromParcel(Parcel in) {
			return unpackParcel(in);
		}

		public MessagePayload[] newArray(int size) {
			return new ClearDatabaseTableRemoteAction[size];
		}
	};
}
