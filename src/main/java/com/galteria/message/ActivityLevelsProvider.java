/*
 * Keeps a 12-hour, per-bucket set of notification ids behind a content provider and mirrors it to
 * a binary file in the app's files directory. Inserts pass through onNotificationArrived, which
 * places each id in a bucket from ActivityLevelsContract.findCurrent12MinBucket, drops stale or
 * repeated ones and prunes old buckets. Each successful write then calls saveState, which runs a
 * WriteOutTask on the shared executor. Queries read bucket sizes, the "Reset" call clears memory
 * and deletes the file, and onCreate reloads the file. The static sLock guards the shared map and
 * is held by the background writer while it serializes that map.
 */
package com.galteria.message;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LongSparseArray;
import android.util.SparseBooleanArray;

import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.util.ALog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provider to manage <link>Activity Level</link> of a user.
 */
public class ActivityLevelsProvider extends ContentProvider {

    /**
     * Written as the first int of the backing file; loadPreviousState deletes the file when the
     * stored value differs.
     */
    private static final int VERSION = 0;

    /**
     * Resolved under the app's files directory by load, save and delete alike.
     */
    private static final String BACKING_FILE = "activity-levels.data";

    /**
     * Match code for the collection URI, used by insert, bulkInsert and the 60-row query.
     */
    private static final int LEVELS = 1;
    /**
     * Match code for a single bucket, where the numeric path segment is the bucket time.
     */
    private static final int COUNT = 2;

    private static final Executor sExecutor = Executors.newScheduledThreadPool(0);
    /**
     * The save in progress, or null; saveState checks it to choose between starting a task and
     * bumping the running task's stamp.
     */
    private static WriteOutTask sWriteOutTask;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.galteria.provider.ActivityLevelsProvider", "activity-levels", LEVELS);
        sUriMatcher.addURI("com.galteria.provider.ActivityLevelsProvider", "activity-levels/#", COUNT);
    }

    /**
     * One query row: a bucket time and the number of distinct ids stored for it.
     */
    private static class LevelEntry {
        public long timestamp;
        public int level;

        public LevelEntry(long timestamp, int level) {
            this.timestamp = timestamp;
            this.level = level;
        }

        @Override
        public String toString() {
            // For example, timestamp 1000 with level 5 prints "1000 - 05".
            return String.format(Locale.getDefault(), "%d - %02d", timestamp, level);
        }
    }

    /**
     * Maps bucket time to a set of notification ids, with SparseBooleanArray values always true;
     * keys stay ascending, which pruning and the file order rely on. Capacity 60 fits one entry
     * per 12-minute bucket over 12 hours.
     */
    private final LongSparseArray<SparseBooleanArray> mNotifications
            = new LongSparseArray<>(60);
    /**
     * Floor for accepted timestamps: earlier inserts are dropped. Only load (newest stored bucket)
     * and reset (current time) assign it.
     */
    private long mLastReceivedTimestamp;

    /**
     * Guards mNotifications and mLastReceivedTimestamp; it is static so WriteOutTask can take it
     * without a provider reference.
     */
    private static final ReentrantLock sLock = new ReentrantLock();

    public ActivityLevelsProvider() {
    }

    /*
        ContentProvider implementation
     */

    @Override
    public boolean onCreate() {
        // State loads synchronously here; with no context the provider still reports success and
        // starts empty.
        Context context = getContext();
        if (context != null) {
            loadPreviousState(context);
        }
        return true;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {

        // Only "Reset" is handled; every call returns null, and observers of the collection URI
        // are told the data changed.
        if ("Reset".equals(method)) {
            ALog.d("ActivityLevels=CALL, Call='Reset', Status=CALLING");
            resetData();
            Context context = getContext();
            if (context != null) {
                context.getContentResolver()
                        .notifyChange(ActivityLevelsContract.CONTENT_URI, null);
            }
        } else {
            ALog.w("ActivityLevels=CALL, Call='%s', Status=IGNORE, Reason=UNKNOW_CALL", method);
        }
        return null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        MatrixCursor cursor = null;

        Context context = getContext();
        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            // With no context nothing is matched and null is returned; otherwise an unmatched URI
            // falls through to the exception below.
            switch (sUriMatcher.match(uri)) {
                case LEVELS: {
                    long time = ActivityLevelsContract.findCurrent12MinBucket();
                    cursor = new MatrixCursor(ActivityLevelsContract.ALL_COLUMNS, 60);
                    fillLast12HoursCount(cursor, time);
                    cursor.setNotificationUri(contentResolver, uri);
                    break;
                }

                case COUNT: {
                    cursor = new MatrixCursor(ActivityLevelsContract.ALL_COLUMNS, 1);
                    List<String> segments = uri.getPathSegments();
                    // Segment 0 is the fixed path and segment 1 the number the matcher accepted;
                    // the lookup is an exact key match, so "activity-levels/720000" yields one row
                    // (720000, count), and an unaligned time yields count 0.
                    long timestamp = Long.parseLong(segments.get(1));
                    int count = countAt(timestamp);
                    cursor.addRow(new Object[]{timestamp, count});
                    cursor.setNotificationUri(contentResolver, uri);
                    break;
                }
            }

            if (cursor == null) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LEVELS:
                return "vnd.android.cursor.dir/vnd.olio.notification.activity";

            case COUNT:
                return "vnd.android.cursor.item/vnd.olio.notification.activity";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {

        int count = 0;

        Context context = getContext();
        if (context == null) {
            return count;
        }

        switch (sUriMatcher.match(uri)) {
            case LEVELS: {
                for (ContentValues contentValues : values) {
                    // getAsLong and getAsInteger return null for a missing key; unboxing the time
                    // here, or the id inside onNotificationArrived, then throws
                    // NullPointerException.
                    long timestamp = contentValues.getAsLong("time-stamp");
                    Integer notificationId = contentValues.getAsInteger("notification-id");
                    // Only ids actually added trigger a change notice, sent on the item URI for
                    // that timestamp.
                    if (onNotificationArrived(timestamp, notificationId)) {
                        context.getContentResolver()
                                .notifyChange(Uri.withAppendedPath(ActivityLevelsContract.CONTENT_URI,
                                        String.valueOf(timestamp)), null);
                    }
                }
                // Saved once after the loop even if nothing was added, and the returned count
                // includes dropped or duplicate values.
                saveState(context);
                count = values.length;
                break;
            }

            default:
                // Not supported or not needed!
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {

        Uri outUri = null;

        Context context = getContext();
        if (context == null) {
            return null;
        }

        switch (sUriMatcher.match(uri)) {
            case LEVELS: {
                long timestamp = contentValues.getAsLong("time-stamp");
                Integer notificationId = contentValues.getAsInteger("notification-id");
                // A stale or repeated id causes neither notice nor save.
                if (onNotificationArrived(timestamp, notificationId)) {
                    context.getContentResolver()
                            .notifyChange(uri, null);
                    saveState(context);
                }
                // The item URI is returned whether or not the id was kept.
                outUri = Uri.withAppendedPath(ActivityLevelsContract.CONTENT_URI, String.valueOf(timestamp));
                break;
            }

            default:
                // Not supported or not needed!
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return outUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String s, String[] strings) {
        // Skip delete!
        throw new UnsupportedOperationException("Delete is not allowed");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String s, String[] strings) {
        // Skip update
        throw new UnsupportedOperationException("Update is not allowed");
    }

    /*
        Private methods
     */

    private int countAt(long bucketTime) {

        // Reads the bucket size under the lock; a bucket with no entry counts 0.
        int count = 0;
        sLock.lock();
        try {
            SparseBooleanArray notifications = mNotifications.get(bucketTime);
            if (notifications != null) {
                count = notifications.size();
            }
        } finally {
            sLock.unlock();
        }
        return count;
    }

    /**
     * Creates and stores an empty set on a miss, so callers must hold sLock because the map
     * changes.
     */
    private SparseBooleanArray getListAt(long timestamp) {
        SparseBooleanArray array = mNotifications.get(timestamp);

        if (array == null) {
            array = new SparseBooleanArray();
            mNotifications.put(timestamp, array);
        }

        return array;
    }

    /**
     * Returns true only when a new id is recorded; the caller uses that to decide on notices and
     * saves.
     */
    private boolean onNotificationArrived(long timestamp, Integer notificationId) {
        ALog.d("Levels=NEW_NOTIFICATION, Timestamp=%d, Id=%d", timestamp, notificationId);

        boolean added = false;
        sLock.lock();
        try {

            // keep ordered list of timestamps, if a past timestamp arrive
            // we skip it

            if (mLastReceivedTimestamp > timestamp) {
                return false;
            }

            // Many timestamps map to one bucket key, so ids are deduplicated per bucket, not per
            // exact time.
            long bucketTime = ActivityLevelsContract.findCurrent12MinBucket(timestamp);
            SparseBooleanArray notifications = getListAt(bucketTime);
            // A repeated id in the same bucket leaves the map untouched and returns false.
            if (!notifications.get(notificationId, false)) {

                notifications.put(notificationId, true);
                added = true;

                // keep only last 12 hour
                long to = bucketTime - TimeUnit.HOURS.toMillis(12);
                // Keys are ascending, so old buckets are removed from the front; e.g. bucketTime
                // 43,200,000 gives to = 0, and every negative key goes. Pruning runs only when an
                // id was added.
                while (mNotifications.size() > 0 && mNotifications.keyAt(0) < to) {
                    mNotifications.removeAt(0);
                }
            }
        } finally {
            sLock.unlock();
        }

        return added;
    }

    private void resetData() {
        // Runs under the lock so no insert or save interleaves with the clear.
        ALog.d("Levels=RESET, Timestamp=%d", System.currentTimeMillis());
        sLock.lock();
        try {

            mNotifications.clear();
            // Setting the floor to now rejects any later insert carrying an earlier timestamp.
            mLastReceivedTimestamp = System.currentTimeMillis();
            Context context = getContext();
            if (context != null) {
                String baseDir;
                try {
                    baseDir = context.getFilesDir().getCanonicalPath();
                } catch (IOException e) {
                    ALog.e("Levels=RESET, Result=FAILED, Reason=IO_ERROR", e);
                    // The finally block still releases the lock; memory is already cleared but the
                    // file is left in place.
                    return;
                }
                // The file is deleted on the executor, so the caller does not wait on disk I/O.
                sExecutor.execute(new DeleteFileTask(baseDir));
            }
        } finally {
            sLock.unlock();
        }
    }

    /**
     * Builds 60 rows of 12 minutes each, covering 12 hours back from lastTimestamp, which the
     * caller takes as the current bucket.
     */
    private void fillLast12HoursCount(MatrixCursor cursor, long lastTimestamp) {

        long delta12Min = TimeUnit.MINUTES.toMillis(12);

        // traverse 12 hour
        LevelEntry[] derivedLevels = new LevelEntry[60];
        for (int halfHour = 0; halfHour < 60; halfHour++) {
            // The index counts 12-minute steps: with lastTimestamp T, row 1 is T - 720,000 and row
            // 59 is T - 42,480,000 ms, so only bucket-aligned T finds stored keys.
            long timestamp = lastTimestamp - halfHour * delta12Min;
            // Each lookup takes the lock on its own, so rows can reflect inserts made between
            // lookups.
            int level = countAt(timestamp);
            derivedLevels[halfHour] = new LevelEntry(timestamp, level);
        }

        // Rows go out newest bucket first.
        for (LevelEntry levelEntry : derivedLevels) {
            cursor.addRow(new Object[]{levelEntry.timestamp, levelEntry.level});
        }
    }

    private static class DeleteFileTask implements Runnable {

        private String mBaseDir;

        public DeleteFileTask(String baseDir) {
            mBaseDir = baseDir;
        }

        @Override
        public void run() {
            // A missing file is logged and treated as already reset.
            File fileToDelete = new File(mBaseDir, BACKING_FILE);
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    ALog.d("Levels=RESET, Result=DONE");
                } else {
                    ALog.e("Levels=RESET, Result=NOT_DONE");
                }
            } else {
                ALog.d("Levels=RESET, Result=IGNORE, Reason=NO_FILE");
            }
        }
    }

    /**
     * Writes the whole map to disk, repeating the write while saveState keeps raising the
     * requested stamp.
     */
    private static class WriteOutTask implements Runnable {

        /**
         * The provider's own map instance, read only while sLock is held.
         */
        private final LongSparseArray<SparseBooleanArray> mNotifications;
        private final String mBaseDir;

        /**
         * Latest requested save stamp, set by saveState from another thread; attending holds the
         * stamp covered by the write under way.
         */
        long timestamp;
        private long attending;

        public WriteOutTask(LongSparseArray<SparseBooleanArray> notifications,
                            String baseDir,
                            long timestamp) {

            mNotifications = notifications;
            mBaseDir = baseDir;
            this.timestamp = timestamp;
            this.attending = timestamp;
        }

        @Override
        public void run() {

            ALog.d("Levels=SAVE, STEP=START");

            do {

                ALog.d("Levels=SAVE, Timestamp=%d", timestamp);
                sLock.lock();
                // Recording the stamp before writing means a request arriving during the write
                // makes timestamp larger and forces one more pass.
                attending = timestamp;
                try {
                    writeOutData();
                } finally {
                    sLock.unlock();
                }

            } while (attending < timestamp);

            // Clearing the reference lets the next saveState start a fresh task.
            sWriteOutTask = null;
        }

        /**
         * File layout: int VERSION, then one (long bucket time, int id) pair per stored id in
         * ascending bucket order, e.g. two buckets with 3 and 1 ids give 4 + 4 × 12 = 52 bytes;
         * the file is overwritten each time.
         */
        private void writeOutData() {
            File file = new File(mBaseDir, BACKING_FILE);

            DataOutputStream out = null;
            try {

                out = new DataOutputStream(new FileOutputStream(file));

                out.writeInt(VERSION);

                final int size = mNotifications.size();
                for (int i = 0; i < size; i++) {
                    long timestamp = mNotifications.keyAt(i);
                    SparseBooleanArray notifications = mNotifications.valueAt(i);
                    final int notificationSize = notifications.size();
                    for (int j = 0; j < notificationSize; j++) {
                        int notification = notifications.keyAt(j);
                        out.writeLong(timestamp);
                        out.writeInt(notification);
                    }
                }

            } catch (FileNotFoundException e) {
                ALog.e("Levels=SAVE, File='%s', Status=ERROR, Reason=FILE_NOT_FOUND", e, file);
            } catch (IOException e) {
                ALog.e("Levels=SAVE, File='%s', Status=ERROR, Reason=IO_ERROR", e, file);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        ALog.e("Levels=SAVE, File='%s', Status=ERROR, Reason=FILE_CLOSING_ERROR", e, file);
                    }
                }
                // This also clears the reference after each single write, before the run loop
                // checks for another pass.
                sWriteOutTask = null;
            }
        }
    }

    /*
        Private methods
     */

    private void loadPreviousState(@NonNull Context context) {

        // Runs from onCreate; the whole file is read into memory and parsed with a ByteBuffer.
        ALog.d("Levels=LOAD");

        File file = new File(context.getFilesDir(), BACKING_FILE);
        if (file.exists()) {
            FileInputStream inputStream;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                ALog.e("File not found: %s", e);
                return;
            }

            DataInputStream in = new DataInputStream(inputStream);

            // The buffer is sized to the file length, so readFully either fills it or the load
            // returns with nothing loaded.
            byte[] buffer = new byte[(int) file.length()];

            try {
                in.readFully(buffer);
            } catch (IOException e) {
                return;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    ALog.e("Error closing corrupted file! %s", e);
                }
            }

            SparseBooleanArray notifications = null;
            long timestamp = 0;
            // Records older than 12 hours before the current bucket are skipped.
            long to = ActivityLevelsContract.findCurrent12MinBucket(System.currentTimeMillis())
                    - TimeUnit.HOURS.toMillis(12);

            ByteBuffer bb = ByteBuffer.wrap(buffer);

            // An empty file is deleted rather than parsed.
            if (bb.hasRemaining()) {
                int version = bb.getInt();
                if (version != VERSION) {

                    ALog.e("Wrong ActivityLevel file version: %d, expecting: %d!", version, VERSION);

                    if (!file.delete()) {
                        ALog.e("Cannot remove old ActivityLevel file!");
                    }

                } else {
                    sLock.lock();
                    try {
                        // read until get a good data
                        while (bb.hasRemaining()) {
                            // This first loop skips stale records until the first one inside the
                            // window, which also sets the floor.
                            long ts = bb.getLong();
                            int notificationId = bb.getInt();

                            // skip old data
                            if (ts < to) {
                                continue;
                            }
                            timestamp = ts;
                            notifications = getListAt(timestamp);
                            notifications.put(notificationId, true);

                            // we pass this validation continue and exit
                            mLastReceivedTimestamp = timestamp;
                            break;
                        }

                        // Records are ascending, so everything after the first kept one is inside
                        // the window and is read without the cutoff check.
                        while (bb.hasRemaining()) {
                            long ts = bb.getLong();
                            int notificationId = bb.getInt();

                            // Consecutive records with the same bucket reuse one set instead of
                            // looking it up again.
                            if (ts != timestamp || notifications == null) {
                                timestamp = ts;
                                notifications = getListAt(timestamp);
                            }

                            notifications.put(notificationId, true);
                        }

                        // The newest bucket read becomes the floor; a truncated record throws
                        // before this, leaving the floor from the first loop and keeping the
                        // records already read.
                        mLastReceivedTimestamp = timestamp;
                    } catch (BufferUnderflowException e) {
                        // we catch this because if the last stream has been truncated
                        ALog.e("Level file might be corrupted", e);
                    } finally {
                        sLock.unlock();
                    }

                    // Observers are told the collection changed once the file is loaded.
                    context.getContentResolver()
                            .notifyChange(ActivityLevelsContract.CONTENT_URI, null);
                }
            } else {
                if (!file.delete()) {
                    ALog.e("Cannot remove old ActivityLevel file!");
                }
            }
        }
    }

    private void saveState(@NonNull Context context) {

        // Requests are merged: at most one WriteOutTask is referenced at a time, and later calls
        // only raise its stamp.
        ALog.d("Levels=SAVE");

        // elapsedRealtime is monotonic, so a later request always compares greater in the task's
        // loop.
        long receivedTimestamp = SystemClock.elapsedRealtime();

        if (sWriteOutTask == null) {
            String baseDir;
            try {
                baseDir = context.getFilesDir().getCanonicalPath();
            } catch (IOException e) {
                ALog.e("Cannot create level file, directory not found", e);
                return;
            }

            // The task gets the live map, not a copy, so each pass writes whatever the map holds
            // under the lock at that moment.
            sWriteOutTask = new WriteOutTask(mNotifications, baseDir, receivedTimestamp);

            sExecutor.execute(sWriteOutTask);
        } else {
            // we are in the middle of a save,
            // we don't bother to start another save
            // but we change the timestamp on the fly to
            // start another write if needed

            sWriteOutTask.timestamp = receivedTimestamp;
        }
    }
}
