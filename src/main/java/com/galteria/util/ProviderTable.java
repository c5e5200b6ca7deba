package com.galteria.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of a content provider, with what the notifications, requests and looks providers do
 * alike: a row URI (.../<table>/<id>) narrows the caller's selection to that row, and a change made
 * through {@link #inserted}, {@link #update} or {@link #delete} is announced on the URI of each row
 * it touched (the table's content URI + "/<id>").
 */
public class ProviderTable {

    private final String mTableName;
    private final Uri mContentUri;
    private final String mDefaultSortOrder;
    private final UriMatcher mUriMatcher;
    private final int mRowMatch;
    private final int mIdPathPosition;

    /**
     * @param rowMatch the code uriMatcher gives a row URI of this table
     * @param idPathPosition the path segment of a row URI that holds the row id
     */
    public ProviderTable(String tableName, Uri contentUri, String defaultSortOrder,
                         UriMatcher uriMatcher, int rowMatch, int idPathPosition) {
        mTableName = tableName;
        mContentUri = contentUri;
        mDefaultSortOrder = defaultSortOrder;
        mUriMatcher = uriMatcher;
        mRowMatch = rowMatch;
        mIdPathPosition = idPathPosition;
    }

    public String getTableName() {
        return mTableName;
    }

    /**
     * The cursor is watched on the queried URI; an empty sort order gives the table's default.
     */
    public Cursor query(Context context, SQLiteDatabase db, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(mTableName);

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = mDefaultSortOrder;
        }

        Cursor cursor = queryBuilder.query(db, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);

        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Announces and returns the URI of the row an insert into uri made, or throws when it made none.
     */
    public Uri inserted(Context context, Uri uri, long rowId) {
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(mContentUri, rowId);
            notifyChange(context, rowUri);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    public int update(Context context, SQLiteDatabase db, Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] whereArgs = whereArgs(uri, selectionArgs);

        // The rows are named before the change, since the change may move them out of the
        // selection.
        List<Uri> rowUris = rowUrisFor(db, where, whereArgs);
        int count = db.update(mTableName, values, where, whereArgs);
        if (count > 0) {
            notifyChange(context, rowUris.toArray(new Uri[rowUris.size()]));
        }
        return count;
    }

    public int delete(Context context, SQLiteDatabase db, Uri uri, String selection,
                      String[] selectionArgs) {
        String where = where(uri, selection);
        String[] whereArgs = whereArgs(uri, selectionArgs);

        List<Uri> rowUris = rowUrisFor(db, where, whereArgs);
        int count = db.delete(mTableName, where, whereArgs);
        if (count > 0) {
            notifyChange(context, rowUris.toArray(new Uri[rowUris.size()]));
        }
        return count;
    }

    /**
     * A row URI adds "_id = ?" in front of the caller's selection; the id is bound first.
     */
    public String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        String where = BaseColumns._ID + " = ?";
        if (!TextUtils.isEmpty(selection)) {
            where = where + " AND (" + selection + ")";
        }
        return where;
    }

    public String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        String id = uri.getPathSegments().get(mIdPathPosition);
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{id};
        }
        String[] whereArgs = new String[selectionArgs.length + 1];
        whereArgs[0] = id;
        System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        return whereArgs;
    }

    public static void notifyChange(Context context, Uri... uris) {
        if (context == null) {
            return;
        }
        for (Uri uri : uris) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    /*
        Private methods
     */

    private boolean isRow(Uri uri) {
        return mUriMatcher.match(uri) == mRowMatch;
    }

    private List<Uri> rowUrisFor(SQLiteDatabase db, String where, String[] whereArgs) {
        List<Uri> rowUris = new ArrayList<>();
        Cursor cursor = db.query(mTableName, new String[]{BaseColumns._ID}, where, whereArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                rowUris.add(ContentUris.withAppendedId(mContentUri, cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return rowUris;
    }
}
