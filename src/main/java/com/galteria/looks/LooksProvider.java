package com.galteria.looks;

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

/**
 * Provider for both tables of {@link WatchDatabaseHelper}: the looks table under
 * {@link LooksContract.Looks#AUTHORITY} and the current look table under
 * {@link LooksContract.CurrentLook#AUTHORITY}.
 */
public class LooksProvider extends ContentProvider {

    private static final int LOOKS = 1;
    private static final int LOOK_ID = 2;
    private static final int CURRENT_LOOK = 3;
    private static final int CURRENT_LOOK_ID = 4;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(LooksContract.Looks.AUTHORITY, LooksContract.Looks.TABLE_NAME, LOOKS);
        sUriMatcher.addURI(LooksContract.Looks.AUTHORITY, LooksContract.Looks.TABLE_NAME + "/#", LOOK_ID);
        sUriMatcher.addURI(LooksContract.CurrentLook.AUTHORITY, LooksContract.CurrentLook.TABLE_NAME,
                CURRENT_LOOK);
        sUriMatcher.addURI(LooksContract.CurrentLook.AUTHORITY, LooksContract.CurrentLook.TABLE_NAME + "/#",
                CURRENT_LOOK_ID);
    }

    private WatchDatabaseHelper mDatabaseHelper;

    public LooksProvider() {
    }

    /*
        ContentProvider implementation
     */

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new WatchDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case LOOKS:
                return LooksContract.Looks.CONTENT_TYPE;

            case LOOK_ID:
                return LooksContract.Looks.CONTENT_ITEM_TYPE;

            case CURRENT_LOOK:
                return LooksContract.CurrentLook.CONTENT_TYPE;

            case CURRENT_LOOK_ID:
                return LooksContract.CurrentLook.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        int match = sUriMatcher.match(uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableFor(uri, match));

        // Both tables sort by _ID ascending unless the caller asks otherwise.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = LooksContract.Looks.DEFAULT_SORT_ORDER;
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, whereFor(match, selection),
                whereArgsFor(uri, match, selectionArgs), null, null, sortOrder);

        Context context = getContext();
        if (context != null) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId;
        Uri contentUri;
        switch (match) {
            case LOOKS:
                rowId = db.insert(LooksContract.Looks.TABLE_NAME, null, values);
                contentUri = LooksContract.Looks.CONTENT_URI;
                break;

            case CURRENT_LOOK:
                // The current look name is UNIQUE, so a row with an existing name replaces it.
                rowId = db.insertWithOnConflict(LooksContract.CurrentLook.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                contentUri = LooksContract.CurrentLook.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
            notifyChange(rowUri);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.update(tableFor(uri, match), values, whereFor(match, selection),
                whereArgsFor(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.delete(tableFor(uri, match), whereFor(match, selection),
                whereArgsFor(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /*
        Private methods
     */

    private static String tableFor(Uri uri, int match) {
        switch (match) {
            case LOOKS:
            case LOOK_ID:
                return LooksContract.Looks.TABLE_NAME;

            case CURRENT_LOOK:
            case CURRENT_LOOK_ID:
                return LooksContract.CurrentLook.TABLE_NAME;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static boolean isRow(int match) {
        return match == LOOK_ID || match == CURRENT_LOOK_ID;
    }

    /**
     * A row URI adds "_id = ?" in front of the caller's selection; the id is bound first.
     */
    private static String whereFor(int match, String selection) {
        if (!isRow(match)) {
            return selection;
        }
        String where = LooksContract.Looks._ID + " = ?";
        if (!TextUtils.isEmpty(selection)) {
            where = where + " AND (" + selection + ")";
        }
        return where;
    }

    private static String[] whereArgsFor(Uri uri, int match, String[] selectionArgs) {
        if (!isRow(match)) {
            return selectionArgs;
        }
        // The row id sits at the same position in both tables' paths.
        String id = uri.getPathSegments().get(LooksContract.Looks.LOOK_ID_PATH_POSITION);
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{id};
        }
        String[] whereArgs = new String[selectionArgs.length + 1];
        whereArgs[0] = id;
        System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
        return whereArgs;
    }

    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
