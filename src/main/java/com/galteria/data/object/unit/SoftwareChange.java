/*
 * Tracks one install or uninstall of a software package as a row in the software_changes table,
 * with its progress status and a download id. The static block registers a RecordField per column,
 * including the serialized package stored as a BLOB and the read-only _id. DatabaseRecordMixins
 * uses those fields to turn cursors into objects and objects into ContentValues. The static
 * helpers query, find-or-insert and delete rows through a ContentResolver, and the query helpers
 * close their cursor in a finally block. Package name and version also have their own columns so
 * firstOrCreateSoftwareChange can match rows by them.
 */
package com.galteria.data.object.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.notifications.Utilities;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SoftwareChange implements DatabaseRecord {

    /**
     * Values for the operation column, chosen by the caller when the change is created.
     */
    public static final int OPERATION_INSTALL = 0;
    public static final int OPERATION_UNINSTALL = 1;
    private static final String OPERATION = "operation";
    private int operation;

    private static final String SOFTWARE_PACKAGE = "software_package";
    private SoftwarePackage softwarePackage;

    /**
     * Progress values for the status column; startedChanges treats DOWNLOADING (1) and
     * APPLYING_CHANGE (2) as in progress and leaves out NOT_STARTED (0) and CHANGE_APPLIED (3).
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_APPLYING_CHANGE = 2;
    public static final int STATUS_CHANGE_APPLIED = 3;
    private static final String STATUS = "status";
    private int status;

    /**
     * Copied from softwarePackage by the three-argument constructor, so the lookup in
     * firstOrCreateSoftwareChange can filter on a TEXT column rather than the serialized BLOB.
     */
    private static final String PACKAGE_NAME = "package_name";
    private String packageName;

    private static final String VERSION = "version";
    private String version;

    private static final String DOWNLOAD_ID = "download_id";
    private int downloadId;

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
    }

    public SoftwarePackage getSoftwarePackage() {
        return softwarePackage;
    }

    public void setSoftwarePackage(SoftwarePackage softwarePackage) {
        this.softwarePackage = softwarePackage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    @Override
    public boolean equals(Object o) {
        // id is not compared, so an unsaved template and the stored row with the same data are
        // equal; softwarePackage is compared through its own equals.
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        SoftwareChange that = (SoftwareChange) o;

        return new EqualsBuilder()
                .append(operation, that.operation)
                .append(status, that.status)
                .append(downloadId, that.downloadId)
                .append(softwarePackage, that.softwarePackage)
                .append(packageName, that.packageName)
                .append(version, that.version)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals and leaves out id, so equal changes hash alike.
        return new HashCodeBuilder(17, 37)
                .append(operation)
                .append(softwarePackage)
                .append(status)
                .append(packageName)
                .append(version)
                .append(downloadId)
                .toHashCode();
    }

    /**
     * Mirrors the _id column; it is filled when a row is read but never written back, so it stays
     * 0 until read from a row or set directly.
     */
    private int id;

    /**
     * softwarePackage must not be null, since its package name and version are copied into their
     * own fields here; downloadId and id start at 0.
     */
    public SoftwareChange(final int operation, final SoftwarePackage softwarePackage, final int status) {
        this.operation = operation;
        this.softwarePackage = softwarePackage;
        this.status = status;
        this.packageName = softwarePackage.getPackageName();
        this.version = softwarePackage.getVersion();
    }

    public SoftwareChange() {}

    /**
     * Returns every stored change in the static column order, with no filter or sort order; the
     * cursor is closed after the records are built.
     */
    public static List<SoftwareChange> softwareChanges(final ContentResolver cr) {
        Cursor cursor = null;
        try {
            cursor = cr.query(DatabaseRecordMixins.baseUriForTable(SoftwareChange.staticFactory()),
                    staticColumnProjection(), null, null, null);
            return DatabaseRecordMixins.recordsFromCursor(cursor, SoftwareChange.staticFactory());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Queries the given URI and returns the first change it yields, or null when it yields no
     * rows; with a row URI built by firstOrCreateSoftwareChange, that is the single matching row.
     */
    public static SoftwareChange changeForUri(final Uri change, final ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(change, SoftwareChange.staticColumnProjection(), null, null, null);
            final List<SoftwareChange> softwareChanges = DatabaseRecordMixins.recordsFromCursor(cursor, SoftwareChange.staticFactory());
            return softwareChanges.size() > 0 ? softwareChanges.get(0) : null;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Finds the software change for the give package and version. If one does not exist, it's created,
     * otherwise this returns the existing version.
     */
    public static Uri firstOrCreateSoftwareChange(final SoftwareChange softwareChangeTemplate, final ContentResolver cr) {
        Cursor cursor = null;
        try {
            // Matches on package name and version, bound as selection arguments, and sorts by
            // defaultOrderBy (_id), so the same row comes first each time when several match.
            cursor = cr.query(DatabaseRecordMixins.baseUriForTable(SoftwareChange.staticFactory()),
                    SoftwareChange.staticColumnProjection(),
                    PACKAGE_NAME + " = ? AND " + VERSION + " = ? ",
                    new String[] {softwareChangeTemplate.getPackageName(),
                            softwareChangeTemplate.version},
                    softwareChangeTemplate.defaultOrderBy());
            // No match: the whole template is inserted, including its status and download id, and
            // the URI the provider returns for the new row is passed back.
            if (cursor.getCount() == 0) {
                final ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(softwareChangeTemplate);
                final Uri insert = DatabaseRecordMixins.baseUriForTable(SoftwareChange.staticFactory());
                return cr.insert(insert, contentValues);
            }
            else if (cursor.getCount() < 0) {
                return null;
            } else {
                // A match already exists, so the template's other fields are ignored and only the
                // stored row's id is used; for an id of 42 the result is the table's base URI with
                // 42 appended as the last path segment.
                cursor.moveToFirst();
                final int id = DatabaseRecordMixins.idFromCursor(cursor);
                return DatabaseRecordMixins.baseUriForTable(SoftwareChange.staticFactory()).buildUpon().appendPath(Integer.toString(id)).build();
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when the resolver reports at least one deleted row, and false when the URI
     * matched nothing.
     */
    public static boolean deleteSoftwareChange(final Uri change, final ContentResolver contentResolver) {
        final int status = contentResolver.delete(change, null, null);
        return status > 0;
    }

    /**
     * Returns changes whose status is DOWNLOADING or APPLYING_CHANGE, ordered by _id; the status
     * values are passed as strings because selection arguments are strings. The order comes from a
     * throwaway instance made by the factory, which gives the same _id as defaultOrderBy.
     */
    public static List<SoftwareChange> startedChanges(final ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    DatabaseRecordMixins.baseUriForTable(SoftwareChange.staticFactory()),
                    SoftwareChange.staticColumnProjection(),
                    SoftwareChange.STATUS + " = ? OR " + SoftwareChange.STATUS + " = ? ",
                    new String[] {Integer.toString(SoftwareChange.STATUS_DOWNLOADING),
                            Integer.toString(SoftwareChange.STATUS_APPLYING_CHANGE)},
                    SoftwareChange.staticFactory().getRecordInstance().defaultOrderBy());
            return DatabaseRecordMixins.recordsFromCursor(cursor, SoftwareChange.staticFactory());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String tableName() {
        return "software_changes";
    }

    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(this.factory());
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Returns the shared static projection, so instance and static queries use the same columns.
     */
    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    private static String[] columnProjection;

    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    @Override
    public String defaultOrderBy() {
        return "_id";
    }

    @Override
    public String indexColumn() {
        return "_id";
    }

    private static final List<RecordField> recordFields =
            new LinkedList<>();

    static{
        // Fields are read by fixed cursor index, 0 for operation through 6 for _id, which assumes
        // the columns arrive in the order these fields are added; moving or adding a field means
        // renumbering every later index.
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return OPERATION;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setOperation(c.getInt(0));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), softwareChange.getOperation());
            }
        });
        // The package is written through Utilities.encodeWithSerialization and read back by
        // Utilities.decode with a cast to SoftwarePackage, so the column holds the whole object
        // rather than individual values.
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return SOFTWARE_PACKAGE;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setSoftwarePackage((SoftwarePackage)Utilities.decode(c.getBlob(1)));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), Utilities.encodeWithSerialization(softwareChange.getSoftwarePackage()));
            }
        });
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setStatus(c.getInt(2));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), softwareChange.getStatus());
            }
        });
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return PACKAGE_NAME;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setPackageName(c.getString(3));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), softwareChange.getPackageName());
            }
        });
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return VERSION;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setVersion(c.getString(4));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), softwareChange.getVersion());
            }
        });
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return DOWNLOAD_ID;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setDownloadId(c.getInt(5));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
                cv.put(columnName(), softwareChange.getDownloadId());
            }
        });
        // The _id field only reads: writeToContentValues adds nothing, so saving a change never
        // sets its id and the row id comes from the insert.
        recordFields.add(new RecordField<SoftwareChange>() {
            @Override
            public String columnName() {
                return "_id";
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(SoftwareChange softwareChange, Cursor c) {
                softwareChange.setId(c.getInt(6));
            }

            @Override
            public void writeToContentValues(SoftwareChange softwareChange, ContentValues cv) {
            }
        });
        // Built after all seven fields are added, so _id is in every projection and the read at
        // index 6 finds it.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    }

    /**
     * Shared factory that supplies empty changes for DatabaseRecordMixins to fill; startedChanges
     * also uses it to reach defaultOrderBy.
     */
    private static DatabaseRecordFactory databaseRecordFactory =
            new DatabaseRecordFactory() {
                @Override
                public DatabaseRecord getRecordInstance() {
                    return new SoftwareChange();
                }
            };

    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }
}
