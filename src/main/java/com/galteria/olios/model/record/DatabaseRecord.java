package com.galteria.olios.model.record;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * A record is an entry in a table.
 */
public interface DatabaseRecord {
    /**
     * Interface fields are implicitly public, static and final. These are the shared column names
     * for the timestamp columns.
     */
    public static String DATE_MODIFIED = "date_modified";
    public static String DATE_CREATED = "date_created";

    /**
     * @return the name of the table in which this record resides.
     */
    public String tableName();

    /**
     * The column projection necessary to generate an object of this record.
     * @return the columns to query.
     */
    public String[] columnProjection();

    /**
     * @return the list of fields for the given record, includes metadata about the fields such as their type.
     */
    public List<RecordField> recordFields();

    /**
     * An opportunity to override the cursor select.
     */
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection,
                                        String[] selectionArgs, String sortOrder);

    /**
     * @return the data instance factory.
     */
    public DatabaseRecordFactory factory();

    /**
     * @return the base of the URI representing this table.
     */
    public Uri tableUri();

    /**
     * @return the index column for the table.
     */
    public String indexColumn();

    /**
     * Default orderBy if none is specified.
     * @return the default order to return records in.
     */
    public String defaultOrderBy();

    /**
     * The interface defining a field within a record.
     * @param <T> The record this field is a part of.
     */
    public interface RecordField<T> {
        /**
         * Write the given field to the given content values entity.
         * @param record the object to write from.
         * @param values the content values to write to.
         */
        public void writeToContentValues(T record, ContentValues values);

        /**
         * Assign the given field from the cursor to the given object.
         * @param record the object to assign to.
         * @param cursor the cursor to write from.
         */
        public void assignFromCursor(T record, Cursor cursor);

        /**
         * @return the name of the column in the database table.
         */
        public String columnName();

        /**
         * @return the SQLite create specification string for the column.
         */
        public String createType();
    }

    /**
     * Supplies instances of a record.
     */
    public interface DatabaseRecordFactory {
        /**
         * recordsFromCursor calls this once per row and keeps each result. It must return a new
         * instance on every call, or every list entry would be the same object.
         */
        public DatabaseRecord getRecordInstance();
    }

    /**
     * Standard implementation of a RecordField, leaves the write implementation up to the specific implementors to allow
     * for handling of more complex record types. e.g. Dates where the time should be automatically set if the stored
     * time is not specified.
     */
    abstract class RecordFieldSet<T> implements RecordField<T> {

        /**
         * A column missing from the cursor's projection makes getColumnIndex return -1. That field
         * is then skipped and keeps its default value, so partial projections are allowed.
         */
        @Override
        public void assignFromCursor(T record,
                                     Cursor cursor) {
            final int columnIndex = cursor.getColumnIndex(columnName());
            if (columnIndex != -1) {
                assignFromCursorColumn(record, cursor, columnIndex);
            }
        }

        /**
         * Called only with a column index that exists in the cursor, while the cursor is
         * positioned on a row.
         */
        public abstract void assignFromCursorColumn(T record, Cursor cursor, int column);
    }
}
