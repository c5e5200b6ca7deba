/*
 * Pushes stored records back out after the link returns. update walks every serialized record and
 * keeps those whose object is a syncable message. It asks the subclass through shouldSync whether
 * each one should go, and passes each accepted payload to sendMessagePayload. The detector hooks
 * for register, unregister and disconnect do nothing, and timed updates are switched off.
 * updateOnReconnect returning true is therefore the one way this class asks to be run.
 */
package com.galteria.communication.bluetooth;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.olios.model.SyncableMessageMonitor;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

/**
 * Sends the synced records to the other side of the link on each reconnect. Subclasses choose which
 * records go (shouldSync) and how they are sent (sendMessagePayload).
 */
public abstract class SyncConnectionMonitor implements ManagedDetector {

    protected Context mContext;
    protected ContentResolver mContentResolver;

    public SyncConnectionMonitor(Context context) {
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    public abstract boolean shouldSync(SyncableMessageMonitor.SyncableMessage syncableMessage);

    public abstract void sendMessagePayload(MessagePayload messagePayload);

    /**
     * Sends every synced record that shouldSync accepts.
     */
    @Override
    public void update() {
        for (SerializedRecord record : SerializedRecord.allRecords(mContentResolver)) {
            // Records holding any other kind of object are skipped, and a null object fails the
            // instanceof check too.
            if (record.getObject() instanceof SyncableMessageMonitor.SyncableMessage) {
                SyncableMessageMonitor.SyncableMessage syncableMessage = (SyncableMessageMonitor.SyncableMessage) record.getObject();
                if (shouldSync(syncableMessage)) {
                    ALog.d("SyncConnectionMonitor: syncing %s", syncableMessage.typeName());
                    // Each accepted record is sent on its own, in the order allRecords returns
                    // them; nothing here batches or drops repeats.
                    sendMessagePayload(syncableMessage.getMessagePayload());
                }
            }
        }
    }

    @Override
    public void register() {
    }

    @Override
    public void unregister() {
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public Long updateFrequency() {
        // No frequency, together with shouldUpdate returning false, means no timed updates are
        // requested.
        return null;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    @Override
    public boolean updateOnReconnect() {
        return true;
    }
}
