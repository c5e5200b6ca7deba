/*
 * Static helpers that turn content provider query results into record objects and records into
 * ContentValues. Each read builds its projection and default order from a fresh instance supplied
 * by the factory. recordsFromCursor then creates one new instance per row and lets each
 * RecordField copy its column, and the cursor is closed in a finally block. Write helpers ask each
 * field to put its value, and the two date field sets stamp creation and modification times in
 * epoch milliseconds.
 */
package com.galteria.olios.model.record;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DatabaseRecordMixins {
    /**
     * Returns null when the resolver yields a null cursor or row building hits a
     * ClassCastException; a query with no rows gives an empty list.
     */
    public static <T extends DatabaseRecord> List<T> allRecordsFromUri(Uri uri, DatabaseRecord.DatabaseRecordFactory recordFactory,
                                                         ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, recordFactory.getRecordInstance().columnProjection(), null, null,
                    recordFactory.getRecordInstance().defaultOrderBy());
            return recordsFromCursor(cursor, recordFactory);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public static <T extends DatabaseRecord> T firstRecordFromUri(Uri uri, DatabaseRecord.DatabaseRecordFactory recordFactory,
                                                      ContentResolver contentResolver) {
        // The whole result is loaded and only the first record is kept; the query itself is not
        // limited.
        List<T> records = allRecordsFromUri(uri, recordFactory, contentResolver);
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    public static <T extends DatabaseRecord> List<T> allRecordsFromUriWithFields(Uri uri, DatabaseRecord.DatabaseRecordFactory recordFactory, Set<String> fieldNames,
                                                              ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            List<DatabaseRecord.RecordField> recordFields =
                    DatabaseRecordMixins.recordFieldsForColumnNames(fieldNames, recordFactory.getRecordInstance().recordFields());

            // Fetch just the fields we actually care about.
            String[] columns =
                    DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

            cursor = contentResolver.query(uri, columns, null, null,
                    recordFactory.getRecordInstance().defaultOrderBy());
            // recordsFromCursor still visits every field of the record; fields built on
            // RecordFieldSet find no column for names outside the narrowed projection and are not
            // assigned.
            return recordsFromCursor(cursor, recordFactory);
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public static <T extends DatabaseRecord> T firstRecordFromUriWithFields(Uri uri, DatabaseRecord.DatabaseRecordFactory recordFactory, Set<String> fieldNames,
                                                             ContentResolver contentResolver) {
        List<T> records = null;
        Cursor cursor = null;
        try {
            List<DatabaseRecord.RecordField> recordFields =
                    DatabaseRecordMixins.recordFieldsForColumnNames(fieldNames, recordFactory.getRecordInstance().recordFields());

            // Fetch just the fields we actually care about.
            String[] columns =
                    DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
            
            cursor = contentResolver.query(uri, columns, null, null,
                   recordFactory.getRecordInstance().defaultOrderBy() + " limit 1");
            records = recordsFromCursor(cursor, recordFactory);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    /**
     * Builds records from the cursor's current position onward, running every field's
     * assignFromCursor on a fresh factory instance. If a ClassCastException occurs, rows already
     * built are dropped and null is returned. The caller owns and closes the cursor.
     */
    public static <T extends DatabaseRecord> List<T> recordsFromCursor(Cursor cursor, DatabaseRecord.DatabaseRecordFactory recordFactory) {
        List<DatabaseRecord.RecordField> fields = recordFactory.getRecordInstance().recordFields();
        if(cursor != null) {
            // Sized to the row count so the list needn't grow while filling.
            List<T> toReturn = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext()) {
                try {
                    T recordInstance = (T) recordFactory.getRecordInstance();
                    for(DatabaseRecord.RecordField field : fields) {
                        field.assignFromCursor(recordInstance, cursor);
                    }

                    toReturn.add(recordInstance);
                }catch(ClassCastException ex) {
                    ALog.e("Attempting to cast to the wrong object type", ex);
                    return null;
                }
            }
            return toReturn;
        }
        return null;
    }

    /**
     * Every field writes its value, so date fields stamp here: modified becomes now, and created
     * keeps the record's value or becomes now.
     */
    public static ContentValues valuesForRecord(DatabaseRecord recordInstance) {
        ContentValues values  = new ContentValues();
        List<DatabaseRecord.RecordField> fields = recordInstance.recordFields();
        for(DatabaseRecord.RecordField field : fields) {
            field.writeToContentValues(recordInstance, values);
        }
        return values;
    }

    /**
     * Writes only the given fields, letting callers store a subset such as one from
     * recordFieldsForColumnNames.
     */
    public static ContentValues valuesForRecordFromFields(DatabaseRecord recordInstance,
                                                          List<DatabaseRecord.RecordField> recordFields) {
        ContentValues values  = new ContentValues();
        for(DatabaseRecord.RecordField field : recordFields) {
            field.writeToContentValues(recordInstance, values);
        }
        return values;
    }

    public static Uri baseUriForTable(DatabaseRecord.DatabaseRecordFactory recordFactory) {
        return baseUriForTable(recordFactory, ContentResolver.SCHEME_CONTENT, "com.galteria.olios.model.Data");
    }

    public static Uri baseUriForAnalyticsTable(DatabaseRecord.DatabaseRecordFactory recordFactory) {
        return baseUriForTable(recordFactory, ContentResolver.SCHEME_CONTENT, "com.galteria.data.object.analytics.database.Data");
    }

    private static Uri baseUriForTable(DatabaseRecord.DatabaseRecordFactory recordFactory,
                                       String contentScheme, String authority) {
        return new Uri.Builder().scheme(contentScheme).authority(authority)
                .path(recordFactory.getRecordInstance().tableName()).build();
    }

    public static String[] columnProjectionFromRecordFields(List<DatabaseRecord.RecordField> recordFields) {
        List<String> columnList = new LinkedList<String>();
        // Keeps the fields' order, so projection columns line up with the field list.
        for(DatabaseRecord.RecordField recordField : recordFields) {
            columnList.add(recordField.columnName());
        }
        return columnList.toArray(new String[columnList.size()]);
    }

    public static List<DatabaseRecord.RecordField> recordFieldsForColumnNames(Set<String> columnNames,
                                                                              List<DatabaseRecord.RecordField> recordFields) {
        // Results follow the record's field order, not the set's; names with no matching field are
        // ignored, and an empty set yields no fields.
        LinkedList<DatabaseRecord.RecordField> fields = new LinkedList<>();
        for(DatabaseRecord.RecordField recordField : recordFields) {
            if(columnNames.contains(recordField.columnName())) {
                fields.add(recordField);
            }
        }
        return fields;
    }

    public static int idFromCursor(Cursor cursor) {
        // The cursor must include the _ID column and be positioned on a row.
        int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
        return cursor.getInt(columnIndex);
    }

    /**
     * Date modified column; stamps the current time whenever the record is written.
     */
    public static class DateModifiedRecordFieldSet<T extends DateAccessibleDatabaseRecord> extends DatabaseRecord.RecordFieldSet<T> {
        @Override
        public String columnName() {
            return DateAccessibleDatabaseRecord.DATE_MODIFIED;
        }

        @Override
        public void writeToContentValues(T record, ContentValues values) {
            // Ignores the record's stored value, so every write refreshes the modification time.
            values.put(columnName(), System.currentTimeMillis());
        }

        @Override
        public void assignFromCursorColumn(T record, Cursor cursor, int column) {
            record.setDateModified(cursor.getLong(column));
        }

        @Override
        public String createType() {
            // INTEGER holds the epoch-millisecond longs written by writeToContentValues.
            return "INTEGER";
        }
    }

    /**
     * Date created column; keeps the record's own creation time, and stamps the current time on a
     * record that has none yet.
     */
    public static class DateCreatedRecordFieldSet<T extends DateAccessibleDatabaseRecord> extends DatabaseRecord.RecordFieldSet<T> {
        @Override
        public String columnName() {
            return DateAccessibleDatabaseRecord.DATE_CREATED;
        }

        @Override
        public void writeToContentValues(T record, ContentValues values) {
            // A record read back from its row keeps that row's creation time on update. A new
            // record stores the current epoch milliseconds.
            values.put(columnName(), record.getDateCreated() != null ? record.getDateCreated() : System.currentTimeMillis());
        }

        @Override
        public void assignFromCursorColumn(T record, Cursor cursor, int column) {
            // Reading the stored time back means a later write keeps it instead of restamping.
            record.setDateCreated(cursor.getLong(column));
        }

        @Override
        public String createType() {
            // Matches the modified column's type, since both store epoch milliseconds.
            return "INTEGER";
        }
    }
}
