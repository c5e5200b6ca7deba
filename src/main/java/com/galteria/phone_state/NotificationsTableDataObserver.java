package com.galteria.phone_state;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.net.Uri;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NotificationContract;

import java.util.List;

/**
 * @brief: Observes updates to the notifications table for a specific payload class. This will:
 *  - Listen for changes to the notifications table.
 *  - Decode the changed payload and pass it to updated() when its type matches the class.
 */
abstract public class NotificationsTableDataObserver extends ContentObserver {
    Class mNotificationClass;
    ContentResolver contentResolver;


    public NotificationsTableDataObserver(Class notificationClass, ContentResolver contentResolver) {
        // With no Handler, onChange runs on whichever thread delivers the notification, not on the
        // main thread.
        super(null);
        mNotificationClass = notificationClass;
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Changes made by this same process are reported too.
        return true;
    }


    /**
     * Left empty on purpose. All the handling happens in the Uri overload.
     */
    @Override
    public void onChange(boolean selfChange) {

    }


    @Override
    public void onChange(boolean selfChange, Uri uri) {

        List<ContentValues> messagePayloads = NotificationContract.Notifications.contentValuesForURI(contentResolver, uri);

        if (messagePayloads != null && messagePayloads.size() > 0) {
            // only the first changed payload is read
            final ContentValues cv = messagePayloads.get(0);

            // Matches on simple class name only. A class with the same simple name in another
            // package also matches.
            if (mNotificationClass.getSimpleName().equals(cv.getAsString("type"))) {

                byte[] data = cv.getAsByteArray("data");

                // Whatever decode returns is passed straight to updated().
                updated(MessagePayload.decode(data));
            }
        }
    }


    public void register() {
        // register for changes to the notifications table and its descendants
        contentResolver.registerContentObserver(NotificationContract.Notifications.CONTENT_URI, true, this);
    }


    public void unregister() {
        contentResolver.unregisterContentObserver(this);
    }


    public abstract void updated(MessagePayload messagePayload);
}
