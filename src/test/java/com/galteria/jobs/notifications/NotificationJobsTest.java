/*
 * Runs the watch's notification handling end to end: each test starts a watch host, hands it phone
 * messages or a broadcast, lets the queued work settle, then reads the notifications or
 * media_control rows back through the content resolver. Example messages are picked from a shared
 * set by a JSON fragment, and some are changed before delivery, such as the post date or the
 * delete action. Every query follows NotificationsHost.settle, so the work a message started has
 * run before its rows are checked. Cursors are closed once their values have been read.
 */
package com.galteria.jobs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.AndroidSBNContent;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.media.MediaControl;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Phone messages handed to the started service, the notifications
 * provider then queried.
 */
@RunWith(WatchRunner.class)
public class NotificationJobsTest {

    /** Create, update, expiry (NotificationExpirer) and delete of a StreamItem. */
    @Test
    public void streamItemCreateUpdateExpireDelete() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();

        // The created row is looked up by the id phone-card-1, which this example carries, and its
        // top text is read straight from the column.
        host.receive(NotificationsHost.example("\"overviewTopText\":\"Ann\","));
        NotificationsHost.settle(host);
        Cursor row = NotificationsHost.notificationRow(resolver, "phone-card-1");
        assertNotNull("created", row);
        assertEquals("Ann", NotificationsHost.column(row, Notifications.COLUMN_NAME_OVERVIEW_TOP_TEXT));
        row.close();

        // This example carries the same id, so a count that stays at 1 shows the row was replaced
        // rather than added. Its display type is still LAUNCH_DETAIL because the expiry has not
        // run yet.
        host.receive(NotificationsHost.example("\"overviewTopText\":\"Ann (2)\""));
        NotificationsHost.settle(host);
        assertEquals("updated in place", 1, NotificationsHost.count(resolver));
        row = NotificationsHost.notificationRow(resolver, "phone-card-1");
        assertEquals("Ann (2)", NotificationsHost.column(row, Notifications.COLUMN_NAME_OVERVIEW_TOP_TEXT));
        assertEquals("LAUNCH_DETAIL", NotificationsHost.column(row, Notifications.COLUMN_NAME_DISPLAY_TYPE));
        row.close();

        // expiresAfter 30000 ms: hidden (display type NONE), not deleted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The looper was advanced 31 s, one second past the 30 000 ms expiry, so the expirer has
        // had its turn before this read.
        row = NotificationsHost.notificationRow(resolver, "phone-card-1");
        assertEquals("NONE", NotificationsHost.column(row, Notifications.COLUMN_NAME_DISPLAY_TYPE));
        row.close();

        // The action travels only in the Android phone's serialized RFCOMM frame (JSON leaves it out).
        Message delete = NotificationsHost.example("\"overviewTopText\":\"Ann (2)\"");
        // The same example as the update is reused so the delete targets the row phone-card-1. It
        // goes in through readBytes on the service, not receive, so the action is kept.
        delete.setAction(Message.Action.DELETE);
        host.service().readBytes(Phone.frame(delete));
        NotificationsHost.settle(host);
        // A null row shows the delete removed the row, whereas expiry only hid it.
        assertNull("deleted", NotificationsHost.notificationRow(resolver, "phone-card-1"));
    }

    /** An Android phone notification goes through the mappers and is stored as a StreamItem. */
    @Test
    public void androidNotificationBecomesStreamItem() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();

        Message message = NotificationsHost.example("\"type\":\"AndroidSBNContent\"");
        // the phone stamps the notification's post time; a fixed date in the file would be dropped as old
        ((AndroidSBNContent) message.getPayload()).setDate(new Date());
        // The message is delivered only after its date is set to now.
        host.receive(message);
        NotificationsHost.settle(host);

        // The row id joins package, tag and id, which here gives com.example.chat, chat and 7.
        Cursor row = NotificationsHost.notificationRow(resolver, "com.example.chat-chat-7");
        assertNotNull("stream item stored under package-tag-id", row);
        assertEquals("com.example.chat", NotificationsHost.column(row, Notifications.COLUMN_NAME_PACKAGE));
        assertEquals("StreamItem", NotificationsHost.column(row, Notifications.COLUMN_NAME_TYPE));
        StreamItem item = (StreamItem) Notifications.originalNotificationFromCursor(row);
        row.close();
        assertEquals("default Android setting: TitleBig first", "Ann Lee (2 messages)", item.getOverviewTopText());
        assertEquals(StreamItem.VibrationType.ONCE, item.getVibrationType());
        assertEquals("two app actions and remind me later", 3, item.getActions().size());
        assertNotNull(item.getDismissAction());
    }

    /** Music and navigation notifications become notifications rows. */
    @Test
    public void musicAndNavigationNotificationsStored() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();

        host.receive(NotificationsHost.example("\"type\":\"MusicNotification\""));
        host.receive(NotificationsHost.example("\"type\":\"NavigationNotification\""));
        NotificationsHost.settle(host);

        // Music and navigation rows are found under fixed ids, not ids derived from a package and
        // tag.
        Cursor music = NotificationsHost.notificationRow(resolver, "Music");
        assertNotNull("music row", music);
        assertEquals("MusicNotification", NotificationsHost.column(music, Notifications.COLUMN_NAME_TYPE));
        music.close();
        Cursor navigation = NotificationsHost.notificationRow(resolver, "com.galteria.apps.NavigationItem.ID");
        assertNotNull("navigation row", navigation);
        assertEquals("NavigationNotification", NotificationsHost.column(navigation, Notifications.COLUMN_NAME_TYPE));
        navigation.close();
    }

    /** Android phone: a MediaControl message updates the media_control row. */
    @Test
    public void mediaControlMessageUpdatesRow() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();

        host.receive(NotificationsHost.example("\"type\":\"MediaControl\""));
        NotificationsHost.settle(host);

        // Duration and current time are compared in milliseconds: 180000 is 180 s and 42000 is 42
        // s.
        MediaControl control = MediaControl.mediaControl(resolver);
        assertEquals(MediaControl.MediaState.Playing, control.getMediaState());
        assertEquals("The Artist", control.getTopText());
        assertEquals("The Song", control.getBottomText());
        assertEquals(180000, control.getDuration());
        assertEquals(42000, control.getCurrentTime());
    }

    /** The produce_test_notification broadcast yields a StreamItem row. */
    @Test
    public void testNotificationBroadcastProducesStreamItem() {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        // The count is taken first because the started host may already hold rows, so the check is
        // before + 1 rather than a fixed number.
        int before = NotificationsHost.count(resolver);

        host.context().sendBroadcast(new Intent("produce_test_notification"));
        NotificationsHost.settle(host);

        assertEquals(before + 1, NotificationsHost.count(resolver));
        Cursor cursor = resolver.query(Notifications.CONTENT_URI, null, null, null, null);
        // The last row of the unsorted query is taken to be the one the broadcast just produced.
        assertTrue(cursor.moveToLast());
        StreamItem item = (StreamItem) Notifications.originalNotificationFromCursor(cursor);
        cursor.close();
        // Only the prefix "Hello (" is checked, so the rest of the top text may vary.
        assertTrue(item.getOverviewTopText().startsWith("Hello ("));
    }
}
