package com.galteria.jobs.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start and the phone: the program is launched, the phone stand-in pairs and sends examples/start.jsonl over
 * the watch's own RFCOMM link; the StreamItem lands in the notifications provider and the OlioTime sets the zone
 * and the clock. The bad line of examples/start-bad.jsonl is one the program's decoding rejects.
 */
@RunWith(WatchRunner.class)
public class StartPhoneTest {
    @Test
    public void startFileReachesTheWatchOverTheLink() throws Exception {
        WatchHost host = WatchHost.launch();
        Phone phone = Phone.connect(host);
        List<String> lines = Files.readAllLines(Paths.get("examples/start.jsonl"));

        assertEquals(2, phone.send(lines, System.out));

        Cursor row = host.context().getContentResolver().query(NotificationContract.Notifications.CONTENT_URI, null,
                NotificationContract.Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?", new String[]{"start-card-1"},
                null);
        try {
            assertTrue(row.moveToFirst());
            assertEquals("Ann", row.getString(row.getColumnIndexOrThrow("overviewTopText")));
            assertEquals(1, row.getCount());
        } finally {
            row.close();
        }
        // 10:30 on the phone's wall clock in Berlin is 09:30 UTC
        assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
        assertEquals(Collections.singletonList(1797413400000L), phone.timesSet());

        List<String> bad = Files.readAllLines(Paths.get("examples/start-bad.jsonl"));
        assertNull(Message.jsonDecode(bad.get(1)));
        phone.stop();
    }
}
