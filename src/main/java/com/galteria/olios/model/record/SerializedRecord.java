/*
 * Persists objects implementing the nested SerializedRecordObject interface as Java-serialized
 * blobs in one table, reached through a ContentResolver. The static recordFields list maps each
 * column to a field in both directions: reading decodes the blob back into an object and hashes
 * its bytes, and writing encodes the object and stores the bytes with their hash. The static
 * helpers build table URIs with optional unitId, objectId or type query parameters, then query,
 * insert, update or delete through the resolver. save bumps the object's version, looks up an
 * existing row for the same object id and unit, and updates that row or inserts a new one.
 */
package com.galteria.olios.model.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.notifications.Utilities;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SerializedRecord implements DateAccessibleDatabaseRecord {
    public static final String TABLE_NAME = "serialized_records";

    public static final String UNIT_ID = "unit_id";
    public static final String OBJECT_BLOB = "object_blob";
    public static final String TYPE = "type";
    public static final String HASH = "hash";
    public static final String OBJECT_ID = "object_id";

    /**
     * Column mappings shared by every instance; the projection and lookups below are computed from
     * this list, so its order also sets the column order of each query.
     */
    private static final List<DatabaseRecord.RecordField> recordFields = new LinkedList<DatabaseRecord.RecordField>();
    static {
        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {
            @Override
            public String columnName() {
                return UNIT_ID;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                object.setUnitId(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
                values.put(columnName(), object.getUnitId());
            }
        });

        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {
            @Override
            public String columnName() {
                return TYPE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                object.setType(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
                values.put(columnName(), object.getType());
            }
        });

        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {

            @Override
            public String columnName() {
                return OBJECT_BLOB;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                // The raw bytes are kept before decoding so the hash is computed over exactly what
                // the column held, and so a later write can reuse them without re-encoding.
                object.serializedRecordObject = cursor.getBlob(columnIndex);
                object.generateHash();
                object.setObject((SerializedRecordObject) Utilities.decode(object.serializedRecordObject));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
                // With the flag cleared, the bytes and hash from the last read or encode are
                // written unchanged, and the flag is turned back on, so only this one write skips
                // encoding.
                if (object.shouldEncodeSerializedObjects()) {
                    object.serializedRecordObject = Utilities.encodeWithSerialization(object.getObject());
                    object.generateHash();
                }
                else
                    object.setEncodeSerializedObjects(true);
                values.put(columnName(), object.serializedRecordObject);
                // The hash column is written here beside the blob, not by the HASH field, so the
                // stored hash always matches the stored bytes.
                values.put(HASH, object.hash);
            }
        });

        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {

            @Override
            public String columnName() {
                return "_id";
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                object.setDatabaseId(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
            }
        });

        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {
            @Override
            public String columnName() {
                return OBJECT_ID;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                object.setId(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
                // Taken from the wrapped object, not from the id field, so the object must be set
                // before a record is written.
                values.put(columnName(), object.getObject().getObjectId());
            }
        });

        recordFields.add(new DatabaseRecord.RecordFieldSet<SerializedRecord>() {
            @Override
            public String columnName() {
                return HASH;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                object.setHash(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(SerializedRecord object, ContentValues values) {
            }
        });

        recordFields.add(new DatabaseRecordMixins.DateCreatedRecordFieldSet<SerializedRecord>() {
            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                super.assignFromCursorColumn(object, cursor, columnIndex);
                // The decoded object gets the row's date only if it has already been set on the
                // record by the time this column is read; otherwise only the record's own date is
                // set.
                if (object.object != null) {
                    object.object.setDateCreated(cursor.getLong(columnIndex));
                }
            }
        });
        recordFields.add(new DatabaseRecordMixins.DateModifiedRecordFieldSet<SerializedRecord>() {
            @Override
            public void assignFromCursorColumn(SerializedRecord object, Cursor cursor, int columnIndex) {
                super.assignFromCursorColumn(object, cursor, columnIndex);
                if (object.object != null) {
                    object.object.setDateModified(cursor.getLong(columnIndex));
                }
            }
        });
    }

    /**
     * Static initializers run in text order, so these two must stay below the static block; moved
     * above it they would see an empty recordFields list.
     */
    private static String[] columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    /**
     * Field subset for the blob and hash columns, selected by name from recordFields.
     */
    private static final List<DatabaseRecord.RecordField> blobFields = DatabaseRecordMixins.recordFieldsForColumnNames(
            new HashSet<String>(Arrays.asList(OBJECT_BLOB, HASH)), recordFields);

    private static DatabaseRecord.DatabaseRecordFactory databaseRecordFactory = new DatabaseRecord.DatabaseRecordFactory() {

        @Override
        public DatabaseRecord getRecordInstance() {
            return new SerializedRecord();
        }
    };

    /*
    An object stored as a serialized blob in a SerializedRecord.
    Note it must also implement Serializable
     */
    public interface SerializedRecordObject extends Serializable {
        /**
         * Written to the OBJECT_ID column and used with the unit id as the key for lookups.
         */
        String getObjectId();

        void setDateCreated(Long dateCreated);
        void setDateModified(Long dateModified);

        void save(ContentResolver contentResolver);
        String typeName();

        // default getter when only have an instance of a SerializedRecordObject
        SerializedRecordObject getDefaultObject();
        /**
         * Raised by the increment passed to save before each write.
         */
        public long getVersionNumber();
        public void setVersionNumber(long version);
    }

    // Data members
    private String unitId;
    private SerializedRecordObject object;
    private String type;
    /**
     * Row id from the _id column; stays 0 until the record is loaded from a cursor.
     */
    private int databaseId;
    private String hash;
    /**
     * Filled from the OBJECT_ID column on read; writes take the id from the object instead.
     */
    private String id;
    /**
     * When false, the next write stores the existing serializedRecordObject bytes instead of
     * encoding the object again.
     */
    private boolean encodeSerializedObjects = true;
    /**
     * Encoded form of the object, as last read from the cursor or last encoded for a write; the
     * hash is computed from it.
     */
    private byte[] serializedRecordObject;

    // Establish dateCreated and dateModified
    private Long dateCreated;
    private Long dateModified;


    // Constructors
    public SerializedRecord() {
    }

    public boolean shouldEncodeSerializedObjects() {
        return encodeSerializedObjects;
    }

    public void setEncodeSerializedObjects(boolean encodeSerializedObjects) {
        this.encodeSerializedObjects = encodeSerializedObjects;
    }

    /**
     * Takes the type from the object's typeName, so object must be non-null.
     */
    public SerializedRecord(String unitId, SerializedRecordObject object) {
        this.unitId = unitId;
        this.object = object;
        this.type = object.typeName();
    }

    // Getters and Setters
    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public SerializedRecordObject getObject() {
        return object;
    }

    public void setObject(SerializedRecordObject object) {
        this.object = object;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Long getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Long getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Long dateModified) {
        this.dateModified = dateModified;
    }

    // Static Class Methods
    public static SerializedRecord recordForUri(Uri uri, ContentResolver contentResolver) {
        List<String> segments = uri.getPathSegments();
        // Any URI that does not have exactly two path segments is turned away with null before a
        // query is made.
        if (segments.size() != 2)
            return null;
        return (SerializedRecord) DatabaseRecordMixins.firstRecordFromUri(uri, staticFactory(),
                contentResolver);
    }

    public static String recordHashForUri(Uri uri, ContentResolver contentResolver) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 2)
            return null;
        // Loads only the HASH field, so the blob is not read or decoded when just the hash is
        // needed.
        SerializedRecord record =
                (SerializedRecord)DatabaseRecordMixins.firstRecordFromUriWithFields(
                        uri,
                        staticFactory(),
                        new HashSet<String>(Arrays.asList(HASH)),
                        contentResolver
                );
        return record == null ? null : record.hash;
    }

    public static List<SerializedRecord> allRecords(ContentResolver contentResolver) {
        return (DatabaseRecordMixins.<SerializedRecord>allRecordsFromUri(
                staticFactory().getRecordInstance().tableUri(), staticFactory(),
                contentResolver));
    }

    /**
     * Resolves the row for an object and unit to a row URI, which is the table URI with the row's
     * _id appended. A null objectId or unitId leaves that filter off, so more rows can match, and
     * the first row returned wins.
     */
    public static Uri uriForObject(String objectId, String unitId, ContentResolver contentResolver) {

        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        if (unitId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("unitId", unitId);
        }
        if (objectId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("objectId", objectId);
        }
        Uri tableUri = tableBuilder.build();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(tableUri,
                    staticColumnProjection(),
                    null,
                    null,
                    staticFactory().getRecordInstance().defaultOrderBy());
            ALog.d("object=%s  unitId=%s  cursor count=%d",
                    objectId == null ? "null" : objectId,
                    unitId == null ? "null" : unitId,
                    cursor != null ? cursor.getCount() : 0);
            // Both a null cursor and an empty result mean no matching row, and the caller gets
            // null.
            if (cursor == null || cursor.getCount() == 0)
                return null;
            if (cursor.getCount() >= 0) {
                cursor.moveToFirst();
                int id = DatabaseRecordMixins.idFromCursor(cursor);
                ALog.d("id = %d", id);
                return DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon().
                        appendPath(Integer.toString(id)).build();
            }
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            if (cursor != null)
                cursor.close();
        }
        ALog.w("problem getting URI");
        return null;
    }

    /**
     * Same filtered query as uriForObject, but it builds full records from the cursor and returns
     * the first, with its blob decoded.
     */
    public static SerializedRecord firstSerializedRecord(String objectId, String unitId,
                                                         ContentResolver contentResolver) {
        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        if (unitId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("unitId", unitId);
        }
        if (objectId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("objectId", objectId);
        }
        Uri tableUri = tableBuilder.build();
        Cursor cursor = null;
        List<? extends DatabaseRecord> record;
        try {
            cursor = contentResolver.query(tableUri,
                    staticColumnProjection(),
                    null,
                    null,
                    staticFactory().getRecordInstance().defaultOrderBy());
            if (cursor.getCount() == 0)
                return null;
            else if (cursor.getCount() < 0)
                return null;
            else
                cursor.moveToPosition(-1);
                // Only reached when the count is positive, so the list has at least one record to
                // cast.
                record = DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
                return (SerializedRecord)record.get(0);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public static void save(SerializedRecordObject sro, String unitId,
                            int incrementValue, ContentResolver contentResolver) {
        save(sro, unitId, incrementValue, contentResolver, true);
    }

    /**
     * Example: an object at version 3 saved with incrementValue 1 is stored as version 4. The
     * version is raised on the object before any lookup or write, so it has changed even if
     * nothing gets written.
     */
    public static void save(SerializedRecordObject sro, String unitId,
                            int incrementValue, ContentResolver contentResolver, boolean shouldNotify) {
        sro.setVersionNumber(sro.getVersionNumber() + incrementValue);
        SerializedRecord rec = firstSerializedRecord(sro.getObjectId(), unitId, contentResolver);
        Uri uri;
        if (rec != null) {
            // The record was loaded with its old blob, but the encode flag is still true, so
            // writing it encodes the new object and gets a fresh hash.
            rec.object = sro;
            rec.type = sro.typeName();
            // The existing row is addressed by its _id, so the update hits only that row.
            uri = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon().
                    appendPath(Integer.toString(rec.getDatabaseId())).build();
        } else {
            rec = new SerializedRecord(unitId, sro);
            // The lookup repeats the query that firstSerializedRecord just made. When it also
            // finds no row, uri is null and the record is inserted below.
            uri = uriForObject(sro.getObjectId(), unitId, contentResolver);
        }
        ALog.d("SerializedRecord.save - objectId = %s, uri = %s", sro.getObjectId(), uri);
        // The flag goes to the resolver as a YES or NO query parameter, beside the type name.
        final String shouldNotifyBool = shouldNotify ? "YES" : "NO";
        if (uri == null) {
            // Insert path: the new record has no database id yet, and the _id field writes
            // nothing, so the row id is left to the database.
            ContentValues values = DatabaseRecordMixins.valuesForRecord(rec);
            Uri tableUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
            tableUri = tableUri.buildUpon()
                    .appendQueryParameter("shouldNotify", shouldNotifyBool)
                    .appendQueryParameter("typeName", sro.typeName())
                    .build();
            contentResolver.insert(tableUri, values);

        } else {
            uri = uri.buildUpon().appendQueryParameter("shouldNotify", shouldNotifyBool)
                                .appendQueryParameter("typeName", sro.typeName())
                                .build();
            // Every mapped field is written, so the blob, hash, type, unit and object id are all
            // replaced in the existing row.
            contentResolver.update(uri, DatabaseRecordMixins.valuesForRecordFromFields(rec, recordFields),
                    null, null);
        }
    }

    /**
     * Finds the row URI first and only deletes when a row matched; with no match nothing is sent
     * to the resolver.
     */
    public static void delete(SerializedRecordObject sro, String unitId, ContentResolver contentResolver) {
        Uri uri = uriForObject(sro.getObjectId(), unitId, contentResolver);
        ALog.d("delete %s %s", sro.getObjectId(), uri == null ? "No URI" : uri.toString());
        if (uri != null) {
            contentResolver.delete(uri, null, null);
        }
    }

    /**
     * Deletes every row whose type matches, and returns the count the resolver reports. A null
     * type or resolver returns 0 without touching the table.
     */
    public static int deleteByType(String type, ContentResolver contentResolver) {
        if (type == null || contentResolver == null)
            return 0;

        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        if (type != null) {
            tableBuilder = tableBuilder.appendQueryParameter("type", type);
            ALog.d("deleteByType %s", type);
        }
        Uri tableUri = tableBuilder.build();
        return contentResolver.delete(tableUri, null, null);
    }

    /**
     * The base table URI has no filter parameters, so every row in the table is in scope.
     */
    public static int deleteAll(ContentResolver contentResolver) {
        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        Uri tableUri = tableBuilder.build();
        return contentResolver.delete(tableUri, null, null);
    }

    /**
     * Either filter may be null to leave it off, so passing both as null queries the whole table.
     * No matching rows gives null rather than an empty list.
     */
    public static List<DatabaseRecord> getByType(String type, String unitId, ContentResolver contentResolver) {
        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        if (unitId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("unitId", unitId);
        }

        if (type != null) {
            tableBuilder = tableBuilder.appendQueryParameter("type", type);
        }
        Uri tableUri = tableBuilder.build();
        Cursor cursor = null;
        List<? extends DatabaseRecord> record;
        try {
            cursor = contentResolver.query(tableUri,
                    staticColumnProjection(),
                    null,
                    null,
                    staticFactory().getRecordInstance().defaultOrderBy());
            if (cursor.getCount() == 0)
                return null;
            else
                record = DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
                return (List<DatabaseRecord>)record;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the decoded object only when exactly one row matches. No rows returns null, and more
     * than one row logs an error and also returns null.
     */
    public static SerializedRecordObject get(String objectId, String unitId,
                                             ContentResolver contentResolver) {
        Uri.Builder tableBuilder = DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon();
        if (unitId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("unitId", unitId);
        }
        if (objectId != null) {
            tableBuilder = tableBuilder.appendQueryParameter("objectId", objectId);
        }
        Uri tableUri = tableBuilder.build();
        Cursor cursor = null;
        List<? extends DatabaseRecord> record;
        try {
            cursor = contentResolver.query(tableUri,
                    staticColumnProjection(),
                    null,
                    null,
                    staticFactory().getRecordInstance().defaultOrderBy());
            if (cursor == null)
                return null;
            else if (cursor.getCount() == 0)
                return null;
            else if (cursor.getCount() == 1) {
                record = DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
                // The object in the returned record was decoded from the blob as the cursor was
                // read.
                return ((SerializedRecord)record.get(0)).getObject();
            }
            else
                ALog.e("More than one record of objectId %s unitId %s this should never happen - uri %s",
                        objectId, unitId, tableUri.toString());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }


    // DatabaseRecord methods
    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(factory());
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection,
                                       String[] selectionArgs, String sortOrder) {
        // Returns null, which means this record type does not handle any custom URI queries.
        return null;
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    /**
     * The same shared array is handed to every caller, and all queries above use it as their
     * projection.
     */
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    /**
     * MD5 of the current serialized bytes. It runs after each read of the blob and each re-encode,
     * so the hash follows the bytes.
     */
    private void generateHash() {
        this.hash = com.galteria.communication.filetransfer.Utilities.md5Hash(this.serializedRecordObject);
    }


    @Override
    public String defaultOrderBy() {
        // No ORDER BY is given, so the order of query results, and so which row is first, is left
        // to the resolver.
        return null;
    }

    @Override
    public String indexColumn() {
        // Rows are keyed by _id, the same column whose value is appended to row URIs.
        return "_id";
    }

    @Override
    public List<DatabaseRecord.RecordField> recordFields() {
        return recordFields;
    }

    // Database Record Factory
    public static DatabaseRecord.DatabaseRecordFactory staticFactory() { return databaseRecordFactory; }
    @Override
    public DatabaseRecord.DatabaseRecordFactory factory() { return staticFactory(); }


    @Override
    public String toString() {
        // Leaves out the blob bytes and the two dates.
        return "SerializedRecord{" +
                "unitId='" + unitId + '\'' +
                ", object=" + object +
                ", type='" + type + '\'' +
                ", databaseId=" + databaseId +
                ", hash='" + hash + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
