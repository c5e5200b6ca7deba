package com.galteria.message;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationContract.Notifications;

import java.util.ArrayList;
import java.util.List;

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
        sUriMatcher.addURI(NotificationContract.AUTHORITY, Notifications.TABLE_NAME + "/#", NOTIFICATION_ID);
    }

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
        checkUri(uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Notifications.TABLE_NAME);

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Notifications.DEFAULT_SORT_ORDER;
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, whereFor(uri, selection),
                whereArgsFor(uri, selectionArgs), null, null, sortOrder);

        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != NOTIFICATIONS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId = db.insert(Notifications.TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(Notifications.CONTENT_URI, rowId);
            notifyRows(rowUri);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        checkUri(uri);

        String where = whereFor(uri, selection);
        String[] whereArgs = whereArgsFor(uri, selectionArgs);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The rows are named before the change, since the change may move them out of the
        // selection.
        List<Uri> rowUris = rowUrisFor(db, where, whereArgs);
        int count = db.update(Notifications.TABLE_NAME, values, where, whereArgs);
        if (count > 0) {
            notifyRows(rowUris.toArray(new Uri[rowUris.size()]));
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);

        String where = whereFor(uri, selection);
        String[] whereArgs = whereArgsFor(uri, selectionArgs);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        List<Uri> rowUris = rowUrisFor(db, where, whereArgs);
        int count = db.delete(Notifications.TABLE_NAME, where, whereArgs);
        if (count > 0) {
            notifyRows(rowUris.toArray(new Uri[rowUris.size()]));
        }
        return count;
    }

    /*
        Private methods
     */

    private void checkUri(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match != NOTIFICATIONS && match != NOTIFICATION_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A row URI adds "_id = ?" in front of the caller's selection; the id is bound first.
     */
    private static String whereFor(Uri uri, String selection) {
        if (sUriMatcher.match(uri) != NOTIFICATION_ID) {
            return selection;
        }
        String where = Notifications._ID + " = ?";
        if (!TextUtils.isEmpty(selection)) {
            where = where + " AND (" + selection + ")";
        }
        return where;
    }

    private static String[] whereArgsFor(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != NOTIFICATION_ID) {
            return selectionArgs;
        }
        String id = uri.getPathSegments().get(Notifications.NOTIFICATION_ID_PATH_POSITION);
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{id};
        }
        String[] whereArgs = new String[selectionArgs.length + 1];
        whereArgs[0] = id;
        System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        return whereArgs;
    }

    private static List<Uri> rowUrisFor(SQLiteDatabase db, String where, String[] whereArgs) {
        List<Uri> rowUris = new ArrayList<>();
        Cursor cursor = db.query(Notifications.TABLE_NAME, new String[]{Notifications._ID}, where,
                whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                rowUris.add(ContentUris.withAppendedId(Notifications.CONTENT_URI, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return rowUris;
    }

    private void notifyRows(Uri... rowUris) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        for (Uri rowUri : rowUris) {
            context.getContentResolver().notifyChange(rowUri, null);
        }
    }
}
