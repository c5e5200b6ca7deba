/*
 * Forwards syncable messages that came from the watch to the phone as create-or-update messages,
 * sending the original message payload unchanged.
 */
package com.galteria.controller.sync;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.olios.model.SyncEndPoint;
import com.galteria.olios.model.SyncableMessageMonitor;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

public class BluetoothSyncAdapter implements SyncableMessageMonitor.SyncAdapter {

    private Context context;

    public BluetoothSyncAdapter(Context c) {
        context = c;
    }

    @Override
    public void payloadUpdated(SyncableMessageMonitor.SyncableMessage payload) {
        // A message whose source flags lack the watch is ignored without any log.
        if (SyncEndPoint.isWatchSyncable(payload.getSourcePointsFlags())) {
            // A phone or a web end point is enough; in both cases the message is addressed to
            // "phone" with source "watch".
            if (SyncEndPoint.isPhoneSyncable(payload.getEndPointsFlags())
                    || SyncEndPoint.isWebSyncable(payload.getEndPointsFlags())) {
                RequestManager.enqueueRequest(context,
                        new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE).setDestination("phone").setPayload(payload.getMessagePayload()).setSource("watch").build());
            } else {
                // Here the message is only logged and nothing is sent.
                ALog.e("Watch should not sync something that doesn't have a phone or web end point");
            }
        }
    }
}
