package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.filters.Filter;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.util.ALog;

public class FilterHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        // Accepts any Filter payload. handle only logs a warning, so the message changes nothing
        // on the watch.
        return message.getPayload() instanceof Filter;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.w("Currently ignoring filter messages.");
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
