/*
 * Content provider that serves the analytics tables listed by AnalyticsDataContract. A static
 * block builds one UriMatcher per table factory, recognising "<table>" for the whole table and
 * "<table>/#" for one row by its index column, and query, insert, delete and update each scan
 * those matchers to find the table a URI refers to. Query first lets every record try to answer
 * the URI itself before falling back to the matched table. Writes fill the date_created and
 * date_modified columns and notify observers unless the URI carries shouldNotify=NO. All database
 * access goes through the helper created in onCreate.
 */
package com.galteria.data.object.analytics.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecord.DatabaseRecordFactory;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Content provider for the locally stored analytics tables.
 */
public class AnalyticsDataProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        mDataHelper = new AnalyticsDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Records are asked in contract order, and the first non-null cursor is returned without
        // touching the tables below.
        for (DatabaseRecordFactory factory : AnalyticsDataContract.getDatabaseTables()) {
            Cursor cursor = factory
                    .getRecordInstance()
                    .handleCustomUriQuery(uri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                return cursor;
            }
        }

        // if none of the records handle the custom uri, try and find a matching table
        int rule;
        // The first matcher that recognises the URI decides the table, and that table's result is
        // returned at once.
        for (UriMatcher matcher : uriMatchers.keySet()) {
            rule = matcher.match(uri);
            if (rule == UriMatcher.NO_MATCH) {
                continue;
            }

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            DatabaseRecord record = uriMatchers.get(matcher).getRecordInstance();
            queryBuilder.setTables(record.tableName());

            SQLiteDatabase db = mDataHelper.getReadableDatabase();
            switch (rule) {
            // For "<table>/42" the path segments are [table, "42"], so index 1 gives the id and
            // the clause becomes "<indexColumn>=42". The "#" pattern only matches digits, so only
            // a number reaches this string. A whole-table URI adds no clause.
            case REQUEST_ID:
                queryBuilder.appendWhere(
                        record.indexColumn()
                                + "="
                                + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION));
                break;
            }

            // SQLiteQueryBuilder joins the caller's selection to the appended id clause with AND.
            // The caller's sortOrder is not passed on; the record's default order is used instead.
            Cursor c = queryBuilder.query(db, projection,
                    selection, selectionArgs, null, null,
                    record.defaultOrderBy());

            return c;
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues providedValues) {
        ALog.d("DataProvider: insert called for uri: " + uri.toString());

        UriMatcher curMatcher = null;
        for (UriMatcher matcher : uriMatchers.keySet()) {
            // Only whole-table URIs are accepted for insert, so a row URI such as "<table>/42"
            // ends in the exception below.
            if (matcher.match(uri) == REQUEST) {
                curMatcher = matcher;
                break;
            }
        }

        if (curMatcher == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification is skipped only when the parameter is exactly "NO". A missing parameter,
        // "YES" or any other value still notifies.
        boolean shouldNotify = !Objects.equals(uri
                .getQueryParameter(AnalyticsDataProvider.SHOULD_NOTIFY_KEY), AnalyticsDataProvider.NO);

        ContentValues values;
        if (providedValues != null) {
            // Working on a copy leaves the caller's ContentValues unchanged when the timestamps
            // are added.
            values = new ContentValues(providedValues);
        } else {
            values = new ContentValues();
        }

        // One reading of the clock serves both columns, so a new row gets equal created and
        // modified times unless the caller supplied its own.
        Long now = GregorianCalendar.getInstance().getTimeInMillis();

        if (values.containsKey("date_created") == false) {
            values.put("date_created", now);
        }

        if (values.containsKey("date_modified") == false) {
            values.put("date_modified", now);
        }

        SQLiteDatabase db = mDataHelper.getWritableDatabase();
        DatabaseRecordFactory factory = uriMatchers.get(curMatcher);

        // SQLiteFullException means the database has reached the size cap set by the helper in
        // onOpen. The insert then returns null instead of throwing, and no notification is sent.
        long rowId; try {
            rowId = db.insertWithOnConflict(factory.getRecordInstance().tableName(), null,
                    values, SQLiteDatabase.CONFLICT_ABORT);
        }
        catch (SQLiteFullException e) {
            ALog.e("Unable to log more analytics (insert)");
            return null;
        }

        // insertWithOnConflict returns -1 when the row was not inserted, and that case falls
        // through to the SQLException below.
        if (rowId > 0) {
            // The returned and notified URI is the table's base URI plus the new row id, and it
            // carries any typeName parameter from the request along.
            Uri orderUri = ContentUris.withAppendedId(DatabaseRecordMixins.baseUriForAnalyticsTable(factory), rowId);
            String typeName = uri.getQueryParameter(TYPE_NAME);
            if (typeName != null) {
                orderUri = orderUri.buildUpon().appendQueryParameter(TYPE_NAME, typeName).build();
            }
            if (shouldNotify) {
                getContext().getContentResolver().notifyChange(orderUri, null);
            }
            return orderUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ALog.d("DataProvider: delete called for uri: " + uri.toString());
        SQLiteDatabase db = mDataHelper.getWritableDatabase();

        boolean shouldNotify = !Objects.equals(uri
                .getQueryParameter(AnalyticsDataProvider.SHOULD_NOTIFY_KEY), AnalyticsDataProvider.NO);

        for (UriMatcher matcher : uriMatchers.keySet()) {
            int rule = matcher.match(uri);
            if (rule == UriMatcher.NO_MATCH) {
                continue;
            }

            int delCount = 0;
            DatabaseRecord record = uriMatchers.get(matcher).getRecordInstance();

            switch (rule) {
            case REQUEST:
                delCount = db.delete(record.tableName(), selection, selectionArgs);
                break;
            case REQUEST_ID:
                // The row id comes from the path, and the caller's selection is wrapped in
                // parentheses and ANDed in, so an OR inside it cannot widen the delete past that
                // row. selectionArgs fill only the placeholders in the caller's selection.
                String idWhere = record.indexColumn() + "=" + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION);
                if (selection != null) {
                    idWhere += " AND (" + selection + ")";
                }

                delCount = db.delete(record.tableName(), idWhere, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
            }

            if (shouldNotify) {
                // Observers are told about the request URI, not about each deleted row.
                getContext().getContentResolver().notifyChange(uri, null);
            }

            return delCount;
        }

        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ALog.d("DataProvider: update called for uri: " + uri.toString());
        SQLiteDatabase db = mDataHelper.getWritableDatabase();

        boolean shouldNotify = !Objects.equals(uri
                .getQueryParameter(AnalyticsDataProvider.SHOULD_NOTIFY_KEY), AnalyticsDataProvider.NO);

        Long now = GregorianCalendar.getInstance().getTimeInMillis();

        // Unlike insert, the caller's ContentValues is changed in place, and date_created is left
        // as stored.
        if (values.containsKey("date_modified") == false) {
            values.put("date_modified", now);
        }

        int updCount; try {
            for (UriMatcher matcher : uriMatchers.keySet()) {
                int rule = matcher.match(uri);
                if (rule == UriMatcher.NO_MATCH) {
                    continue;
                }

                updCount = 0;
                DatabaseRecord record = uriMatchers.get(matcher).getRecordInstance();

                switch (rule) {
                    case REQUEST:
                        updCount = db.update(record.tableName(),
                                values, selection, selectionArgs);
                        break;
                    case REQUEST_ID:
                        String idWhere = record.indexColumn() + "=" + uri.getPathSegments().get(REQUEST_ID_PATH_POSITION);
                        if (selection != null) {
                            idWhere += " AND (" + selection + ")";
                        }
                        updCount = db.update(record.tableName(),
                                values, idWhere, selectionArgs);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                }

                // Notification is sent even when updCount is 0.
                if (shouldNotify) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return updCount;
            }
        }
        catch (SQLiteFullException e) {
            ALog.e("Unable to log more analytics (update)");
            return 0;
        }

        // Reached only when no table matcher recognised the URI.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned for every URI, including single-row URIs.
        return AnalyticsDataContract.CONTENT_TYPE;
    }

    private AnalyticsDatabaseHelper mDataHelper;

    public static final String SHOULD_NOTIFY_KEY = "shouldNotify";
    public static final String NO = "NO";
    public static final String YES = "YES";
    public static final String TYPE_NAME = "typeName";

    /**
     * Opens its own helper instead of going through a provider instance. A where clause of "1"
     * deletes every row while still returning the number of rows removed. The analytics database
     * is closed before the notifications table is cleared through the content resolver.
     */
    public static void clearDatabase(Context context) {
        AnalyticsDatabaseHelper databaseHelper = new AnalyticsDatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int rowsDeleted = 0;
        for (DatabaseRecordFactory factory : AnalyticsDataContract.getDatabaseTables()) {
            DatabaseRecord databaseRecord = factory.getRecordInstance();
            String tableName = databaseRecord.tableName();
            rowsDeleted = db.delete(tableName, "1", null);
            ALog.d("%s rows deleted from table '%s'", rowsDeleted, tableName);
        }
        db.close();

        rowsDeleted = NotificationContract.Notifications.clearDatabase(context.getContentResolver());
        ALog.d("%s rows deleted from table '%s'", rowsDeleted, "notifications");
    }

    /**
     * Static and filled once, so all provider instances share the same matcher-to-table mapping.
     */
    private static final Map<UriMatcher, DatabaseRecordFactory> uriMatchers = new HashMap<>();
    private static final int REQUEST = 1;
    private static final int REQUEST_ID = 2;
    private static final int REQUEST_ID_PATH_POSITION = 1;

    static {
        // Runs at class load, so only the tables the contract lists at that moment get matchers.
        for (DatabaseRecordFactory factory : AnalyticsDataContract.getDatabaseTables()) {
            UriMatcher tempUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            tempUriMatcher.addURI(AnalyticsDataContract.AUTHORITY,
                    factory.getRecordInstance().tableName(), REQUEST);
            tempUriMatcher.addURI(AnalyticsDataContract.AUTHORITY,
                    factory.getRecordInstance().tableName() + "/#", REQUEST_ID);

            uriMatchers.put(tempUriMatcher, factory);
        }
    }

}
