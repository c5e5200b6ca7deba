package com.galteria.communication.notifications.new_notifications.RemoteActions;

public class ClearDatabaseTableRemoteActionBuilder {
	private String tableName;

	private ClearDatabaseTableRemoteActionBuilder() {
	}

	public static ClearDatabaseTableRemoteActionBuilder aClearDatabaseTableRemoteAction() {
		return new ClearDatabaseTableRemoteActionBuilder();
	}

	public ClearDatabaseTableRemoteActionBuilder setTableName(String tableName) {
		this.tableName = tableName;
		return this;
	}

	public ClearDatabaseTableRemoteActionBuilder but() {
		return aClearDatabaseTableRemoteAction().setTableName(tableName);
	}

	public ClearDatabaseTableRemoteAction build() {
		ClearDatabaseTableRemoteAction clearDatabaseTableRemoteAction = new ClearDatabaseTableRemoteAction(tableName);
		return clearDatabaseTableRemoteAction;
	}
}
