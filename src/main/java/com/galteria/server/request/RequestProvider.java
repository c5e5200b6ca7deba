/*
 * A ContentProvider that keeps the outbound request queue in one SQLite table. Each row holds
 * request and response blobs, a status, source strings, and created and modified dates. URIs are
 * accepted for the whole table or for a single row. Query, update and delete pass through the
 * shared ProviderTable, which narrows a row URI to its _id and announces each changed row. Insert
 * writes to the database directly and then goes through ProviderTable.inserted. Insert and update
 * fill in any dates the caller left out. The database helper is created in onCreate, which Android
 * runs before the other methods.
 */
package com.galteria.server.request;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galteria.server.request.RequestsContract.Requests;
import com.galteria.util.ALog;
import com.galteria.util.ProviderTable;

/**
 * Provider for the outbound request queue described by {@link RequestsContract}. Every change is
 * announced on the URI of each row it touched (content://.../requests/<id>), which is the form the
 * request observers match.
 */
public class RequestProvider extends ContentProvider {

    /**
     * Raising DATABASE_VERSION makes the next open run onUpgrade, which drops the table and
     * recreates it empty.
     */
    private static final String DATABASE_NAME = "requests";
    private static final int DATABASE_VERSION = 1;

    private static final int REQUESTS = 1;
    private static final int REQUEST_ID = 2;

    /**
     * RequestsContract.idForUri and the request observers test for code 2, a single row.
     */
    public static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(RequestsContract.AUTHORITY, "requests", REQUESTS);
        sUriMatcher.addURI(RequestsContract.AUTHORITY, "requests/#", REQUEST_ID);
    }

    /**
     * The row code is REQUEST_ID. For .../requests/7 the path segments are ["requests", "7"], so
     * Requests.REQUEST_ID_PATH_POSITION must point at index 1 for the id to be read.
     */
    private static final ProviderTable sTable = new ProviderTable(Requests.TABLE_NAME,
            Requests.CONTENT_URI, Requests.DEFAULT_SORT_ORDER, sUriMatcher, REQUEST_ID,
            Requests.REQUEST_ID_PATH_POSITION);

    private static class RequestDatabaseHelper extends SQLiteOpenHelper {

        /**
         * _id INTEGER PRIMARY KEY is SQLite's rowid alias. That is the value db.insert returns and
         * the value ProviderTable.inserted puts into the row URI.
         */
        private static final String CREATE_TABLE_REQUESTS = "CREATE TABLE " + Requests.TABLE_NAME
                + " (" + Requests._ID + " INTEGER PRIMARY KEY,"
                + Requests.COLUMN_NAME_REQUEST_ID + " INTEGER,"
                + Requests.COLUMN_NAME_STATUS + " INTEGER,"
                + Requests.COLUMN_NAME_REQUEST_MESSAGE + " BLOB,"
                + Requests.COLUMN_NAME_RESPONSE_MESSAGE + " BLOB,"
                + Requests.COLUMN_NAME_REQUEST_SOURCE + " TEXT,"
                + Requests.COLUMN_NAME_RESPONSE_SOURCE + " TEXT,"
                + Requests.COLUMN_NAME_DATE_CREATED + " INTEGER,"
                + Requests.COLUMN_NAME_DATE_MODIFIED + " INTEGER);";

        public RequestDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_REQUESTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The drop and recreate run for any version change, so every queued request and every
            // stored response is lost.
            ALog.w("Upgrading requests database from version %d to %d, which will destroy all old data",
                    oldVersion, newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + Requests.TABLE_NAME);
            onCreate(db);
        }
    }

    private RequestDatabaseHelper mDatabaseHelper;

    public RequestProvider() {
    }

    /*
        ContentProvider implementation
     */

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database. The first getReadableDatabase or
        // getWritableDatabase call opens it and, on a fresh install, runs the CREATE TABLE
        // statement.
        mDatabaseHelper = new RequestDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // A table URI gives the directory type and a row URI gives the item type; every other URI
        // throws.
        switch (sUriMatcher.match(uri)) {
            case REQUESTS:
                return Requests.CONTENT_TYPE;

            case REQUEST_ID:
                return Requests.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Both table and row URIs pass here. For a row URI, ProviderTable adds "_id = ?" ahead of
        // the caller's selection.
        checkUri(uri);

        return sTable.query(getContext(), mDatabaseHelper.getReadableDatabase(), uri, projection,
                selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues initialValues) {
        // Only the table URI is accepted, because SQLite picks the new row's id. A row URI such as
        // .../requests/5 throws.
        if (sUriMatcher.match(uri) != REQUESTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Works on a copy so the caller's values are not changed by the added dates.
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Dates are epoch milliseconds; deleteOldRequests compares dateCreated against one.
        Long now = System.currentTimeMillis();
        // A date the caller supplies is kept. When both are missing they get the same now, so a
        // new row starts with created equal to modified.
        if (!values.containsKey(Requests.COLUMN_NAME_DATE_CREATED)) {
            values.put(Requests.COLUMN_NAME_DATE_CREATED, now);
        }
        if (!values.containsKey(Requests.COLUMN_NAME_DATE_MODIFIED)) {
            values.put(Requests.COLUMN_NAME_DATE_MODIFIED, now);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // db.insert returns -1 when it fails. inserted throws SQLException for any id not above 0;
        // otherwise it announces and returns .../requests/<id>.
        return sTable.inserted(getContext(), uri, db.insert(Requests.TABLE_NAME, null, values));
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        checkUri(uri);

        // The values are copied so the caller's map stays unchanged. Each update moves the
        // modified date to now unless one is given, and the created date is left as it is.
        ContentValues updateValues = new ContentValues(values);
        if (!updateValues.containsKey(Requests.COLUMN_NAME_DATE_MODIFIED)) {
            updateValues.put(Requests.COLUMN_NAME_DATE_MODIFIED, System.currentTimeMillis());
        }

        // ProviderTable lists the matching row URIs before it updates them, and notifies each of
        // those only when at least one row changed.
        return sTable.update(getContext(), mDatabaseHelper.getWritableDatabase(), uri, updateValues,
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
        // Any other match code, including NO_MATCH (-1), is refused with IllegalArgumentException.
        int match = sUriMatcher.match(uri);
        if (match != REQUESTS && match != REQUEST_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
