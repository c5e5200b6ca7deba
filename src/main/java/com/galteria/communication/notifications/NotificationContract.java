/*
 * Defines the content provider contract for a notifications table: its authority, URIs, MIME types
 * and column names, plus static helpers that read and write rows through a ContentResolver. Writes
 * turn a DatabaseInsertable into ContentValues with getNotificationContentValues, which stores
 * summary columns and a serialized data blob. Those values go in one at a time, as a bulk array,
 * or through a queue that is flushed by a timer and guarded by a shared lock. Reads either rebuild
 * full ContentValues from rows queried with ALL_COLUMNS or decode the blob back into
 * MessagePayload objects. Updates change the read flag or hide rows by setting their display type
 * to NONE.
 */
package com.galteria.communication.notifications;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *Database contract for storing notifications, along with meta data.
 */
public final class NotificationContract {
    private static final boolean DEBUG = false;


    // This class cannot be instantiated.
    private NotificationContract() {
    }

    /**
     * The same authority string builds every content URI below and is passed to applyBatch, so it
     * must match the authority the provider registers.
     */
    public static final String AUTHORITY = "com.galteria" + ".provider.Notifications";

    /**
     * Contract class for Notification database
     */
    public static final class Notifications implements BaseColumns {
        private Notifications() {
        }

        private static final String SCHEME = "content://";
        private static final String PATH_NOTIFICATION = "/notifications";
        /**
         * The trailing slash lets a notification id be appended directly to CONTENT_ID_URI_BASE.
         */
        private static final String PATH_NOTIFICATION_ID = "/notifications/";

        /**
         * Table name in notification database.
         */
        public static final String TABLE_NAME = "notifications";
        /**
         * Unique notification id.
         */
        public static final String COLUMN_NAME_NOTIFICATION_ID = "notificationID";

        /**
         * Value specifying if notification was read.
         */
        public static final String COLUMN_NAME_READ = "read";

        /**
         * Date when notification was created.
         */
        public static final String COLUMN_NAME_DATE_CREATED = "created";

        /**
         * Notification type.
         */
        public static final String COLUMN_NAME_TYPE = "type";

        /**
         * Notification functionallity.
         */
        public static final String COLUMN_NAME_FUNCTIONALITY = "functionality";

        /**
         * The stream, a value of StreamType, in which the notification belongs.
         */
        public static final String COLUMN_NAME_STREAM = "stream";

        /**
         * Notification vibration type.
         */
        public static final String COLUMN_NAME_VIBRATION_TYPE = "vibrationType";

        /**
         * The type of display used for item in the notifications list.
         */
        public static final String COLUMN_NAME_DISPLAY_TYPE = "displayType";

        /**
         * The package on the phone which originated the notification.
         */
        public static final String COLUMN_NAME_PACKAGE = "package";

        /**
         * The priority of the notification used to sort the items in the notifications list.
         */
        public static final String COLUMN_NAME_PRIORITY = "priority";

        /**
         * Text displayed on top of the notification item in the notifications listings.
         */
        public static final String COLUMN_NAME_OVERVIEW_TOP_TEXT = "overviewTopText";

        /**
         * Text displayed on bottom of the notification item in the notifications listings.
         */
        public static final String COLUMN_NAME_OVERVIEW_BOTTOM_TEXT = "overviewBottomTest";

        /**
         * Binary data
         */
        public static final String COLUMN_NAME_DATA = "data";

        /**
         * Index position of specific notification id in the uri path.
         */
        public static final int NOTIFICATION_ID_PATH_POSITION = 1;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_DATE_CREATED + " DESC";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_NOTIFICATION);
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of notifications.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.olio.notification";
        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single notification.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.olio.notification";

        /**
         * Content URI base for getting specific notification using its id.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY +
                PATH_NOTIFICATION_ID);
        /**
         * Content URI pattern for a single notification.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY +
                PATH_NOTIFICATION_ID + "/#");
        /**
         * Array containing all columns names.
         */
        public static final String[] ALL_COLUMNS = {
                COLUMN_NAME_NOTIFICATION_ID,
                COLUMN_NAME_READ,
                COLUMN_NAME_DATE_CREATED,
                COLUMN_NAME_TYPE,
                COLUMN_NAME_FUNCTIONALITY,
                COLUMN_NAME_STREAM,
                COLUMN_NAME_VIBRATION_TYPE,
                COLUMN_NAME_DISPLAY_TYPE,
                COLUMN_NAME_PACKAGE,
                COLUMN_NAME_PRIORITY,
                COLUMN_NAME_OVERVIEW_TOP_TEXT,
                COLUMN_NAME_OVERVIEW_BOTTOM_TEXT,
                COLUMN_NAME_DATA
        };

        /**
         * A single worker thread runs every batchSetInvisible job, so those batches execute one
         * after another in the order they were submitted.
         */
        private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
        /**
         * This delay is handed to the bulk timer each time a notification is queued.
         */
        private static int SUBMIT_TIMEOUT = 700;

        /**
         * Medium-term bulk accumulation stores
         */
        private static final Object mTimerLock = new Object();
        /**
         * Filled by queuedBulkInsert and emptied by the insert task; both touch it only while
         * holding mTimerLock.
         */
        private static final ArrayList<DatabaseInsertable> mQueuedInserts = new ArrayList<>(1);
        private static final RecoveryTimer mBulkTimer = new RecoveryTimer("Notification.bulkInsert");
        /**
         * Non-null while a batch is pending. When it is null, the next queued item creates a new
         * task and initialises the timer again.
         */
        private static Runnable mInsertRunnable;

        /**
         * Queues a notification; the queue is inserted in bulk once no new one arrives
         * within the submit timeout.
         */
        public static void queuedBulkInsert(Context context, DatabaseInsertable notification) {
            // The lock keeps adding items and restarting the timer atomic with respect to the
            // insert task, which clears the same list under the same lock.
            synchronized (mTimerLock) {
                mQueuedInserts.add(notification);
                if (mInsertRunnable == null) {
                    ContentResolver contentResolver = context.getContentResolver();
                    mInsertRunnable = Notifications.createInsertTask(contentResolver);
                    mBulkTimer.init(context, new Handler(Looper.getMainLooper()));
                }
                // Restarted on every call with the same runnable, so a steady stream of items
                // keeps postponing the flush.
                mBulkTimer.startOrRestart(SUBMIT_TIMEOUT, mInsertRunnable);
            }
        }

        private static Runnable createInsertTask(final ContentResolver contentResolver) {
            return new Runnable() {
                @Override
                public void run() {
                    // Holding the lock through bulkInsert makes concurrent queuedBulkInsert calls
                    // wait until the current batch is written and cleared. This keeps any item
                    // from being lost between the insert and the clear.
                    synchronized (mTimerLock) {
                        ALog.d("Inserting %d notifications", mQueuedInserts.size());
                        Notifications.bulkInsert(contentResolver, mQueuedInserts);
                        // Clearing only after the insert means a failing bulkInsert leaves the
                        // items queued and skips the reset below.
                        mQueuedInserts.clear();
                        mBulkTimer.dispose();
                        // Resetting to null makes the next queued notification build a fresh task
                        // and re-initialise the disposed timer.
                        mInsertRunnable = null;
                    }
                }
            };
        }

        public static void bulkInsert(ContentResolver cr, List<DatabaseInsertable> notifications) {
            // Values are built in list order, one entry per notification. An empty list still
            // calls bulkInsert, with an empty array.
            ContentValues built[] = new ContentValues[notifications.size()];
            for (int i = 0; i < notifications.size(); ++i) {
                built[i] = Notifications.getNotificationContentValues(notifications.get(i));
            }
            cr.bulkInsert(CONTENT_URI, built);
        }

        public static void insert(ContentResolver cr, DatabaseInsertable notification) {
            // Unlike the other write helpers, this one does not catch exceptions, so provider
            // errors reach the caller.
            cr.insert(CONTENT_URI, getNotificationContentValues(notification));
            ALog.d("Inserted new notification: %s", notification.getNotificationId());
        }

        /**
         * Get all values from cursor.
         *
         * @param notificationRow database row to be converted to ContentValues
         * @return ContentValues filled with data from a single database row
         */
        public static ContentValues contentValuesFromCursor(Cursor notificationRow) {
            ContentValues values = new ContentValues();
            // Columns are read by position, so the cursor must have been queried with ALL_COLUMNS
            // in exactly that order. Reordering ALL_COLUMNS would put values under the wrong keys
            // or fail on the type conversions.
            values.put(COLUMN_NAME_NOTIFICATION_ID, notificationRow.getString(0));
            values.put(COLUMN_NAME_READ, notificationRow.getInt(1));
            values.put(COLUMN_NAME_DATE_CREATED, notificationRow.getLong(2));
            values.put(COLUMN_NAME_TYPE, notificationRow.getString(3));
            values.put(COLUMN_NAME_FUNCTIONALITY, notificationRow.getString(4));
            values.put(COLUMN_NAME_STREAM, notificationRow.getString(5));
            values.put(COLUMN_NAME_VIBRATION_TYPE, notificationRow.getString(6));
            values.put(COLUMN_NAME_DISPLAY_TYPE, notificationRow.getString(7));
            values.put(COLUMN_NAME_PACKAGE, notificationRow.getString(8));
            values.put(COLUMN_NAME_PRIORITY, notificationRow.getInt(9));
            values.put(COLUMN_NAME_OVERVIEW_TOP_TEXT, notificationRow.getString(10));
            values.put(COLUMN_NAME_OVERVIEW_BOTTOM_TEXT, notificationRow.getString(11));
            values.put(COLUMN_NAME_DATA, notificationRow.getBlob(12));
            return values;
        }

        public static List<ContentValues> contentValuesForURI(ContentResolver contentResolver, Uri uri) {
            // The result is empty when the query returns null. If reading throws partway, the rows
            // collected so far are still returned.
            List<ContentValues> values = new LinkedList<>();
            Cursor notificationCursor = null;
            try {
                notificationCursor = contentResolver.query(uri, ALL_COLUMNS, null, null, null);
                if (notificationCursor != null) {
                    while (notificationCursor.moveToNext()) {
                        values.add(contentValuesFromCursor(notificationCursor));
                    }
                }
            } catch (Exception e) {
                ALog.e("Could not extract notifications from the database. Uri %s", uri.toString());
            } finally {
                if (notificationCursor != null) {
                    notificationCursor.close();
                }
            }
            return values;
        }

        public static Map<String, ContentValues> databaseDump(ContentResolver contentResolver,
                String order) {
            Map<String, ContentValues> values = new HashMap<>();
            Cursor valuesCursor = null;
            try {
                // A null cursor here throws on moveToNext. The catch below logs it and an empty
                // map is returned.
                valuesCursor = contentResolver.query(CONTENT_URI, ALL_COLUMNS, null, null, order);
                while (valuesCursor.moveToNext()) {
                    ContentValues cv = contentValuesFromCursor(valuesCursor);
                    // Rows are keyed by notification id, so for a duplicate id the row read later
                    // replaces the earlier one. The order argument therefore decides which row
                    // survives, even though the HashMap keeps no order.
                    values.put(cv.getAsString(COLUMN_NAME_NOTIFICATION_ID), cv);
                }
            } catch (Exception e) {
                ALog.e("Exception in getting the database dump.", e);
            } finally {
                if (valuesCursor != null) {
                    valuesCursor.close();
                }
            }
            return values;
        }

        public static int count(ContentResolver contentResolver, Uri uri, String selection,
                String[] selectionArgs) {
            // Only the blob column is projected because just the row count is used.
            String[] columnProjectionBlob = {COLUMN_NAME_DATA};
            Cursor notificationCursor = null;

            try {
                //database query for BLOB notification object
                notificationCursor = contentResolver.query(uri, columnProjectionBlob,
                        selection, selectionArgs, null);
                if (notificationCursor != null) {
                    // Returns the number of matching rows. Both a null cursor and an exception
                    // fall through to 0, so 0 does not by itself mean the query succeeded.
                    return notificationCursor.getCount();
                } else {
                    ALog.e("Could not extract notification from the database. Uri %s", uri.toString
                            ());
                }
            } catch (Exception e) {
                ALog.e("Exception in querying notification database.", e);
            } finally {
                if (notificationCursor != null) {
                    notificationCursor.close();
                }
            }
            return 0;
        }

        /**
         * Checks against the notificationID
         *
         * @param selectionArgs   pass a stringified ID
         * @return true if any messages exist in the database with that id
         */
        public static boolean getContainsMessageId(ContentResolver contentResolver, Uri uri,
                String selectionArgs) {
            String[] columnProjectionBlob = {COLUMN_NAME_NOTIFICATION_ID};
            // The selection is always equality on the notification id, matched against whatever
            // rows the given uri addresses.
            Cursor result = contentResolver.query(uri, columnProjectionBlob,
                    Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?",
                    new String[]{selectionArgs},
                    null);
            // There is no null check or catch here, so a null cursor or a query failure reaches
            // the caller as an exception.
            boolean count = result.getCount() > 0;
            result.close();
            return count;
        }

        public static List<MessagePayload> payloadsForQuery(ContentResolver
                contentResolver, Uri uri, String selection, String[] selectionArgs) {
            String[] columnProjectionBlob = {COLUMN_NAME_DATA};
            Cursor notificationCursor = null;
            List<MessagePayload> notifications = new LinkedList<>();
            try {
                //database query for BLOB notification object
                notificationCursor = contentResolver.query(uri, columnProjectionBlob,
                        selection, selectionArgs, null);
                if (notificationCursor != null) {
                    int blobIndex = notificationCursor.getColumnIndex
                            (COLUMN_NAME_DATA);
                    // More than one row only triggers a warning; every row is still decoded and
                    // added.
                    if (notificationCursor.getCount() > 1) {
                        ALog.w("Notification cursor received more than one notification");
                    }
                    while (notificationCursor.moveToNext()) {
                        // If decoding throws, the loop stops, the exception is logged below, and
                        // the payloads decoded before it are returned.
                        MessagePayload notification = MessagePayload.decode(notificationCursor
                                .getBlob(blobIndex));
                        notifications.add(notification);
                    }
                } else {
                    ALog.e("Could not extract notification from the database. Uri %s",
                            uri.toString());
                }
            } catch (Exception e) {
                ALog.e("Exception in querying notification database.", e);
            } finally {
                if (notificationCursor != null) {
                    notificationCursor.close();
                }
            }

            return notifications;
        }

        /**
         * Return original message payload object, if possible,out of database with the URI.
         *
         * @param contentResolver Content resolver for querying the database
         * @param uri             Query URI
         * @return reconstructed message payload
         */

        public static List<MessagePayload> originalNotificationForURI(ContentResolver
                contentResolver, Uri uri) {
            String[] columnProjectionBlob = {COLUMN_NAME_DATA};
            Cursor notificationCursor = null;
            List<MessagePayload> notifications = new LinkedList<>();
            try {
                //database query for BLOB notification object
                notificationCursor = contentResolver.query(uri, columnProjectionBlob,
                        null, null, null);
                if (notificationCursor != null) {
                    int blobIndex = notificationCursor.getColumnIndex
                            (NotificationContract.Notifications.COLUMN_NAME_DATA);
                    if (notificationCursor.getCount() > 1) {
                        ALog.w("Notification cursor received more than one notification");
                    }
                    while (notificationCursor.moveToNext()) {
                        MessagePayload notification = MessagePayload.decode(notificationCursor
                                .getBlob(blobIndex));
                        notifications.add(notification);
                    }
                } else {
                    ALog.e("Could not extract notification from the database. Uri %s",
                            uri.toString());
                }
            } catch (Exception e) {
                ALog.e("Exception in querying notification database.", e);
            } finally {
                if (notificationCursor != null) {
                    notificationCursor.close();
                }
            }

            return notifications;
        }

        /**
         * Get ContentValues to put into database from DatabaseInsertable, that is Notification.
         */
        public static ContentValues getNotificationContentValues(DatabaseInsertable notification) {
            ContentValues notificationValues = new ContentValues();
            notificationValues.put(COLUMN_NAME_NOTIFICATION_ID, notification.getNotificationId());
            // New rows always start unread; markRead is the only helper here that changes this
            // column.
            notificationValues.put(COLUMN_NAME_READ, 0); //0 for false
            Date dateCreated = notification.getDateCreated();
            long timeCreated;
            // A missing creation date is replaced with the current time, so DEFAULT_SORT_ORDER
            // puts such an item among the newest.
            if (dateCreated == null) {
                Calendar now = Calendar.getInstance();
                timeCreated = now.getTimeInMillis();
            } else {
                timeCreated = dateCreated.getTime();
            }
            notificationValues.put(COLUMN_NAME_DATE_CREATED, timeCreated);
            // The stored type is the runtime class's simple name, not a field of the notification.
            notificationValues.put(COLUMN_NAME_TYPE, notification.getClass().getSimpleName());

            NotificationFilters.Category notificationCategory = notification
                    .getNotificationCategory();
            // A null category is stored as OTHER. The stream choice below still reads the original
            // category, so a null category falls into EARLIER.
            if (notificationCategory == null) {
                notificationCategory = NotificationFilters.Category.OTHER;
            }
            notificationValues.put(COLUMN_NAME_FUNCTIONALITY, notificationCategory.toString());

            if (notification.getVibrationType() != null) {
                notificationValues.put(COLUMN_NAME_VIBRATION_TYPE, notification
                        .getVibrationType().toString());
            } else {
                // A missing vibration type defaults to ONCE. Display type and package below are
                // simply left out when null.
                notificationValues.put(COLUMN_NAME_VIBRATION_TYPE, StreamItem.VibrationType.ONCE
                        .toString());
            }

            if (notification.getDisplayType() != null) {
                notificationValues.put(COLUMN_NAME_DISPLAY_TYPE, notification
                        .getDisplayType().toString());
            }

            if (notification.getPackage() != null) {
                notificationValues.put(COLUMN_NAME_PACKAGE, notification.getPackage());
            }

            notificationValues.put(COLUMN_NAME_PRIORITY, notification.getPriority());


            // Overview texts, stream and derived priority are written only for StreamItem
            // instances. Other insertables leave those columns unset.
            if (notification instanceof StreamItem) {
                StreamItem notificationStreamItem = (StreamItem) notification;

                notificationValues.put(COLUMN_NAME_OVERVIEW_TOP_TEXT,
                        notificationStreamItem.getOverviewTopText());
                notificationValues.put(COLUMN_NAME_OVERVIEW_BOTTOM_TEXT,
                        notificationStreamItem.getOverviewBottomText());
                if (notificationStreamItem.getStreamType() == null) {
                    // With no explicit stream type, a LATER category selects the LATER stream and
                    // every other category, including null, selects EARLIER.
                    if (NotificationFilters.Category.LATER.equals(
                            notification.getNotificationCategory())) {
                        notificationValues.put(COLUMN_NAME_STREAM, StreamItem.StreamType.LATER
                                .toString());
                    } else {
                        notificationValues.put(COLUMN_NAME_STREAM, StreamItem.StreamType.EARLIER
                                .toString());
                    }
                } else {
                    notificationValues.put(COLUMN_NAME_STREAM, notificationStreamItem
                            .getStreamType().toString());
                }

                // Items without a priority (-1) get one derived from their category
                // so they can be sorted in the general stream.
                if (notificationStreamItem.getPriority() == -1 && notificationStreamItem
                        .getNotificationCategory() != null) {
                    // This changes the priority on the caller's object itself, not just in the
                    // row. Because the blob is encoded afterwards, the serialized data also
                    // carries the new priority; for example, a category with ordinal 2 gets
                    // priority 2 in both places.
                    notificationStreamItem.setPriority(notificationStreamItem
                            .getNotificationCategory().ordinal());
                    notificationValues.put(COLUMN_NAME_PRIORITY, notificationStreamItem
                            .getPriority());
                }
            }

            // Encoding comes last so the blob reflects any change made above.
            notificationValues.put(COLUMN_NAME_DATA, notification.encodeWithSerialization());
            return notificationValues;
        }

        public static void markRead(ContentResolver cr, String notificationId, boolean read) {
            try {
                ContentValues readValue = new ContentValues();
                // The read flag is stored as 1 or 0, matching the 0 written on insert. Every row
                // with this id is updated.
                readValue.put(COLUMN_NAME_READ, read ? 1 : 0);
                cr.update(CONTENT_URI, readValue, COLUMN_NAME_NOTIFICATION_ID + " = ?",
                        new String[]{notificationId});
                ALog.d("Notification: %s marked as read.", notificationId);
            } catch (Exception e) {
                ALog.e("Notification: %s could not be marked read.", notificationId);
            }
        }

        /**
         * Hiding keeps the row and only changes its display type to NONE; delete removes it.
         */
        public static void setInvisible(ContentResolver cr, String notificationId) {
            try {
                StreamItem.DisplayType displayType = StreamItem.DisplayType.NONE;
                ContentValues readValue = new ContentValues();
                readValue.put(COLUMN_NAME_DISPLAY_TYPE, displayType.toString());
                cr.update(CONTENT_URI, readValue, COLUMN_NAME_NOTIFICATION_ID + " = ?",
                        new String[]{notificationId});
                ALog.d("Notification: %s set invisible.", notificationId);
            } catch (Exception e) {
                ALog.e("Notification: %s could not be set invisible.", notificationId);
            }
        }

        public static void batchSetInvisible(final ContentResolver cr,
                final String... notificationIds) {
            // The work is queued on sExecutor, so this method returns before any row is changed.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    ALog.d("SetInvisible=START, Count=%s", notificationIds.length);
                    String arg[] = {null};
                    String value = StreamItem.DisplayType.NONE.toString();
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>(notificationIds
                            .length);
                    // Each id becomes its own update operation, and all of them are sent to the
                    // provider in one applyBatch call.
                    for (String id : notificationIds) {
                        arg[0] = id;
                        ContentProviderOperation op = ContentProviderOperation.newUpdate(CONTENT_URI)
                                .withSelection(COLUMN_NAME_NOTIFICATION_ID + " = ?", arg)
                                .withValue(COLUMN_NAME_DISPLAY_TYPE, value)
                                .build();
                        ops.add(op);
                    }
                    try {
                        cr.applyBatch(NotificationContract.AUTHORITY, ops);
                    } catch (RemoteException | OperationApplicationException e) {
                        ALog.e("SetInvisible=ERROR, ErrorClass='%s', Ids=['%s']",
                                e, e.getClass().getName(), TextUtils.join("', '", notificationIds));
                    }
                    ALog.d("SetInvisible=END");
                }
            });
        }

        public static void delete(ContentResolver cr, String notificationId) {
            try {
                // Every row with this id is removed. Failures are logged and swallowed.
                cr.delete(CONTENT_URI, COLUMN_NAME_NOTIFICATION_ID + " = ?",
                        new String[]{notificationId});
            } catch (Exception e) {
                ALog.e("Notification: %s could not be deleted.", notificationId);
            }
        }

        public static String displayTypeForNotification(ContentResolver cr, String
                notificationID ) {
            String[] columnProjectionBlob = {COLUMN_NAME_DISPLAY_TYPE};
            // The query result is not null-checked, so a failed query throws here before the try
            // block is entered.
            Cursor notificationCursor = cr.query(CONTENT_URI, columnProjectionBlob,
                    Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?",
                    new String[]{notificationID}, null);

            String result = null;
            ALog.d("originalNotificationForId: number of returned notifications: %d",
                    notificationCursor.getCount());
            try {
                // Only the first matching row is read. The result stays null when no row matches
                // or the column holds null.
                if (notificationCursor.moveToNext()) {
                    result = notificationCursor.getString(0);
                } else {
                    ALog.w("Could not find notification with id: %s", notificationID);
                }
            } finally {
                notificationCursor.close();
            }
            return result;
        }
        public static MessagePayload originalNotificationForId(ContentResolver cr, String
                notificationID) {
            String[] columnProjectionBlob = {COLUMN_NAME_DATA};
            // The first matching row is decoded, and null is returned when no row matches or
            // decoding fails. The cursor is closed on both branches.
            Cursor notificationCursor = cr.query(CONTENT_URI, columnProjectionBlob,
                    Notifications.COLUMN_NAME_NOTIFICATION_ID + " = ?",
                    new String[]{notificationID}, null);

            MessagePayload result = null;
            if (notificationCursor.moveToNext()) {
                result = originalNotificationFromCursor(notificationCursor);
                notificationCursor.close();
            } else {
                notificationCursor.close();
                ALog.w("Could not find notification with id: %s", notificationID);
            }
            return result;
        }

        /**
         * The caller must already have positioned the cursor on a row that includes the data
         * column.
         */
        public static MessagePayload originalNotificationFromCursor(Cursor notificationCursor) {
            MessagePayload result = null;
            try {
                result =
                        MessagePayload.decode(notificationCursor.getBlob(notificationCursor
                                .getColumnIndex(COLUMN_NAME_DATA)));
            } catch (NullPointerException e) {
                ALog.w("Could not extract blob from cursor.");
            } catch (ClassCastException e) {
                ALog.w("Could not cast blob into message payload.");
            }
            return result;
        }

        public static int clearDatabase(ContentResolver contentResolver) {
            int result = 0;
            try {
                // The selection "1" is true for every row, so the whole table is cleared. The
                // method returns the deleted count, or 0 when the delete throws.
                result = contentResolver.delete(CONTENT_URI, "1", null);
            } catch (Exception e) {
                ALog.e("Error deleting all stream items");
            }
            return result;
        }
    }
}
