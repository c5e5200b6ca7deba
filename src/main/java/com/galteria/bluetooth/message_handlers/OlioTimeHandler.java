package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.controller.unit.OlioTimeUpdater;
import com.galteria.phone_state.OlioTime;

/**
 * Updates Olio time.
 */
public class OlioTimeHandler implements MessageHandler {

    // Stateful object
    private final OlioTimeUpdater mOlioTimeUpdater = new OlioTimeUpdater();

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof OlioTime;
    }

    @Override
    public void handle(Context context, Message message) {
        // One updater is reused for every message, so whatever it keeps carries over from one time
        // update to the next.
        mOlioTimeUpdater.timeReceived(context, (OlioTime) message.getPayload());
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
