package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.messages.olio_updates.ImageUpdate;

/**
 * Claims ImageUpdate messages. Like every handler here, handle casts the payload, so call it only
 * after canHandle returned true.
 */
public class ImageUpdateHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof ImageUpdate;
    }

    @Override
    public void handle(Context context, Message message) {
        ImageUpdate imageUpdate = (ImageUpdate) message.getPayload();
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
