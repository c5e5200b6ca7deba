/*
 * Stores each navigation notification from the phone in the notifications content provider. The
 * payload is handed to NotificationContract's insert helper, which does the column mapping and the
 * insert in a single call, unlike the music handler's separate steps.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationContract;

public class NavigationNotificationHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof NavigationNotification;
    }

    @Override
    public void handle(Context context, Message message) {
        NavigationNotification navigationNotification = (NavigationNotification) message.getPayload();
        ContentResolver contentResolver = context.getContentResolver();
        // One call per handled message, using the resolver of the context passed to handle.
        NotificationContract.Notifications.insert(contentResolver, navigationNotification);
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
