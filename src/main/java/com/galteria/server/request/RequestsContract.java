/*
 * Defines how request rows are stored, addressed and read back through a ContentResolver: the
 * authority, URIs, column names and status codes of the requests table, plus helpers that insert,
 * query, update and delete those rows. A Message becomes a row through contentValuesFor and is
 * read back through a fixed column projection, and contentValuesFromCursor depends on the order of
 * that projection. The asynchronous helpers queue their work on one shared single-thread executor,
 * so those jobs run one at a time in the order they reach it. RequestsContractRequest wraps one
 * row's ContentValues with typed getters and setters.
 */
package com.galteria.server.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;

import com.galteria.communication.messages.Message;
import com.galteria.util.ALog;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public final class RequestsContract {

    /**
     * Private so that the contract is only used through its constants and static nested types.
     */
    private RequestsContract() {
    }

    /**
     * Joined with SCHEME and the path constants in Requests to build every URI in this contract.
     */
    public static final String AUTHORITY =
            "com.galteria.server.request.Requests";

    /**
     * Turns a batch of messages into ContentValues and writes them with one bulkInsert call on the
     * executor thread. The resolver is held weakly, so if it has been collected by the time the
     * task runs, the batch is only logged as skipped and is not retried.
     */
    private static class BatchInsertTask implements Runnable {
        private final WeakReference<ContentResolver> crRef;
        private final Message[] messages;

        public BatchInsertTask(ContentResolver cr, Message... messages){
            crRef = new WeakReference<ContentResolver>(cr);
            // The varargs array is kept as passed, so changing its elements before the task runs
            // changes what gets inserted.
            this.messages = messages;
        }

        @Override
        public void run() {
            ALog.d("BatchInsert=START");
            // Read once into a local so that the null check and the later bulkInsert use the same
            // strong reference.
            final ContentResolver contentResolver = crRef.get();

            if (contentResolver != null) {
                ALog.d("BatchInsert=FETCH_CONTENT_RESOLVER, Status=IS_VALID");

                ALog.d("BatchInsert=GATHERING_MESSAGES, Count=%d", messages.length);

                // One ContentValues per message at the same index; an empty batch still issues a
                // bulkInsert with a zero-length array.
                ContentValues[] values = new ContentValues[messages.length];
                for (int i = 0; i < messages.length; i++) {
                    Message message = messages[i];
                    values[i] = Requests.contentValuesFor(message);
                }

                ALog.d("BatchInsert=ISSUE_INSERT, Uri='Requests.CONTENT_URI', Count=%d", messages.length);
                // The number of rows inserted is ignored, and nothing reports it back to the
                // caller.
                contentResolver.bulkInsert(Requests.CONTENT_URI, values);
            } else {
                ALog.d("BatchInsert=FETCH_CONTENT_RESOLVER, Status=IS_NOT_VALID");
            }

            ALog.d("BatchInsert=END");
        }
    }

    /**
     * Constants and static helpers for the requests table; implementing BaseColumns supplies the
     * _ID column, which is the last entry in the projection.
     */
    public static final class Requests implements BaseColumns {

        private Requests() {
        }

        public static final String SCHEME = "content://";

        /**
         * Returned by idForUri when the URI does not match the single-row pattern.
         */
        public static final int INVALID_REQUEST_ID = -1;

        public static final int STATUS_PAUSED = 1;

        /**
         * Every row built by contentValuesFor starts with this status.
         */
        public static final int STATUS_PENDING = 2;

        public static final int STATUS_RUNNING = 3;

        public static final int STATUS_SUCCESSFUL = 4;

        /**
         * FAILED is 0 and INVALID is -1; INVALID is never stored by this class and is only
         * returned by messageStatusForRow when no row could be read.
         */
        public static final int STATUS_FAILED = 0;

        public static final int STATUS_INVALID = -1;

        public static final String PATH_REQUEST = "/requests";

        /**
         * Ends in a slash so that uriForId can append a numeric id to CONTENT_ID_URI_BASE.
         */
        private static final String PATH_REQUEST_ID = "/requests/";

        /**
         * For a path like /requests/42 the segments are "requests" and "42", so position 1 holds
         * the id.
         */
        public static final int REQUEST_ID_PATH_POSITION = 1;

        public static final Uri CONTENT_URI = Uri
                .parse(SCHEME + AUTHORITY + PATH_REQUEST);

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
                + PATH_REQUEST_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
                + AUTHORITY + PATH_REQUEST_ID + "/#");

        /**
         * Android's vnd.android.cursor.dir prefix marks a set of rows, while the item type below
         * marks a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.olio.request";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.olio.request";

        public static final String TABLE_NAME = "requests";

        public static final String COLUMN_NAME_REQUEST_ID = "requestId";

        public static final String COLUMN_NAME_STATUS = "status";

        public static final String COLUMN_NAME_REQUEST_MESSAGE = "requestMessage";

        public static final String COLUMN_NAME_RESPONSE_MESSAGE = "responseMessage";

        public static final String COLUMN_NAME_REQUEST_SOURCE = "requestSource";

        public static final String COLUMN_NAME_RESPONSE_SOURCE = "responseSource";

        public static final String COLUMN_NAME_DATE_CREATED = "dateCreated";

        public static final String COLUMN_NAME_DATE_MODIFIED = "dateModified";

        /**
         * Sorts the newest rows first by creation date.
         */
        public static final String DEFAULT_SORT_ORDER = "dateCreated DESC";

        /**
         * Shared by every asynchronous helper in this class; having one thread keeps inserts,
         * status updates and deletes from running at the same time.
         */
        static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

        public static interface InsertCallback{
            void rowId(Long rowId);
        }

        /**
         * Inserts a message and resolves the promise with the new row's _ID, or rejects it with
         * any exception that insert throws. Resolution happens on the executor thread, so promise
         * callbacks run there unless they switch threads themselves.
         */
        public static Promise<Long, Throwable, Void> insertAsyncWithPromise(final ContentResolver cr,
                                                                           final Message message, Handler handler) {
            final Deferred<Long, Throwable, Void> deferred = new DeferredObject<>();
            // The job reaches the executor only when the handler's thread runs this Runnable, so
            // executor work submitted directly in the meantime may run first.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    sExecutor.execute(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                Long value = Requests.insert(cr, message);
                                deferred.resolve(value);
                            } catch (Exception e) {
                                deferred.reject(e);
                            }
                        }
                    });
                }
            });
            return deferred.promise();
        }

        /**
         * Fire-and-forget insert: the new id is discarded and the caller gets no success or
         * failure signal.
         */
        public static void insertAsync(final ContentResolver cr,
                                       final Message message) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Requests.insert(cr, message);
                }
            });
        }

        /**
         * Queues one BatchInsertTask, which holds the resolver only weakly.
         */
        public static void batchInsertAsync(ContentResolver cr,
                                                   Message... messages){
            sExecutor.execute(new BatchInsertTask(cr, messages));
        }

        /**
         * Sets the status column of every row that the URI selects (no extra selection is passed)
         * and resolves with the number of rows changed, or rejects with the exception.
         * uri.toString() in the log runs on the calling thread, so a null uri throws there before
         * anything is queued.
         */
        public static Promise<Integer, Throwable, Void> setStatusForRequest(final ContentResolver contentResolver, final Uri uri, final int status){
            final Deferred<Integer, Throwable, Void> deferred = new DeferredObject<>();
            ALog.d("MessageRequestManager: About to update values for uri: %s", uri.toString());
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ContentValues values = new ContentValues(1);
                        values.put(Requests.COLUMN_NAME_STATUS, status);
                        final int numberUpdated = contentResolver.update(uri, values, null, null);
                        ALog.d("MessageRequestManager: Updated this many rows for uri: %s %d", uri.toString(), numberUpdated);
                        deferred.resolve(numberUpdated);
                    } catch (Exception e) {
                        deferred.reject(e);
                    }
                }
            });

            return deferred.promise();
        }

        /**
         * The order is positional: contentValuesFromCursor reads index 0 as requestId through
         * index 8 as _ID, so adding or reordering columns here means changing that method too. A
         * new array is built on each call.
         */
        public static final String[] getColumnProjection() {
            return new String[] { COLUMN_NAME_REQUEST_ID, COLUMN_NAME_STATUS,
                    COLUMN_NAME_REQUEST_MESSAGE, COLUMN_NAME_RESPONSE_MESSAGE,
                    COLUMN_NAME_REQUEST_SOURCE, COLUMN_NAME_RESPONSE_SOURCE,
                    COLUMN_NAME_DATE_CREATED, COLUMN_NAME_DATE_MODIFIED, _ID };
        }

        /**
         * Parses the last path segment as the id only when the provider's matcher returns code 2;
         * any other URI yields INVALID_REQUEST_ID. Example: uriForId(42) ends in segment "42", so
         * a match gives 42L. A non-numeric last segment under code 2 would make Long.valueOf throw
         * NumberFormatException.
         */
        public static long idForUri(Uri uri) {
            return RequestProvider.sUriMatcher.match(uri) == 2 ? Long.valueOf(uri
                    .getLastPathSegment())
                    : INVALID_REQUEST_ID;
        }

        /**
         * Appends the id as a decimal path segment, which idForUri later reads back with
         * getLastPathSegment.
         */
        public static Uri uriForId(long id) {
            return CONTENT_ID_URI_BASE.buildUpon().appendPath(String.valueOf(id)).build();
        }

        /**
         * Pairs a decoded message with its row status; when no row was found the message is null
         * and the status is STATUS_INVALID.
         */
        public static class MessageStatus {
            public Message message;
            public int status;

            public MessageStatus(Message message, int status) {
                this.message = message;
                this.status = status;
            }
        }

        /**
         * Synchronous insert that reads the new row back through the URI the provider returns, and
         * reports its _ID rather than the requestId column.
         */
        public static Long insert(final ContentResolver cr,
                                       final Message message){
            final Uri uri = insertForUri(cr, message);
            final Cursor cursor = Requests.get(cr, uri);
            cursor.moveToFirst();
            // contentValuesFromCursor stores _ID from getInt at index 8, and getAsLong widens that
            // value to a Long.
            Long requestId = contentValuesFromCursor(cursor).getAsLong(_ID);
            // The values were already copied into ContentValues, so the cursor can be closed
            // before returning.
            cursor.close();
            return requestId;
        }

        /**
         * Queues a delete of rows created more than an hour ago; a failure is only logged, and the
         * caller is not told how many rows were removed.
         */
        public static void deleteOldRequests(final ContentResolver contentResolver) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Example: at 10,000,000 ms the cutoff is 10,000,000 − 3,600,000 = 6,400,000.
                    Long oneHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
                    String selection = Requests.COLUMN_NAME_DATE_CREATED + " < ?";
                    // The cutoff is bound as a selection argument rather than placed in the SQL
                    // text.
                    String[] selectionArgs = new String[]{Long.toString(oneHourAgo)};
                    int numberOfRowsDeleted = 0;
                    try {
                        numberOfRowsDeleted = contentResolver.delete(Requests.CONTENT_URI, selection, selectionArgs);
                        ALog.v("Deleted %s old requests", numberOfRowsDeleted);
                    } catch (Exception e) {
                        ALog.e("Exception deleting old requests.", e);
                    }
                }
            });
        }

        /**
         * Returns the URI of the new row as the provider reports it; insert relies on that URI to
         * read the row back.
         */
        static Uri insertForUri(final ContentResolver cr,
                                     final Message message) {
            return cr.insert(Requests.CONTENT_URI, contentValuesFor(message));
        }

        /**
         * Reads the cursor's current row by column position, so the cursor must come from a query
         * that used getColumnProjection and must already be moved onto a row.
         */
        public static final ContentValues contentValuesFromCursor(Cursor requestRow) {
            ContentValues requestValues = new ContentValues();
            requestValues.put(COLUMN_NAME_REQUEST_ID, requestRow.getLong(0));
            requestValues.put(COLUMN_NAME_STATUS, requestRow.getInt(1));
            requestValues.put(COLUMN_NAME_REQUEST_MESSAGE, requestRow.getBlob(2));
            requestValues.put(COLUMN_NAME_RESPONSE_MESSAGE, requestRow.getBlob(3));
            requestValues.put(COLUMN_NAME_REQUEST_SOURCE, requestRow.getString(4));
            requestValues.put(COLUMN_NAME_RESPONSE_SOURCE, requestRow.getString(5));
            requestValues.put(COLUMN_NAME_DATE_CREATED, requestRow.getString(6));
            requestValues.put(COLUMN_NAME_DATE_MODIFIED, requestRow.getString(7));
            requestValues.put(Requests._ID, requestRow.getInt(8));
            return (requestValues);
        }

        /**
         * Builds a new row with only status, serialized request bytes and source; requestId,
         * response fields and dates are not set here.
         */
        public static final ContentValues contentValuesFor(Message message) {
            ContentValues requestValues = new ContentValues();
            requestValues.put(COLUMN_NAME_STATUS, Requests.STATUS_PENDING);
            requestValues.put(COLUMN_NAME_REQUEST_MESSAGE, message.encodeWithSerialization());
            requestValues.put(COLUMN_NAME_REQUEST_SOURCE, message.getSource());
            return (requestValues);
        }

        /**
         * Passes no selection, so the URI alone decides which rows come back;
         * ContentResolver.query may return null, which messageStatusForRow handles.
         */
        static Cursor get(ContentResolver contentResolver, Uri uri) {
            Cursor result = contentResolver.query(uri, getColumnProjection(),
                    null, null, null);
            return result;
        }

        /**
         * Matches the requestId column, not _ID, so this id space differs from the one that insert
         * returns.
         */
        public static Cursor get(ContentResolver contentResolver, long id) {
            Cursor result = contentResolver.query(CONTENT_URI, getColumnProjection(),
                    COLUMN_NAME_REQUEST_ID + " = ?",
                    new String[] { Long.toString(id) },
                    null);
            return result;
        }

        public static MessageStatus getMessage(ContentResolver contentResolver, Uri uri) {
            Cursor row = get(contentResolver, uri);
            return messageStatusForRow(row);
        }

        public static MessageStatus getMessage(ContentResolver contentResolver, long id) {
            Cursor row = get(contentResolver, id);
            return messageStatusForRow(row);
        }

        /**
         * A null cursor or an empty result both yield STATUS_INVALID; the message is null in both
         * cases. Otherwise only the first row is decoded, and the cursor is closed in finally even
         * if decoding throws.
         */
        private static MessageStatus messageStatusForRow(Cursor row) {
            MessageStatus messageStatus;
            if (row == null) {
                messageStatus = new MessageStatus(null, STATUS_INVALID);
            } else {
                Message decodedMessage = null;
                RequestsContractRequest requestFromPojo = null;
                try {
                    if (row.getCount() > 0) {
                        row.moveToFirst();
                        final ContentValues values = contentValuesFromCursor(row);
                        decodedMessage = Message
                                .decodeFromSerialization(values.getAsByteArray(COLUMN_NAME_REQUEST_MESSAGE));
                        requestFromPojo = new RequestsContractRequest(values);

                    }
                } finally {
                    row.close();
                }
                // requestFromPojo is set only after a row was read, so its presence decides
                // between the row's status and STATUS_INVALID.
                if (requestFromPojo != null) {
                    messageStatus = new MessageStatus(decodedMessage, requestFromPojo.getStatus());
                } else {
                    messageStatus = new MessageStatus(decodedMessage, STATUS_INVALID);
                }
            }
            return messageStatus;
        }
    }

    /**
     * A typed view over one row's ContentValues, which is its only state; each getter and setter
     * reads or writes the matching column key.
     */
    public static class RequestsContractRequest {
        private ContentValues theValues = null;

        public String getDateCreated() {
            return theValues.getAsString(Requests.COLUMN_NAME_DATE_CREATED);
        }

        public void setDateCreated(String dateCreated) {
            theValues.put(Requests.COLUMN_NAME_DATE_CREATED, dateCreated);
        }

        public String getDateModified() {
            return theValues.getAsString(Requests.COLUMN_NAME_DATE_MODIFIED);
        }

        public void setDateModified(String dateModified) {
            theValues.put(Requests.COLUMN_NAME_DATE_MODIFIED, dateModified);
        }

        public long getRequestId() {
            // getAsLong returns null for a missing key, so unboxing makes this throw
            // NullPointerException when requestId is absent.
            return theValues.getAsLong(Requests.COLUMN_NAME_REQUEST_ID);
        }

        public void setRequestId(long requestId) {
            theValues.put(Requests.COLUMN_NAME_REQUEST_ID, requestId);
        }

        public byte[] getRequestMessage() {
            return theValues.getAsByteArray(Requests.COLUMN_NAME_REQUEST_MESSAGE);
        }

        public void setRequestMessage(byte[] requestMessage) {
            theValues.put(Requests.COLUMN_NAME_REQUEST_MESSAGE, requestMessage);
        }

        public String getRequestSource() {
            return theValues.getAsString(Requests.COLUMN_NAME_REQUEST_SOURCE);
        }

        public void setRequestSource(String requestSource) {
            theValues.put(Requests.COLUMN_NAME_REQUEST_SOURCE, requestSource);
        }

        public byte[] getResponseMessage() {
            return theValues.getAsByteArray(Requests.COLUMN_NAME_RESPONSE_MESSAGE);
        }

        public void setResponseMessage(byte[] responseMessage) {
            theValues.put(Requests.COLUMN_NAME_RESPONSE_MESSAGE, responseMessage);
        }

        public String getResponseSource() {
            return theValues.getAsString(Requests.COLUMN_NAME_RESPONSE_SOURCE);
        }

        public void setResponseSource(String responseSource) {
            theValues.put(Requests.COLUMN_NAME_RESPONSE_SOURCE, responseSource);
        }

        public int getStatus() {
            // As with getRequestId, a missing status key makes intValue() throw
            // NullPointerException.
            return theValues.getAsInteger(Requests.COLUMN_NAME_STATUS).intValue();
        }

        public void setStatus(int status) {
            theValues.put(Requests.COLUMN_NAME_STATUS, status);
        }

        public RequestsContractRequest() {
            // Sized for the eight named columns, excluding _ID.
            theValues = new ContentValues(8);
        }

        /**
         * Keeps the caller's ContentValues object, so setters on this wrapper also change that
         * object.
         */
        public RequestsContractRequest(ContentValues theValues) {
            this.theValues = theValues;
        }

        /**
         * Returns null when the URI selects no row; otherwise wraps the first row. The finally
         * block closes the cursor on both the early null return and the normal path.
         */
        public static RequestsContractRequest requestFromUri(ContentResolver contentResolver,
                                                             Uri requestUri) {
            RequestsContractRequest requestFromPojo = null;
            Cursor cursor = null;
            try {
                cursor = Requests.get(contentResolver, requestUri);
                if (!cursor.moveToFirst()) {
                    return null;
                }
                final ContentValues values = Requests.contentValuesFromCursor(cursor);
                requestFromPojo = new RequestsContractRequest();
                requestFromPojo.theValues = values;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return requestFromPojo;
        }
    }

}
