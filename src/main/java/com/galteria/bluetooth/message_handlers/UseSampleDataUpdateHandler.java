package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.messages.olio_updates.UseSampleDataUpdate;
import com.galteria.server.RequestManager;
import com.galteria.state.RetailMode;
import com.galteria.util.ALog;

/**
 * Switches the watch to its sample data: queues a RetailMode request to the watch itself, so
 * RetailModeHandler turns retail mode on and feeds its sample notifications and media.
 */
public class UseSampleDataUpdateHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof UseSampleDataUpdate;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.d("Use sample data requested");
        RetailMode retailMode = new RetailMode();
        retailMode.setEnabled(true);
        RequestManager.enqueueRequest(context, new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setPayload(retailMode)
                .setSource("watch")
                .setDestination("watch")
                .build());
    }

    @Override
    public void register() {
// right now there is no register functionality to test
    }

    @Override
    public void unregister() {
// right now there is no unregister functionality to test
    }
}
