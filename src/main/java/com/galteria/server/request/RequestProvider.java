package com.galteria.server.request;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.galteria.server.request.RequestsContract.Requests;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider for the outbound request queue described by {@link RequestsContract}. Every change is
 * announced on the URI of each row it touched (content://.../requests/<id>), which is the form the
 * request observers match.
 */
public class RequestProvider extends ContentProvider {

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

    private static class RequestDatabaseHelper extends SQLiteOpenHelper {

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
        mDatabaseHelper = new RequestDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(@NonNull Uri uri) {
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
        checkUri(uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(Requests.TABLE_NAME);

        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Requests.DEFAULT_SORT_ORDER;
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
    public Uri insert(@NonNull Uri uri, ContentValues initialValues) {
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
        if (!values.containsKey(Requests.COLUMN_NAME_DATE_CREATED)) {
            values.put(Requests.COLUMN_NAME_DATE_CREATED, now);
        }
        if (!values.containsKey(Requests.COLUMN_NAME_DATE_MODIFIED)) {
            values.put(Requests.COLUMN_NAME_DATE_MODIFIED, now);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long rowId = db.insert(Requests.TABLE_NAME, null, values);
        if (rowId > 0) {
            Uri rowUri = ContentUris.withAppendedId(Requests.CONTENT_URI, rowId);
            notifyRows(rowUri);
            return rowUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        checkUri(uri);

        ContentValues updateValues = new ContentValues(values);
        if (!updateValues.containsKey(Requests.COLUMN_NAME_DATE_MODIFIED)) {
            updateValues.put(Requests.COLUMN_NAME_DATE_MODIFIED, System.currentTimeMillis());
        }

        String where = whereFor(uri, selection);
        String[] whereArgs = whereArgsFor(uri, selectionArgs);

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The rows are named before the change, since the change may move them out of the
        // selection.
        List<Uri> rowUris = rowUrisFor(db, where, whereArgs);
        int count = db.update(Requests.TABLE_NAME, updateValues, where, whereArgs);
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
        int count = db.delete(Requests.TABLE_NAME, where, whereArgs);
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
        if (match != REQUESTS && match != REQUEST_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A row URI adds "_id = ?" in front of the caller's selection; the id is bound first.
     */
    private static String whereFor(Uri uri, String selection) {
        if (sUriMatcher.match(uri) != REQUEST_ID) {
            return selection;
        }
        String where = Requests._ID + " = ?";
        if (!TextUtils.isEmpty(selection)) {
            where = where + " AND (" + selection + ")";
        }
        return where;
    }

    private static String[] whereArgsFor(Uri uri, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != REQUEST_ID) {
            return selectionArgs;
        }
        String id = uri.getPathSegments().get(Requests.REQUEST_ID_PATH_POSITION);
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
        Cursor cursor = db.query(Requests.TABLE_NAME, new String[]{Requests._ID}, where, whereArgs,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                rowUris.add(ContentUris.withAppendedId(Requests.CONTENT_URI, cursor.getLong(0)));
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
