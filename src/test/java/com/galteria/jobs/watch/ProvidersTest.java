/*
 * Reads and writes the watch's content providers as another app would, through their content URIs.
 * After the host starts, the first test goes through a media control record, alarms, analytics
 * rows, activity-level buckets, a queued request, the test notification, the seeded looks and the
 * current look's format. The second test builds ImageSharingService, binds it through its AIDL
 * interface and asks for look images by file name and by look and mode. It checks which names come
 * back as FileProvider URIs and which are reported as not found, and that a name leading outside
 * the looks folder yields no item.
 */
package com.galteria.jobs.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import com.galteria.ImageSharingInterface;
import com.galteria.bletestapp.ImageSharingService;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.data.object.alarm.Alarm;
import com.galteria.data.object.media.MediaControl;
import com.galteria.looks.LooksContract;
import com.galteria.server.request.RequestsContract;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The content providers other apps on the watch read, and look images through the FileProvider. */
@RunWith(WatchRunner.class)
public class ProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void providersServeWhatTheProgramKeeps() throws Exception {
        // The host is started first: the CHG3 analytics row read below is one the program logs at
        // start.
        WatchHost host = WatchHost.start();

        // DataProvider: a record the program saves, read back as a row.
        MediaControl control = MediaControl.mediaControl(resolver);
        control.setTopText("Strawberry Swing");
        // save writes the record through the resolver; the query reads it back from DataProvider's
        // media_control table.
        control.save(resolver);
        try (Cursor row = resolver.query(Uri.parse("content://com.galteria.olios.model.Data/media_control"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Strawberry Swing", row.getString(row.getColumnIndexOrThrow(MediaControl.TOP_TEXT)));
        }
        // A table without a cache answers in the order the caller asks for.
        Uri alarms = Uri.parse("content://com.galteria.olios.model.Data/" + Alarm.TABLE_NAME);
        // Hours 7 and 9 are inserted in that order, so getting 9 first proves the DESC sort
        // argument is applied.
        for (int hour : new int[]{7, 9}) {
            ContentValues alarm = new ContentValues();
            alarm.put(Alarm.HOUR, hour);
            resolver.insert(alarms, alarm);
        }
        try (Cursor rows = resolver.query(alarms, null, null, null, Alarm.HOUR + " DESC")) {
            assertTrue(rows.moveToFirst());
            assertEquals(9, rows.getInt(rows.getColumnIndexOrThrow(Alarm.HOUR)));
        }

        // Analytics: the charge the battery analytics logged at the start.
        try (Cursor rows = resolver.query(DetectorsTest.ANALYTICS, null, "tag = ?", new String[]{"CHG3"}, null)) {
            assertTrue(rows.moveToFirst());
            // 80 is the battery level the host starts at, as DetectorsTest also reads.
            assertTrue(rows.getString(rows.getColumnIndexOrThrow("log_line")).startsWith("3,80,"));   // discharging, 80%
        }
        // A row's delete with a selection of its own reaches that row alone.
        ContentValues log = new ContentValues();
        log.put("tag", "T1");
        log.put("log_line", "x");
        // The same ContentValues is reused with its tag overwritten, so the two rows differ only
        // in tag.
        Uri first = resolver.insert(DetectorsTest.ANALYTICS, log);
        log.put("tag", "T2");
        resolver.insert(DetectorsTest.ANALYTICS, log);
        // The selection matches both rows, yet only one is deleted: the id in the row's URI limits
        // the delete.
        assertEquals(1, resolver.delete(first, "tag = ? OR tag = ?", new String[]{"T1", "T2"}));

        // Activity levels: notification ids counted per 12-minute bucket, a repeated id once.
        long bucket = ActivityLevelsContract.findCurrent12MinBucket();
        // Ids 7, 8 and 7 are stamped bucket + 1000 ms, inside the current bucket; the bucket's
        // count is then 2, with the repeated 7 counted once.
        for (int id : new int[]{7, 8, 7}) {
            ContentValues values = new ContentValues();
            values.put(ActivityLevelsContract.COLUMN_TIME_STAMP, bucket + 1000);
            values.put(ActivityLevelsContract.COLUMN_NOTIFICATION_ID, id);
            resolver.insert(ActivityLevelsContract.CONTENT_URI, values);
        }
        try (Cursor count = resolver.query(Uri.withAppendedPath(ActivityLevelsContract.CONTENT_URI, Long.toString(bucket)),
                null, null, null, null)) {
            assertTrue(count.moveToFirst());
            assertEquals(2, count.getInt(count.getColumnIndexOrThrow(ActivityLevelsContract.COLUMN_COUNT)));
        }
        try (Cursor levels = resolver.query(ActivityLevelsContract.CONTENT_URI, null, null, null, null)) {
            // The bare URI answers with 60 rows here, though inserts went into a single bucket.
            assertEquals(60, levels.getCount());
        }

        // Requests: a message another app queues for the phone, pending until a link sends it.
        Message toPhone = Jobs.examples(com.galteria.data.object.test.PingPong.class).get(0);
        // The destination is set before insert, so the request is queued for the phone.
        toPhone.setDestination("phone");
        long row = RequestsContract.Requests.insert(resolver, toPhone);
        // getMessage returns the row's status with its decoded message; the payload comparison
        // uses the payload's equals.
        RequestsContract.Requests.MessageStatus queued = RequestsContract.Requests.getMessage(resolver, RequestsContract.Requests.uriForId(row));
        assertEquals(RequestsContract.Requests.STATUS_PENDING, queued.status);
        assertEquals(toPhone.getPayload(), queued.message.getPayload());

        // Notifications: the test notification the program makes on its broadcast.
        app.sendBroadcast(new Intent("produce_test_notification"));
        // The broadcast is handled asynchronously, so the table is polled until any notification
        // row exists.
        Jobs.waitFor("test notification", () -> {
            try (Cursor rows = resolver.query(NotificationContract.Notifications.CONTENT_URI, null, null, null, null)) {
                return rows.getCount() > 0;
            }
        });

        // Looks: the seeded looks, and the current look whose format is set as WatchUiDetector sets it.
        try (Cursor looks = resolver.query(LooksContract.Looks.CONTENT_URI, null, null, null, null)) {
            // No looks are inserted here; the rows come from the seeded data.
            assertTrue(looks.getCount() > 0);
        }
        ContentValues format = new ContentValues();
        format.put(LooksContract.CurrentLook.COLUMN_NAME_FORMAT, "DIGITAL");
        // An update with no selection changes exactly one row, so the current-look table holds one
        // row.
        assertEquals(1, resolver.update(LooksContract.CurrentLook.CONTENT_URI, format, null, null));
        try (Cursor current = resolver.query(LooksContract.CurrentLook.CONTENT_URI, null, null, null, null)) {
            assertTrue(current.moveToFirst());
            assertEquals("DIGITAL", current.getString(current.getColumnIndexOrThrow(LooksContract.CurrentLook.COLUMN_NAME_FORMAT)));
        }
        host.stop();
    }

    @Test
    public void imageSharingServiceGivesTheCurrentLooksImagesThroughTheFileProvider() throws Exception {
        String look = LooksContract.CurrentLook.getCurrentLookName(resolver);
        String mode = LooksContract.CurrentLook.getCurrentMode(resolver);
        File looks = new File(Environment.getExternalStorageDirectory(), "olio/looks");
        // hand.png is placed under the current look and mode, and dial.png only under default, to
        // exercise the fallback.
        File inMode = new File(looks, look + "/" + mode + "/hand.png");
        File fallback = new File(looks, "default/dial.png");
        for (File file : new File[]{inMode, fallback}) {
            file.getParentFile().mkdirs();
            // Each file holds its own name as bytes, so reads through the provider can be checked
            // against it.
            Files.write(file.toPath(), file.getName().getBytes("UTF-8"));
        }
        // secret.png sits outside olio/looks and is named only through "../../secret.png".
        Files.write(new File(Environment.getExternalStorageDirectory(), "olio/secret.png").toPath(), new byte[]{1});

        ImageSharingInterface images = ImageSharingInterface.Stub.asInterface(
                Robolectric.buildService(ImageSharingService.class).create().get().onBind(new Intent()));
        // Four names: one found in the mode folder, one found in default, one found nowhere and
        // one that leads outside the looks.
        Intent result = images.getImagesIntent(Arrays.asList("hand.png", "dial.png", "gone.png", "../../secret.png"));

        // An image found nowhere is reported by its fallback path and, like one outside the looks, left out.
        ClipData clip = result.getClipData();
        // Only the two found images become clip items, in request order.
        assertEquals(2, clip.getItemCount());
        assertEquals("image/png", resolver.getType(clip.getItemAt(0).getUri()));
        String[] paths = {look + "/" + mode + "/hand.png", "default/dial.png"};
        for (int i = 0; i < paths.length; i++) {
            Uri uri = clip.getItemAt(i).getUri();
            assertEquals("com.galteria.fileprovider", uri.getAuthority());
            // The URI path is /looks/ followed by the file's path relative to olio/looks.
            assertEquals("/looks/" + paths[i], uri.getPath());
        }
        // Another app opens a URI it was given and reads the look's image.
        try (InputStream in = resolver.openInputStream(clip.getItemAt(0).getUri())) {
            // Opening the URI through the resolver reads the file on storage, whose contents are
            // its name.
            assertArrayEquals("hand.png".getBytes("UTF-8"), in.readAllBytes());
        }
        // Each clip item carries the requested file name as its text.
        assertEquals("dial.png", clip.getItemAt(1).getText().toString());
        // The missing image is reported under its default-folder path, not by its bare name.
        assertArrayEquals(new String[]{new File(looks, "default/gone.png").getPath()},
                result.getStringArrayExtra("unfound_image_identifiers"));
        // By look and mode the same: a missing image gets no URI.
        Parcelable[] uris = images.getImagesUri(look, mode, Arrays.asList("hand.png", "gone.png"))
                .getParcelableArrayExtra("image_uris");
        assertEquals("/looks/" + paths[0], ((Uri) uris[0]).getPath());
        // The array keeps request positions: gone.png, at index 1, gets null.
        assertNull(uris[1]);
    }
}
