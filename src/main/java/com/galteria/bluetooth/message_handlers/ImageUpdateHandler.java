package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.messages.olio_updates.ImageUpdate;
import com.galteria.communication.messages.olio_updates.UiUpdate;
import com.galteria.controller.unit.ImageUpdater;
import com.galteria.controller.unit.UiUpdater;

/**
 * Claims ImageUpdate and UiUpdate messages and hands each to its updater. Like every handler
 * here, handle casts the payload, so call it only after canHandle returned true.
 */
public class ImageUpdateHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof ImageUpdate || message.getPayload() instanceof UiUpdate;
    }

    @Override
    public void handle(Context context, Message message) {
        if (message.getPayload() instanceof UiUpdate) {
            new UiUpdater(context).uiUpdateAvailable((UiUpdate) message.getPayload());
            return;
        }
        ImageUpdate imageUpdate = (ImageUpdate) message.getPayload();
        new ImageUpdater(context).imageUpdateAvailable(imageUpdate);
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
