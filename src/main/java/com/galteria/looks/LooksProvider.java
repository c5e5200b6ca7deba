/*
 * Content provider serving two tables of one database through one URI matcher, where each table
 * has a directory URI and a numeric row URI. Every operation first maps the URI to that table's
 * ProviderTable and throws for anything unknown. Queries, updates and deletes accept both URI
 * forms, while inserts accept only the directory forms. Updates and deletes notify on the request
 * URI only when a row changed. The database helper is created in onCreate, and every other entry
 * point depends on it.
 */
package com.galteria.looks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galteria.util.ProviderTable;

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
        // The "/#" pattern matches only a numeric last segment, so looks/12 maps to LOOK_ID while
        // looks/abc falls to NO_MATCH and is rejected as unknown.
        sUriMatcher.addURI(LooksContract.Looks.AUTHORITY, LooksContract.Looks.TABLE_NAME, LOOKS);
        sUriMatcher.addURI(LooksContract.Looks.AUTHORITY, LooksContract.Looks.TABLE_NAME + "/#", LOOK_ID);
        sUriMatcher.addURI(LooksContract.CurrentLook.AUTHORITY, LooksContract.CurrentLook.TABLE_NAME,
                CURRENT_LOOK);
        sUriMatcher.addURI(LooksContract.CurrentLook.AUTHORITY, LooksContract.CurrentLook.TABLE_NAME + "/#",
                CURRENT_LOOK_ID);
    }

    // Both tables sort by _ID ascending unless the caller asks otherwise, and the row id sits at
    // the same position in both tables' paths.
    private static final ProviderTable sLooks = new ProviderTable(LooksContract.Looks.TABLE_NAME,
            LooksContract.Looks.CONTENT_URI, LooksContract.Looks.DEFAULT_SORT_ORDER, sUriMatcher,
            LOOK_ID, LooksContract.Looks.LOOK_ID_PATH_POSITION);
    private static final ProviderTable sCurrentLook = new ProviderTable(
            LooksContract.CurrentLook.TABLE_NAME, LooksContract.CurrentLook.CONTENT_URI,
            LooksContract.Looks.DEFAULT_SORT_ORDER, sUriMatcher, CURRENT_LOOK_ID,
            LooksContract.Looks.LOOK_ID_PATH_POSITION);

    /**
     * Set in onCreate; query, insert, update and delete all dereference it, so they rely on
     * onCreate having run first.
     */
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
        // Row URIs give the single-item MIME type and directory URIs the multi-row type; anything
        // else throws instead of returning null.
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
        // tableFor throws for an unknown URI before any database is opened.
        ProviderTable table = tableFor(uri, sUriMatcher.match(uri));

        return table.query(getContext(), mDatabaseHelper.getReadableDatabase(), uri, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId;
        ProviderTable table;
        // Row URIs such as looks/12 fall to the default branch and throw, because a new row gets
        // its id from the database rather than from the path.
        switch (match) {
            case LOOKS:
                rowId = db.insert(LooksContract.Looks.TABLE_NAME, null, values);
                table = sLooks;
                break;

            case CURRENT_LOOK:
                // The current look name is UNIQUE, so a row with an existing name replaces it.
                rowId = db.insertWithOnConflict(LooksContract.CurrentLook.TABLE_NAME, null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                table = sCurrentLook;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // rowId is the new row's id, or -1 when the SQLiteDatabase insert fails; table.inserted
        // receives it unchanged.
        return table.inserted(getContext(), uri, rowId);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ProviderTable table = tableFor(uri, match);
        // The table name comes from the matched ProviderTable, so a current look URI always writes
        // to the current look table and never to the looks table.
        int count = db.update(table.getTableName(), values, table.where(uri, selection),
                table.whereArgs(uri, selectionArgs));
        // With a count of 0 no notification is sent, so observers are not woken by an update that
        // matched no row.
        if (count > 0) {
            ProviderTable.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        ProviderTable table = tableFor(uri, match);
        int count = db.delete(table.getTableName(), table.where(uri, selection),
                table.whereArgs(uri, selectionArgs));
        if (count > 0) {
            // As in update, observers hear about a delete only when it removed at least one row.
            ProviderTable.notifyChange(getContext(), uri);
        }
        return count;
    }

    /*
        Private methods
     */

    private static ProviderTable tableFor(Uri uri, int match) {
        // Maps both URI forms of a table to the same ProviderTable; callers pass in the match they
        // already computed, so the URI is matched once per request.
        switch (match) {
            case LOOKS:
            case LOOK_ID:
                return sLooks;

            case CURRENT_LOOK:
            case CURRENT_LOOK_ID:
                return sCurrentLook;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
