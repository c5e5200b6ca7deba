/*
 * Routes messages whose payload is a PhoneCallAction to the shared HfConnection instance. The
 * registration hooks do nothing.
 */
package com.galteria.controller.app;

import android.content.Context;

import com.galteria.bluetooth.profiles.HfConnection;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;

public class PhoneCallActionController implements MessageHandler {
    @Override
    public boolean canHandle(Message message) {
        return (message.getPayload() instanceof PhoneCallAction);
    }

    @Override
    public void handle(Context context, Message message) {
        // The cast relies on canHandle having accepted the message, and any other payload type
        // would throw ClassCastException.
        final PhoneCallAction action = (PhoneCallAction) message.getPayload();
        HfConnection.getInstance().takeAction(action);
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }
}
