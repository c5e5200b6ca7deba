/*
 * Caches at most one database record, built by the given factory. A query returns that record as a
 * one-row cursor once it is set; otherwise it reads the database and caches the first row. Insert
 * replaces the cached record with the inserted values, update merges the new values into it, and
 * delete and clearCache drop it.
 */
package com.galteria.olios.model.strategies;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.olios.model.OlioDatabaseHelper;
import com.galteria.olios.model.OlioDatabaseUtils;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.List;

public class SingleRowCacheStrategy implements CacheStrategy {

    /**
     * While this is null, queries go to the database; once it is set, every query is served from
     * it.
     */
    private DatabaseRecord mCachedDatabaseRecord;

    private ContentResolver mContentResolver;
    private OlioDatabaseHelper mDatabaseHelper;
    private DatabaseRecord.DatabaseRecordFactory mDatabaseRecordFactory;

    public SingleRowCacheStrategy(ContentResolver contentResolver,
                                  OlioDatabaseHelper databaseHelper,
                                  DatabaseRecord.DatabaseRecordFactory databaseRecordFactory) {
        mContentResolver = contentResolver;
        mDatabaseHelper = databaseHelper;
        mDatabaseRecordFactory = databaseRecordFactory;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());
        Cursor resultCursor;
        // The cached path ignores the URI, projection and selection, so any query returns the same
        // row, projected with the factory's column projection.
        if (mCachedDatabaseRecord != null) {
            ContentValues cachedContentValues = DatabaseRecordMixins.valuesForRecord(mCachedDatabaseRecord);
            resultCursor = OlioDatabaseUtils.cursorForContentValues(mDatabaseRecordFactory
                    .getRecordInstance().columnProjection(), new ContentValues[] { cachedContentValues });

        } else {
            resultCursor = OlioDatabaseUtils.query(mContentResolver, uri, projection, selection, selectionArgs,
                    null, mDatabaseHelper);
            if (resultCursor != null && resultCursor.getCount() > 0) {
                mCachedDatabaseRecord = databaseRecordFromCursor(resultCursor);
                // Building the record moves the cursor, so it is rewound for the caller; only the
                // first row is cached.
                resultCursor.moveToPosition(-1);
            }
        }
        return resultCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri resultUri = OlioDatabaseUtils.insert(mContentResolver, uri, initialValues, mDatabaseHelper);
        // The cache is set from the given values only after the insert succeeds.
        if (resultUri != null) {
            Cursor valuesCursor = OlioDatabaseUtils.cursorForContentValues(mDatabaseRecordFactory
                    .getRecordInstance().columnProjection(), new ContentValues[] { initialValues });
            mCachedDatabaseRecord = databaseRecordFromCursor(valuesCursor);
            valuesCursor.close();
        }
        return resultUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());
        // The cached record is rebuilt from the previous row merged with the update values.
        if (mCachedDatabaseRecord != null) {
            // The cached values are copied before the merge. For example, cached {a:1, b:2} with
            // values {b:3} becomes {a:1, b:3}. If nothing is cached, only the database is updated
            // and the cache stays empty.
            ContentValues mergedValues = new ContentValues(
                    DatabaseRecordMixins.valuesForRecord(mCachedDatabaseRecord));
            mergedValues.putAll(values);
            Cursor valuesCursor = OlioDatabaseUtils.cursorForContentValues(mDatabaseRecordFactory
                    .getRecordInstance().columnProjection(), new ContentValues[]{mergedValues});
            mCachedDatabaseRecord = databaseRecordFromCursor(valuesCursor);
            valuesCursor.close();
        }
        return OlioDatabaseUtils.update(mContentResolver, uri, values, selection,
                selectionArgs, mDatabaseHelper);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());
        // The cache is cleared before the database delete, whatever the selection matches.
        mCachedDatabaseRecord = null;
        return OlioDatabaseUtils.delete(mContentResolver, uri, selection,
                selectionArgs, mDatabaseHelper);
    }

    @Override
    public void clearCache() {
        mCachedDatabaseRecord = null;
    }

    private DatabaseRecord databaseRecordFromCursor(Cursor cursor) {
        // Returns null when the cursor is null or empty, which leaves the cache unset.
        if (cursor != null && cursor.getCount() > 0) {
            List<DatabaseRecord> records = DatabaseRecordMixins.
                    recordsFromCursor(cursor, mDatabaseRecordFactory);
            if (records != null && records.size() > 0) {
                return records.get(0);
            }
        }
        return null;
    }
}
