/*
 * Holds one latitude/longitude pair as strings and maps it to rows of the "olio_location" table
 * through the DatabaseRecord contract. A static initializer runs once per class load. It builds
 * the ordered list of RecordField adapters, derives the column projection from their names, and
 * creates the factory that the shared DatabaseRecordMixins helpers use to make blank instances.
 * The table is treated as holding a single row: save updates every row and inserts only when none
 * changed, and olioLocation reads the first row or returns an empty object. Reads depend on
 * projection order, because each field takes its value from a fixed cursor position.
 */
package com.galteria.data.object.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class OlioLocation implements DatabaseRecord {

    /**
     * Order matters here: the projection is built in this order, and the cursor reads below use
     * position 0 for latitude and 1 for longitude, so adding or reordering fields must keep both
     * in step.
     */
    private static final List<RecordField> recordFields = new LinkedList<RecordField>();
    /**
     * Filled once in the static block, and the same array is returned to every caller.
     */
    private static String[]                columnProjection;
    private static DatabaseRecordFactory   databaseRecordFactory;

    // the table on the database
    public static final String TABLE_NAME       = "olio_location";
    // the fields in the database table
    public static final String LATITUDE    = "latitude";
    public static final String LONGITUDE   = "longitude";

    static {
        // Latitude is stored as TEXT, so the string is written and read back exactly as given,
        // with no numeric parsing.
        recordFields.add(new RecordField<OlioLocation>() {
            @Override
            public String columnName() {
                return LATITUDE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(OlioLocation object, Cursor cursor) {
                // Reads column 0, which is latitude only when the cursor was queried with
                // columnProjection, where latitude comes first.
                object.setLatitude(cursor.getString(0));
            }

            @Override
            public void writeToContentValues(OlioLocation object, ContentValues values) {
                values.put(columnName(), object.getLatitude());
            }
        });

        recordFields.add(new RecordField<OlioLocation>() {
            @Override
            public String columnName() {
                return LONGITUDE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(OlioLocation object, Cursor cursor) {
                // Index 1 matches longitude's second place in the projection; a cursor with other
                // columns or another order would give the wrong value.
                object.setLongitude(cursor.getString(1));
            }

            @Override
            public void writeToContentValues(OlioLocation object, ContentValues values) {
                values.put(columnName(), object.getLongitude());
            }
        });

        // The projection follows recordFields order, giving {"latitude", "longitude"}.
        List<String> columnList = new LinkedList<String>();
        for (RecordField recordField : recordFields) {
            columnList.add(recordField.columnName());
        }
        columnProjection = columnList.toArray(new String[columnList.size()]);

        // The factory lets the shared helpers create empty instances to fill from each cursor row.
        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new OlioLocation();
            }
        };
    }

    private String mLatitude;
    private String mLongitude;

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String mLongitude) {
        this.mLongitude = mLongitude;
    }

    /**
     * Two locations are equal when both coordinates match; EqualsBuilder treats two nulls as
     * equal. The exact class check means a subclass instance never equals this class.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o == this) {
                result = true;
            } else if (o.getClass() == getClass()) {
                OlioLocation rhs = (OlioLocation) o;
                EqualsBuilder equalsBuilder = new EqualsBuilder();
                equalsBuilder.append(this.mLatitude, rhs.mLatitude);
                equalsBuilder.append(this.mLongitude, rhs.mLongitude);
                result = equalsBuilder.isEquals();
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects share a hash; HashCodeBuilder
        // requires both seeds to be odd, which 33 and 79 are.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(33, 79);
        hashCodeBuilder.append(this.mLatitude);
        hashCodeBuilder.append(this.mLongitude);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * The factory uses this constructor, so both coordinates start null until a cursor or a setter
     * fills them.
     */
    public OlioLocation() {
    }

    public OlioLocation(String latitude,
                       String longitude) {

        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        // Null means no ORDER BY, so row order is left to the database.
        return null;
    }

    @Override
    public Uri tableUri() {
        // Derived from the factory, so it is the same URI that save and olioLocation use.
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    @Override
    public String indexColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return OlioLocation.staticColumnProjection();
    }

    @Override
    public List<RecordField> recordFields() {
        return OlioLocation.recordFields;
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null means this record adds no custom URI handling.
        return null;
    }

    /**
     * Returns null for a null or empty cursor; otherwise it converts the rows and keeps only the
     * first. It does not close the cursor, so the caller must.
     */
    private static OlioLocation firstOlioLocationFromCursor(Cursor cursor) {
        OlioLocation result = null;
        if (cursor != null && cursor.getCount() > 0) {
            List<DatabaseRecord> objects = DatabaseRecordMixins.recordsFromCursor(cursor, OlioLocation.staticFactory());
            result = (OlioLocation) objects.get(0);
        }
        return result;
    }

    /**
     * Saves using a one-row scheme: an update with no selection touches every row. If zero rows
     * changed, the table was empty and a row is inserted; one row means done; more than one is
     * treated as an error.
     */
    public void save(ContentResolver contentResolver) {
        ContentValues values = DatabaseRecordMixins.valuesForRecord(this);
        Uri uri = DatabaseRecordMixins.baseUriForTable(factory());
        // The null selection and arguments apply the update to all rows, which is what makes the
        // single-row scheme work.
        int update = contentResolver.update(DatabaseRecordMixins.baseUriForTable(factory()), values, null, null);
        if (update == 0) {
            contentResolver.insert(uri, values);
        } else if (update == 1) {
            // successfully updated
        } else if (update > 1) {
            String message = "Attempting to save OlioLocation and there is more than one row in the table.";
            ALog.e(message);
            // By this point the values have already been written to every one of those rows.
            throw new RuntimeException(message);
        }
    }

    /**
     * Queries all rows with the projection, keeps the first, and closes the cursor; it returns a
     * new empty OlioLocation rather than null when nothing is stored.
     */
    public static OlioLocation olioLocation(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(DatabaseRecordMixins.baseUriForTable(OlioLocation.staticFactory()), staticColumnProjection(), null, null, null);
        OlioLocation status = firstOlioLocationFromCursor(cursor);
        // Closed here because the helper only reads the cursor, and the query may return null.
        if (cursor != null) {
            cursor.close();
        }

        // For an empty table, callers get a location with both coordinates null.
        if (status == null) {
            status = new OlioLocation();
        }

        return status;
    }

    /**
     * The shared array itself is returned, so changing its elements would affect every later
     * query.
     */
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }

}
