package com.galteria.communication.notifications.new_notifications.RemoteActions;

public class DeleteFileRemoteActionBuilder {
	private String filePath;
	private boolean rebootAfterDelete;

	private DeleteFileRemoteActionBuilder() {
	}

	public static DeleteFileRemoteActionBuilder aDeleteFileRemoteAction() {
		return new DeleteFileRemoteActionBuilder();
	}

	public DeleteFileRemoteActionBuilder setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public DeleteFileRemoteActionBuilder setRebootAfterDelete(boolean rebootAfterDelete) {
		this.rebootAfterDelete = rebootAfterDelete;
		return this;
	}

	public DeleteFileRemoteActionBuilder but() {
		return aDeleteFileRemoteAction().setFilePath(filePath).setRebootAfterDelete(rebootAfterDelete);
	}

	public DeleteFileRemoteAction build() {
		DeleteFileRemoteAction deleteFileRemoteAction = new DeleteFileRemoteAction(filePath, rebootAfterDelete);
		return deleteFileRemoteAction;
	}
}
