/*
 * Applies synced unit records received in a message to local storage through the context's content
 * resolver.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.SyncEndPoint;

public class SerializedUnitRecordMessagePayloadHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof SerializedUnitRecordMessagePayload;
    }

    @Override
    public void handle(Context context, Message message) {

        // Repeats the canHandle test and adds null checks, so handle returns quietly on a null
        // message or payload even when called directly.
        if(null == message || null == message.getPayload() || !(message.getPayload() instanceof SerializedUnitRecordMessagePayload)) {
            return;
        }

        SerializedUnitRecordMessagePayload payload = (SerializedUnitRecordMessagePayload) message.getPayload();
        // Records whose end-point flags do not mark them as syncable to the watch are ignored.
        if (SyncEndPoint.isWatchSyncable(payload.getEndPointsFlags())) {
            payload.applyObjectSync(context.getContentResolver());
        }
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }
}
