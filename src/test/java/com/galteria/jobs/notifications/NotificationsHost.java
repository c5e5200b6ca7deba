/*
 * Test helper for the notifications tests. It picks an example message by substring and decodes it
 * with Message.jsonDecode, failing the test when there is no match or the line does not decode. It
 * waits for delivered messages to be handled, and it reads the notifications provider. settle
 * reaches the service's event-manager thread through reflection and pumps that looper together
 * with the main looper. Callers settle after WatchHost.receive before reading rows.
 */
package com.galteria.jobs.notifications;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.HandlerThread;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.stubs.WatchHost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Test-side helper for the notifications tests: the phone's example messages (examples/notifications.jsonl), the
 * RFCOMM frame the Android link hands to BluetoothService.readBytes, and waiting for EventManager's background thread.
 */
final class NotificationsHost {
    private NotificationsHost() {
    }

    /** The example line containing marker, decoded with Message's own JSON decoding. */
    static Message example(String marker) throws IOException {
        return example("examples/notifications.jsonl", marker);
    }

    static Message example(String file, String marker) throws IOException {
        // The whole file is read on every call and the first line containing marker wins, so a
        // marker must not also occur in an earlier line.
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.contains(marker)) {
                Message message = Message.jsonDecode(line);
                assertNotNull("example does not decode: " + line, message);
                return message;
            }
        }
        // With no match the test fails here instead of going on with a null message.
        throw new AssertionError("no example line with " + marker);
    }

    /** Runs EventManager's background thread and the main looper until what the message started has settled. */
    static void settle(WatchHost host) {
        // Six rounds that alternate the two loopers, since work on one can post to the other; a
        // chain of more hand-offs than this is not drained.
        for (int i = 0; i < 6; i++) {
            shadowOf(backgroundThread(host).getLooper()).idle();
            WatchHost.idle();
        }
    }

    private static HandlerThread backgroundThread(WatchHost host) {
        try {
            // Reads the private fields eventManager and mBackgroundThread by name; renaming either
            // makes every caller fail with an AssertionError.
            Field managerField = host.service().getClass().getDeclaredField("eventManager");
            managerField.setAccessible(true);
            Object manager = managerField.get(host.service());
            Field threadField = manager.getClass().getDeclaredField("mBackgroundThread");
            threadField.setAccessible(true);
            return (HandlerThread) threadField.get(manager);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The notifications provider row for notificationId, or null. Columns by name. */
    static Cursor notificationRow(ContentResolver resolver, String notificationId) {
        Cursor cursor = resolver.query(NotificationContract.Notifications.CONTENT_URI, null,
                NotificationContract.Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?", new String[]{notificationId}, null);
        // The cursor is returned already positioned on the first match, and the caller must close
        // it.
        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndexOrThrow(name));
    }

    static int count(ContentResolver resolver) {
        Cursor cursor = resolver.query(NotificationContract.Notifications.CONTENT_URI, null, null, null, null);
        try {
            // Assumes the query returned a cursor; a null would fail with an exception here.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
