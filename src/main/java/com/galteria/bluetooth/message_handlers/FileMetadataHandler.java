package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.util.ALog;

public class FileMetadataHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        // Claims FileMetadata payloads. handle only logs a warning and keeps no state.
        return message.getPayload() instanceof FileMetadata;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.w("Currently ignoring filter FileMetadata.");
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
