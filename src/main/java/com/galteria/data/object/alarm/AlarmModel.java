/*
 * Describes the alarm_model table to the record framework in the same way Alarm does, with the
 * same three column names and only the table name differing. A static block builds a mapper for
 * hour, minute and the on flag, fixes the column projection from them and creates a factory for
 * empty AlarmModel objects. The instance methods hand back these shared statics, so every
 * AlarmModel uses one field list, projection and factory. The table URI is derived from the
 * factory, and the key column is _ID.
 */
package com.galteria.data.object.alarm;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.LinkedList;
import java.util.List;

/**
 * An alarm model kept in its own table of the data provider, beside Alarm: the time of day
 * (hour 0-23, minute 0-59) and whether it is on. Nothing in this app reads or writes the rows; the
 * table is served through DataProvider.
 */
public class AlarmModel implements DatabaseRecord {

    /**
     * One list for the whole class, returned directly by recordFields, so a change to it reaches
     * every AlarmModel.
     */
    private static final List<RecordField> recordFields = new LinkedList<RecordField>();
    private static String[]                columnProjection;
    private static DatabaseRecordFactory   databaseRecordFactory;

    // the table on the database
    public static final String TABLE_NAME = "alarm_model";
    // the fields in the database table
    public static final String HOUR    = "hour";
    public static final String MINUTE  = "minute";
    public static final String ENABLED = "enabled";

    static {
        // Each mapper pairs a column name with its SQL type and with the copy steps between a
        // Cursor column and an AlarmModel.
        recordFields.add(new RecordFieldSet<AlarmModel>() {
            @Override
            public String columnName() {
                return HOUR;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(AlarmModel object, Cursor cursor, int column) {
                // Stored numbers are taken as they come. A row holding 24 loads as hour 24, since
                // nothing here checks the 0-23 range.
                object.setHour(cursor.getInt(column));
            }

            @Override
            public void writeToContentValues(AlarmModel object, ContentValues values) {
                values.put(columnName(), object.getHour());
            }
        });

        recordFields.add(new RecordFieldSet<AlarmModel>() {
            @Override
            public String columnName() {
                return MINUTE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(AlarmModel object, Cursor cursor, int column) {
                object.setMinute(cursor.getInt(column));
            }

            @Override
            public void writeToContentValues(AlarmModel object, ContentValues values) {
                values.put(columnName(), object.getMinute());
            }
        });

        recordFields.add(new RecordFieldSet<AlarmModel>() {
            @Override
            public String columnName() {
                return ENABLED;
            }

            @Override
            public String createType() {
                // Stored as 1 for on and 0 for off.
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(AlarmModel object, Cursor cursor, int column) {
                // Any stored value other than 1 counts as off, for example 0, 2 or -1.
                object.setEnabled(cursor.getInt(column) == 1);
            }

            @Override
            public void writeToContentValues(AlarmModel object, ContentValues values) {
                // Writes 1 for on and 0 for off, the two values the check above reads back
                // correctly.
                values.put(columnName(), object.isEnabled() ? 1 : 0);
            }
        });

        // Placed after the three add calls because the projection is a fixed array; a mapper added
        // later would not appear in it.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

        // Each call yields a new AlarmModel at hour 0, minute 0 and off, the field defaults.
        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new AlarmModel();
            }
        };
    }

    private int mHour;
    private int mMinute;
    private boolean mEnabled;

    public AlarmModel() {
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        this.mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        this.mMinute = minute;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        // Null means this record asks for no default ordering.
        return null;
    }

    @Override
    public Uri tableUri() {
        // Depends on the factory set by the static block, which always runs when the class loads,
        // before any instance exists.
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    @Override
    public String indexColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return AlarmModel.staticColumnProjection();
    }

    @Override
    public List<RecordField> recordFields() {
        return AlarmModel.recordFields;
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // This table adds no custom URI queries; the method always returns null.
        return null;
    }

    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    /**
     * The same factory object is returned on every call, and the table URI is derived from it.
     */
    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }

}
