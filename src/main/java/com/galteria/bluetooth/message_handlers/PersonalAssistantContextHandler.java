package com.galteria.bluetooth.message_handlers;

import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.util.ALog;

public class PersonalAssistantContextHandler implements MessageHandler {
    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof PersonalAssistantContext;
    }

    @Override
    public void handle(Context context, Message message) {
        PersonalAssistantContext pac = (PersonalAssistantContext) message.getPayload();
        // The payload is saved exactly as received; nothing here first looks up an existing
        // context by name.
        pac.save(context.getContentResolver());
        ALog.d(pac.getContextName());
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
