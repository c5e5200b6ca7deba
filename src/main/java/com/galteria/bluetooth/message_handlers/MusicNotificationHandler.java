/*
 * Stores each music notification from the phone as a row in the notifications content provider.
 * The payload is first turned into ContentValues through NotificationContract, and then one insert
 * is issued on the notifications URI for each handled message.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.MusicNotification;
import com.galteria.communication.notifications.NotificationContract;

public class MusicNotificationHandler implements MessageHandler {

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof MusicNotification;
    }

    @Override
    public void handle(Context context, Message message) {
        ContentResolver resolver = context.getContentResolver();
        MusicNotification musicNotification = (MusicNotification) message.getPayload();
        // Conversion is left to the contract class so the column mapping stays in one place.
        ContentValues values = NotificationContract.Notifications.getNotificationContentValues(musicNotification);
        resolver.insert(NotificationContract.Notifications.CONTENT_URI, values);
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
