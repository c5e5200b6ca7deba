package com.galteria.communication.notifications.new_notifications.RemoteActions;

public class RemoteActionBatchBuilder {
	private RemoteAction[] mRemoteActions;
	private boolean mStopOnFail;

	public static RemoteActionBatchBuilder aRemoteActionsBatch() {
		return new RemoteActionBatchBuilder();
	}

	public RemoteActionBatchBuilder setRemoteActions(RemoteAction[] remoteActions) {
		this.mRemoteActions = remoteActions;
		return this;
	}

	public RemoteActionBatchBuilder setStopOnFail(boolean stopOnFail) {
		this.mStopOnFail = stopOnFail;
		return this;
	}

	public RemoteActionBatchBuilder but() {
		return aRemoteActionsBatch().setRemoteActions(mRemoteActions).setStopOnFail(mStopOnFail);
	}

	public RemoteActionBatch build() {
		RemoteActionBatch remoteActionBatch = new RemoteActionBatch();
		remoteActionBatch.setStopOnFail(mStopOnFail);
		remoteActionBatch.setRemoteActions(mRemoteActions);
		return remoteActionBatch;
	}
}
