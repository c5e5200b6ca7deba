/*
 * Serves queries, inserts, updates and deletes on serialized records, sending each to the database
 * through OlioDatabaseUtils while keeping an in-memory list of records in step with those writes.
 * A query answers a lookup by database id or objectId from the list when it has matches; otherwise
 * it builds a selection from the URI, reads the database, and caches the rows only for id or
 * objectId lookups. Insert and update build a record from the supplied values and swap it in for
 * any cached entry with the same database id; any failure while doing so empties the whole list
 * instead. Delete picks one of three paths from the unitId and type query parameters, removing
 * matching cached entries and then deleting the rows. Every public method holds the list's lock
 * around both the cache change and the database call.
 */
package com.galteria.olios.model.strategies;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galteria.olios.model.OlioDatabaseHelper;
import com.galteria.olios.model.OlioDatabaseUtils;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every serialized record looked up by id or objectId, or written, through this strategy in
 * one in-memory list, so repeated lookups can skip the database. Every access to the list is
 * synchronized on the list itself.
 */
public class SerializedRecordCacheStrategy implements CacheStrategy {

    public static final String SERIALIZED_RECORD_OBJECT_ID = "objectId";
    public static final String SERIALIZED_RECORD_UNIT_ID = "unitId";
    public static final String SERIALIZED_RECORD_TYPE = "type";
    /**
     * This is a value, not a parameter name: delete treats a unitId query parameter equal to this
     * string as a request to remove every record whose unit id is set.
     */
    public static final String SERIALIZED_RECORD_UNIT_ID_IS_NOT_NULL_PARAM = "unitIdNotNull";

    /**
     * Records cached here may have been converted with encoding turned off, because the conversion
     * flag is set on the record object itself.
     */
    private final List<SerializedRecord> mCachedSerializedRecords;

    private ContentResolver mContentResolver;
    private OlioDatabaseHelper mDatabaseHelper;

    public SerializedRecordCacheStrategy(ContentResolver contentResolver,
                                         OlioDatabaseHelper databaseHelper) {

        mContentResolver = contentResolver;
        mDatabaseHelper = databaseHelper;
        mCachedSerializedRecords = new ArrayList<>();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The filters come only from the URI path and query parameters below; the caller's
        // selection, selectionArgs, projection and sortOrder are never used for the database
        // query.
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());

        String objectId = uri.getQueryParameter(SERIALIZED_RECORD_OBJECT_ID);
        String unitId = uri.getQueryParameter(SERIALIZED_RECORD_UNIT_ID);
        String type = uri.getQueryParameter(SERIALIZED_RECORD_TYPE);

        synchronized (mCachedSerializedRecords) {
            String databaseId = null;
            // Only a URI with exactly two path segments is read as table plus row id, so
            // ".../records/42" gives databaseId "42"; any other segment count leaves it null.
            if (uri.getPathSegments().size() == 2) {
                databaseId = uri.getLastPathSegment();
            }
            boolean lookupById = databaseId != null || objectId != null;

            // A lookup by database id or objectId is answered from the cache alone when it matches.
            // A type query always reads the database, since the cache may hold only some records
            // of that type. An empty cache or zero matches falls through to the query below.
            if (mCachedSerializedRecords.size() > 0 && lookupById) {
                // Passing false turns off encoding of serialized objects on each matched cached
                // record before its values are built.
                ContentValues[] cachedContentValues = getContentValuesFromCache(databaseId, objectId,
                        unitId, type, false);

                if (cachedContentValues.length > 0) {
                    return OlioDatabaseUtils.cursorForContentValues(
                            SerializedRecord.staticColumnProjection(), cachedContentValues);
                }
            }

            // If we reach this point there wasn't any serialized record cached that matched the criteria.
            // Query the database to find the record to be able to cache it.
            String selectionToQuery = null;
            String[] argsToQuery = null;
            // Precedence matches the cache scan: the database id wins over everything, and unitId
            // needs either objectId or type. For example, "?unitId=u1&type=t" becomes "type = ?
            // AND unit_id = ?" with args {t, u1}. With no id, unitId, objectId or type, the
            // selection and args stay null.
            if (databaseId != null) {
                selectionToQuery = String.format("%s = ?", "_id");
                argsToQuery = new String[] { databaseId };

            } else if (unitId != null) {
                if (objectId != null) {
                    selectionToQuery = String.format("%s = ? AND %s = ?",
                            "object_id", "unit_id");
                    argsToQuery = new String[] { objectId, unitId };
                } else if (type != null) {
                    selectionToQuery = String.format("%s = ? AND %s = ?",
                            "type", "unit_id");
                    argsToQuery = new String[] { type, unitId };
                } else {
                    // A unitId with no objectId or type is rejected before any database access,
                    // and the exception leaves the lock as it propagates.
                    throw new IllegalArgumentException("SerializedRecord Query doesn't support an operation " +
                            "where unitId isn't null and the others params are null.");
                }
            } else if (objectId != null) {
                selectionToQuery = String.format("%s = ?", "object_id");
                argsToQuery = new String[] { objectId };

            } else if (type != null) {
                selectionToQuery = String.format("%s = ?", "type");
                argsToQuery = new String[] { type };
            }

            // The projection is always the record's static projection and no sort order is
            // applied, whatever the caller passed.
            Cursor resultCursor = OlioDatabaseUtils.query(mContentResolver, uri,
                    SerializedRecord.staticColumnProjection(), selectionToQuery, argsToQuery, null, mDatabaseHelper);

            if (resultCursor != null && resultCursor.getCount() > 0) {
                List<SerializedRecord> records = serializedRecordsFromCursor(resultCursor);
                // Only lookups by id or objectId fill the cache, so a type query adds no duplicates.
                if (lookupById) {
                    // Rows are appended without a check against existing entries.
                    mCachedSerializedRecords.addAll(records);
                }
                // Building the records moves the cursor, so it is rewound to before the first row
                // and the caller can iterate from the start.
                resultCursor.moveToPosition(-1);
            }

            return resultCursor;
        }
    }

    /**
     * Scans every cached record with the same filter precedence as the database selection in query
     * and turns each match into ContentValues. It returns an empty array, never null, when nothing
     * matches.
     */
    @NonNull
    private ContentValues[] getContentValuesFromCache(String databaseId, String objectId,
                                                      String unitId, String type, boolean isDatabaseRecord) {
        List<ContentValues> resultContentValues = new ArrayList<>();
        for (SerializedRecord serializedRecord : mCachedSerializedRecords) {
            if (databaseId != null) {
                // The id is compared as a string, so "42" matches a record with database id 42,
                // but "042" does not.
                if (databaseId.equals(String.valueOf(serializedRecord.getDatabaseId()))) {
                    addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
                }
            } else if (unitId != null) {
                if (objectId != null) {
                    if (unitId.equals(serializedRecord.getUnitId()) &&
                            objectId.equals(serializedRecord.getObject().getObjectId())) {
                        addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
                    }
                } else if (type != null) {
                    if (unitId.equals(serializedRecord.getUnitId()) && type.equals(serializedRecord.getType())) {
                        addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
                    }
                } else {
                    throw new IllegalArgumentException("SerializedRecord Query doesn't support an operation " +
                            "where unitId isn't null and the others params are null.");
                }
            } else if (objectId != null) {
                if (objectId.equals(serializedRecord.getObject().getObjectId())) {
                    addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
                }
            } else if (type != null) {
                if (type.equals(serializedRecord.getType())) {
                    addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
                }
            } else {
                // With no filter at all, every cached record is returned.
                addSerializedRecordToContentValuesList(serializedRecord, resultContentValues, isDatabaseRecord);
            }
        }
        return resultContentValues.toArray(new ContentValues[resultContentValues.size()]);
    }

    private void addSerializedRecordToContentValuesList(SerializedRecord serializedRecord,
                                                        List<ContentValues> contentValuesList,
                                                        boolean isDatabaseRecord) {
        // The flag stays set on the cached object after this call, so it also affects later
        // conversions of the same record.
        serializedRecord.setEncodeSerializedObjects(isDatabaseRecord);
        ContentValues resultValues = DatabaseRecordMixins.valuesForRecord(serializedRecord);
        // The database id is stored under _id so a cursor row built from these values reports
        // which row it came from.
        resultValues.put("_id", serializedRecord.getDatabaseId());
        contentValuesList.add(resultValues);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        synchronized (mCachedSerializedRecords) {
            // The database insert runs first; the last segment of the returned URI is parsed as
            // the new row id, so ".../17" gives 17.
            Uri insertResult = OlioDatabaseUtils.insert(mContentResolver, uri, initialValues, mDatabaseHelper);

            Cursor valuesCursor = null;
            try {
                int insertedItemId = Integer.parseInt(insertResult.getLastPathSegment());
                valuesCursor = OlioDatabaseUtils.cursorForContentValues(
                        SerializedRecord.staticColumnProjection(), new ContentValues[]{initialValues});
                // The cached record is built from the supplied values rather than by re-reading
                // the inserted row; only its id comes from the database.
                SerializedRecord insertedSerializedRecord = serializedRecordFromCursor(valuesCursor);
                insertedSerializedRecord.setDatabaseId(insertedItemId);

                // At most one stale entry with the same id is removed before the new record is
                // appended to the end of the list.
                for (int i = 0; i < mCachedSerializedRecords.size(); i++) {
                    SerializedRecord value = mCachedSerializedRecords.get(i);
                    if (value.getDatabaseId() == insertedItemId) {
                        mCachedSerializedRecords.remove(value);
                        break;
                    }
                }
                mCachedSerializedRecords.add(insertedSerializedRecord);

            } catch (Exception e) {
                ALog.e("Error inserting item in the cache. Uri(%s) - Insert result uri(%s) - Error: %s", uri, insertResult, e);
                // A null result URI, a non-numeric id or a conversion error lands here. The whole
                // cache is dropped so later lookups go to the database, and the insert result is
                // still returned.
                mCachedSerializedRecords.clear();

            } finally {
                if (valuesCursor != null) {
                    valuesCursor.close();
                }
            }
            return insertResult;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());

        synchronized (mCachedSerializedRecords) {

            Cursor valuesCursor = null;
            try {
                // The row id comes from the last URI segment. Unlike insert, an id that is not
                // already cached adds nothing to the list.
                int itemId = Integer.parseInt(uri.getLastPathSegment());
                valuesCursor = OlioDatabaseUtils.cursorForContentValues(
                        SerializedRecord.staticColumnProjection(), new ContentValues[]{values});
                SerializedRecord updatedSerializedRecord = serializedRecordFromCursor(valuesCursor);
                // The replacement is built from values alone, so the cached record holds only the
                // columns present in values.
                updatedSerializedRecord.setDatabaseId(itemId);

                for (int i = 0; i < mCachedSerializedRecords.size(); i++) {
                    SerializedRecord value = mCachedSerializedRecords.get(i);
                    if (value.getDatabaseId() == itemId) {
                        mCachedSerializedRecords.remove(value);
                        // The new record takes the old record's index, so list order is kept.
                        mCachedSerializedRecords.add(i, updatedSerializedRecord);
                        break;
                    }
                }
            } catch (Exception e) {
                ALog.e("Error updating item in the cache. Uri(%s) - Error: %s", uri, e);
                // On any failure the cache is emptied, but the database update below still runs.
                mCachedSerializedRecords.clear();

            } finally {
                if (valuesCursor != null) {
                    valuesCursor.close();
                }
            }
            // The database write runs under the same lock, so a query cannot cache the old row
            // before it lands. It ignores selection and targets only the row named by the URI.
            return OlioDatabaseUtils.update(mContentResolver, uri, values, null, null,
                    mDatabaseHelper);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        CacheStrategyUtils.assertNullParameters(uri, selection, selectionArgs, getClass().getSimpleName());

        synchronized (mCachedSerializedRecords) {
            int deleteResult;
            // The unitId parameter is read here only to compare it with the not-null marker; any
            // other unitId value is ignored. For example, "?type=t" deletes by type, while a URI
            // with neither parameter deletes the single row it names.
            String unitIdIsNotNullParam = uri.getQueryParameter(SERIALIZED_RECORD_UNIT_ID);
            String typeParam = uri.getQueryParameter(SERIALIZED_RECORD_TYPE);

            if (SERIALIZED_RECORD_UNIT_ID_IS_NOT_NULL_PARAM.equals(unitIdIsNotNullParam)) {
                deleteResult = deleteSerializedRecordWithUnitIdNotNull(uri);

            } else if (typeParam == null) {
                deleteResult = deleteSerializedRecordWithSpecificUri(uri);

            } else {
                deleteResult = deleteSerializedRecordsWithType(typeParam, uri);
            }
            return deleteResult;
        }
    }

    @Override
    public void clearCache() {
        synchronized (mCachedSerializedRecords) {
            // Clearing only affects the in-memory list; later lookups reload from the database.
            mCachedSerializedRecords.clear();
        }
    }

    private int deleteSerializedRecordsWithType(String typeParam, Uri uri) {
        // Iterating from the end lets remove(i) run without skipping the element that shifts into
        // the freed index.
        for (int i = mCachedSerializedRecords.size() - 1; i >= 0; i--) {
            SerializedRecord serializedRecord = mCachedSerializedRecords.get(i);
            if (typeParam.equals(serializedRecord.getType())) {
                mCachedSerializedRecords.remove(i);
            }
        }
        String selectionParamToQuery = String.format("%s = ?", "type");
        String[] argsParamToQuery = new String[] { typeParam };
        // Every row of the type is deleted from the database, including rows that were never
        // cached.
        return OlioDatabaseUtils.delete(mContentResolver, uri, selectionParamToQuery,
                argsParamToQuery, mDatabaseHelper);
    }

    private int deleteSerializedRecordWithSpecificUri(Uri uri) {
        try {
            // A non-numeric last segment empties the cache, and the database delete below still
            // runs with the URI alone choosing the row.
            int itemId = Integer.parseInt(uri.getLastPathSegment());
            for (int i = 0; i < mCachedSerializedRecords.size(); i++) {
                SerializedRecord value = mCachedSerializedRecords.get(i);
                if (itemId == value.getDatabaseId()) {
                    // Only the first entry with that id is removed.
                    mCachedSerializedRecords.remove(i);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            ALog.e("Error deleting item in the cache. Uri(%s) - Error: %s", uri, e);
            mCachedSerializedRecords.clear();
        }
        return OlioDatabaseUtils.delete(mContentResolver, uri, null, null, mDatabaseHelper);
    }

    private int deleteSerializedRecordWithUnitIdNotNull(Uri uri) {
        // Cached entries with a unit id are removed from the end backwards, then every database
        // row with a non-null unit_id is deleted.
        String selectionToQuery = String.format("%s is not null", "unit_id");
        for (int i = mCachedSerializedRecords.size() - 1; i >= 0; i--) {
            SerializedRecord value = mCachedSerializedRecords.get(i);
            if (value.getUnitId() != null) {
                mCachedSerializedRecords.remove(i);
            }
        }
        return OlioDatabaseUtils.delete(mContentResolver, uri, selectionToQuery, null, mDatabaseHelper);
    }

    private List<SerializedRecord> serializedRecordsFromCursor(Cursor cursor) {
        List<SerializedRecord> mRecords = null;
        // Returns null, not an empty list, when the cursor is null or has no rows.
        if (cursor != null && cursor.getCount() > 0) {
            mRecords = DatabaseRecordMixins.recordsFromCursor(cursor,
                    SerializedRecord.staticFactory());
        }
        return mRecords;
    }

    private SerializedRecord serializedRecordFromCursor(Cursor cursor) {
        // Returns the first record, or null when the cursor holds no rows or no records could be
        // built.
        if (cursor != null && cursor.getCount() > 0) {
            List<SerializedRecord> records = serializedRecordsFromCursor(cursor);
            if (records != null && records.size() > 0) {
                return records.get(0);
            }
        }
        return null;
    }

    private void logCache() {
        // Writes every cached record to the debug log between separator lines.
        ALog.d("------------------");
        ALog.d("PRINTING CACHE");
        for (SerializedRecord record : mCachedSerializedRecords) {
            ALog.d("   %s", record);
        }
        ALog.d("------------------");
    }
}
