/*
 * Content provider for the single notifications table. A URI matcher recognises the table URI and
 * numeric row URIs; query, update and delete check the URI and then hand the work to one shared
 * ProviderTable, while insert accepts only the table URI. The database helper is built in
 * onCreate, and each call fetches the readable or writable database it needs.
 */
package com.galteria.message;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.util.ProviderTable;

/**
 * Provider for the notifications table, on {@link NotificationDatabaseHelper}. Every change is
 * announced on the URI of each row it touched (content://.../notifications/<id>), which is what
 * the notifications table observers read back.
 */
public class NotificationsProvider extends ContentProvider {

    private static final int NOTIFICATIONS = 1;
    private static final int NOTIFICATION_ID = 2;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(NotificationContract.AUTHORITY, Notifications.TABLE_NAME, NOTIFICATIONS);
        // The "/#" pattern matches only a numeric id segment, so notifications/7 is a row URI and
        // notifications/x is rejected as unknown.
        sUriMatcher.addURI(NotificationContract.AUTHORITY, Notifications.TABLE_NAME + "/#", NOTIFICATION_ID);
    }

    private static final ProviderTable sTable = new ProviderTable(Notifications.TABLE_NAME,
            Notifications.CONTENT_URI, Notifications.DEFAULT_SORT_ORDER, sUriMatcher, NOTIFICATION_ID,
            Notifications.NOTIFICATION_ID_PATH_POSITION);

    private NotificationDatabaseHelper mDatabaseHelper;

    public NotificationsProvider() {
    }

    /*
        ContentProvider implementation
     */

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new NotificationDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                return Notifications.CONTENT_TYPE;

            case NOTIFICATION_ID:
                return Notifications.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // checkUri throws for an unknown URI before the database is touched.
        checkUri(uri);

        return sTable.query(getContext(), mDatabaseHelper.getReadableDatabase(), uri, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Row URIs are refused here because the new row's id comes from the database, not from the
        // path.
        if (sUriMatcher.match(uri) != NOTIFICATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // db.insert returns -1 on failure, and sTable.inserted receives that value unchanged.
        return sTable.inserted(getContext(), uri, db.insert(Notifications.TABLE_NAME, null, values));
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Both the table URI and a row URI pass this check; sTable.update receives the URI
        // together with the caller's selection.
        checkUri(uri);

        return sTable.update(getContext(), mDatabaseHelper.getWritableDatabase(), uri, values,
                selection, selectionArgs);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);

        return sTable.delete(getContext(), mDatabaseHelper.getWritableDatabase(), uri, selection,
                selectionArgs);
    }

    /*
        Private methods
     */

    private void checkUri(Uri uri) {
        // Shared by query, update and delete; insert does its own stricter check that allows only
        // the table URI.
        int match = sUriMatcher.match(uri);
        if (match != NOTIFICATIONS && match != NOTIFICATION_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
