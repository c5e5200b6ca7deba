package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;

/**
 * Stores stream items for the watch in the notification content provider: DELETE removes the rows
 * with the item's id, any other action updates the rows with that id, or inserts the item when
 * there are none, and schedules its expiry.
 */
public class StreamItemHandler implements MessageHandler {

    private final NotificationExpirer mNotificationExpirer = new NotificationExpirer(new Handler(Looper.getMainLooper()));

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof StreamItem;
    }

    @Override
    public void handle(Context context, Message message) {
        ContentResolver contentResolver = context.getContentResolver();
        StreamItem streamItem = (StreamItem) message.getPayload();
        if (message.getAction() == Message.Action.DELETE) {
            NotificationContract.Notifications.delete(contentResolver, streamItem.getNotificationId());
        } else {
            ContentValues values = NotificationContract.Notifications.getNotificationContentValues(streamItem);
            if (contentResolver.update(NotificationContract.Notifications.CONTENT_URI, values,
                    NotificationContract.Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?",
                    new String[]{streamItem.getNotificationId()}) == 0) {
                contentResolver.insert(NotificationContract.Notifications.CONTENT_URI, values);
            }
            mNotificationExpirer.streamItemReceived(streamItem, contentResolver);
        }
    }

    @Override
    public void register() {
        mNotificationExpirer.register();
    }

    @Override
    public void unregister() {
        mNotificationExpirer.unregister();
    }
}
