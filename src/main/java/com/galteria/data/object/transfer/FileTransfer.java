/*
 * Represents one file transfer to the device as a row in the "file_transfers" table, and carries
 * the helpers that create, read, update and delete those rows through a ContentResolver. The
 * static initializer runs once per class load and adds the record fields in a fixed order. Each
 * field adapter names its column, gives its SQL type, reads its value from a fixed cursor position
 * and writes its value into ContentValues. The column projection and the factory are built from
 * that list, and every query here passes that projection. That is why each adapter's cursor
 * position must match its place in the list. Row-level operations address a record by appending
 * its integer id to the table's base URI.
 */
package com.galteria.data.object.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.communication.notifications.Utilities;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class to track the status of a FileTransfer to the device.
 */
public class FileTransfer implements DatabaseRecord {

    /**
     * Stored in the download_type column as plain integers; nothing in this class checks that a
     * stored value is one of these.
     */
    public static final int DOWNLOAD_TYPE_UNDEFINED = 0;
    public static final int DOWNLOAD_TYPE_FIRMWARE = 1;
    public static final int DOWNLOAD_TYPE_THEME = 2;
    public static final int DOWNLOAD_TYPE_SOFTWARE = 3;
    public static final int DOWNLOAD_TYPE_IMAGE = 4;
    public static final int DOWNLOAD_TYPE_JSON_FILE = 5;
    
    /**
     * Values written to the status column.
     */
    public static final int STATUS_NOT_STARTED = 0;
    public static final int STATUS_TRANSFERRING = 1;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_FINISHED = 4;
    
    /**
     * Values for the paused_reason column, read and written through getPausedReason and
     * setPausedReason.
     */
    public static final int PAUSED_REASON_SHOULD_CONTINUE = 0;
    public static final int PAUSED_REASON_NOT_ON_CHARGER = 1;
    public static final int PAUSED_REASON_LOW_CHARGE = 2;
    public static final int PAUSED_REASON_TEMPERATURE = 3;
    public static final int PAUSED_REASON_ABOVE95_AND_SCREEN_ON = 4;
    public static final int PAUSED_REASON_NOT_CHARGED = 5;
    public static final int PAUSED_REASON_NOT_CONNECTED = 6;
    
    /**
     * Values for the update_status column; setProcessingAndUpdateRetryCount moves a record to
     * UPDATE_STATUS_APPLYING.
     */
    public static final int UPDATE_STATUS_NOT_STARTED = 0;
    public static final int UPDATE_STATUS_APPLYING = 1;
    public static final int UPDATE_STATUS_APPLIED = 2;

    /**
     * Marker placed on the paused-reason getter and setter; SOURCE retention means it is dropped
     * at compile time, so nothing checks the int range at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PausedReason {
    }
    
    /**
     * Shared by all instances and filled only by the static initializer. Its order defines the
     * column order, which the positional cursor reads depend on.
     */
    private static final List<RecordField> recordFields = new LinkedList<>();
    /**
     * Derived once from recordFields after the last field is added; the instance and static
     * projection accessors both return this same array.
     */
    private static String[] columnProjection;
    public static final String TABLE_NAME = "file_transfers";
    /**
     * Passed to the DatabaseRecordMixins helpers so they can build the table URI and create
     * FileTransfer instances while reading a cursor.
     */
    private static DatabaseRecord.DatabaseRecordFactory databaseRecordFactory;
    
    public static final String BYTES_TRANSFERRED = "bytes_transferred";
    public static final String FILE_SIZE = "file_size";
    public static final String FILE_IDENTIFIER = "file_identifier";
    public static final String LAST_UPDATED = "last_updated";
    public static final String DOWNLOAD_TYPE = "download_type";
    public static final String OBSERVER = "observer";
    public static final String EXPECTED_HASH = "expected_hash";
    public static final String ACTUAL_HASH = "actual_hash";
    public static final String UPDATE_STATUS = "update_status";
    public static final String PROCESS_UPDATE_START_TIME = "process_update_start_time";
    public static final String PROCESS_UPDATE_RETRY_COUNT = "process_update_retry_count";
    public static final String STATUS = "status";
    public static final String PAUSED_REASON = "paused_reason";

    /**
     * Package-private state mirrored one-to-one by the record fields below, except that 'reason'
     * is stored under the paused_reason column.
     */
    int bytesTransferred;
    int fileSize;
    int status;
    int reason;
    String fileIdentifier;
    int id;
    long lastUpdated;
    int downloadType;
    /**
     * Persisted as a serialized BLOB rather than a column per property; see the observer record
     * field.
     */
    FileTransferObserver observer;
    String expectedHash;
    String actualHash;
    int updateStatus;
    long processUpdateStartTime;
    /**
     * Starts at zero for a new transfer; setProcessingAndUpdateRetryCount adds one each time
     * processing begins.
     */
    int updateRetryCount = 0;


    /**
     * Adds 14 field adapters, from _ID at cursor position 0 to paused_reason at position 13; a new
     * field must be added at the end with the next position, or existing reads shift onto the
     * wrong columns.
     */
    static
    {
        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return BaseColumns._ID;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 0 is the row id. Both reads and update() depend on it, because update()
                // targets the row by this id in its URI.
                object.setId(cursor.getInt(0));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                // do nothing for ID since it is auto-created by the database
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return BYTES_TRANSFERRED;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 1 is read as an int, so the column holds 32-bit values, the same as the
                // Java field.
                object.setBytesTransferred(cursor.getInt(1));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getBytesTransferred());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return FILE_SIZE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 2, the total file size, is stored as an int like bytes transferred, so
                // both share the same 32-bit range.
                object.setFileSize(cursor.getInt(2));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getFileSize());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 3; the stored int is copied as is, with no mapping to the STATUS_
                // constants.
                object.setStatus(cursor.getInt(3));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getStatus());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return FILE_IDENTIFIER;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 4, a TEXT column; firstOrCreateTransfer and the file-identifier helpers
                // filter rows on this column.
                object.setFileIdentifier(cursor.getString(4));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getFileIdentifier());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return LAST_UPDATED;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 5 is read with getLong because the field is a long, unlike the int
                // columns around it.
                object.setLastUpdated(cursor.getLong(5));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getLastUpdated());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return DOWNLOAD_TYPE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 6, holding one of the DOWNLOAD_TYPE_ values.
                object.setDownloadType(cursor.getInt(6));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getDownloadType());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return OBSERVER;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 7 holds the serialized observer bytes. Utilities.decode returns an
                // object that is cast, so the stored bytes must decode to a FileTransferObserver
                // or a ClassCastException is thrown here.
                object.setObserver((FileTransferObserver) Utilities.decode(cursor.getBlob(7)));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                // Writes the observer in serialized form, and decode above reverses it. The
                // observer type must stay compatible with this encoding so that old rows can still
                // be read.
                values.put(columnName(), Utilities.encodeWithSerialization(object.getObserver()));
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return EXPECTED_HASH;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 8; together with the file identifier, this hash is the match key in
                // firstOrCreateTransfer.
                object.setExpectedHash(cursor.getString(8));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getExpectedHash());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return ACTUAL_HASH;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 9, a TEXT column read with getString.
                object.setActualHash(cursor.getString(9));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getActualHash());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return UPDATE_STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 10, holding one of the UPDATE_STATUS_ values.
                object.setUpdateStatus(cursor.getInt(10));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getUpdateStatus());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return PROCESS_UPDATE_START_TIME;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 11, a long, set to wall-clock milliseconds by
                // setProcessingAndUpdateRetryCount.
                object.setProcessUpdateStartTime(cursor.getLong(11));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getProcessUpdateStartTime());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return PROCESS_UPDATE_RETRY_COUNT;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 12; the column name says process_update_retry_count while the Java
                // field is updateRetryCount.
                object.setUpdateRetryCount(cursor.getInt(12));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getUpdateRetryCount());
            }
        });

        recordFields.add(new RecordField<FileTransfer>() {
            @Override
            public String columnName() {
                return PAUSED_REASON;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FileTransfer object, Cursor cursor) {
                // Position 13, the last field added, so the projection has 14 entries.
                object.setPausedReason(cursor.getInt(13));
            }

            @Override
            public void writeToContentValues(FileTransfer object, ContentValues values) {
                values.put(columnName(), object.getPausedReason());
            }
        });

        // Must run after every add above. A field added after this line would be missing from the
        // projection, and its positional read would go past the end of the cursor's columns.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

        // Returns a blank instance with default field values. The field adapters then fill it
        // through assignFromCursor when records are built from a cursor.
        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new FileTransfer();
            }
        };
    }

    public FileTransfer() {
    }

    @Override
    public String toString() {
        // Used in the log lines of the transfer helpers. The observer and the paused reason are
        // not part of this text.
        return "FileTransfer{" +
                "actualHash='" + actualHash + '\'' +
                ", fileIdentifier='" + fileIdentifier + '\'' +
                ", bytesTransferred=" + bytesTransferred +
                ", fileSize=" + fileSize +
                ", status=" + status +
                ", id=" + id +
                ", lastUpdated=" + lastUpdated +
                ", downloadType=" + downloadType +
                ", expectedHash='" + expectedHash + '\'' +
                ", updateStatus=" + updateStatus +
                ", processUpdateStartTime=" + processUpdateStartTime +
                ", updateRetryCount=" + updateRetryCount +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBytesTransferred() {
        return bytesTransferred;
    }

    public void setBytesTransferred(int bytesTransferred) {
        this.bytesTransferred = bytesTransferred;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPausedReason(@PausedReason int reason) {
        this.reason = reason;
    }

    public @PausedReason int getPausedReason() {
        return reason;
    }

    public String getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(String fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public FileTransferObserver getObserver() {
        return observer;
    }

    public void setObserver(FileTransferObserver observer) {
        this.observer = observer;
    }

    public String getExpectedHash() {
        return expectedHash;
    }

    public void setExpectedHash(String expectedHash) {
        this.expectedHash = expectedHash;
    }

    public String getActualHash() {
        return actualHash;
    }

    public void setActualHash(String actualHash) {
        this.actualHash = actualHash;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public long getProcessUpdateStartTime() {
        return processUpdateStartTime;
    }

    public void setProcessUpdateStartTime(long processUpdateStartTime) {
        this.processUpdateStartTime = processUpdateStartTime;
    }

    public int getUpdateRetryCount() {
        return updateRetryCount;
    }

    public void setUpdateRetryCount(int updateRetryCount) {
        this.updateRetryCount = updateRetryCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileTransfer that = (FileTransfer) o;

        // Compares every persisted value except the observer, so two transfers that differ only in
        // their observer count as equal.
        return new EqualsBuilder()
                .append(bytesTransferred, that.bytesTransferred)
                .append(fileSize, that.fileSize)
                .append(status, that.status)
                .append(id, that.id)
                .append(lastUpdated, that.lastUpdated)
                .append(downloadType, that.downloadType)
                .append(updateStatus, that.updateStatus)
                .append(fileIdentifier, that.fileIdentifier)
                .append(expectedHash, that.expectedHash)
                .append(actualHash, that.actualHash)
                .append(reason, that.reason)
                .append(processUpdateStartTime, that.processUpdateStartTime)
                .append(updateRetryCount, that.updateRetryCount)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same set of fields that equals compares, with the observer again left out, so
        // equal objects produce equal hashes.
        return new HashCodeBuilder(17, 37)
                .append(fileIdentifier)
                .append(bytesTransferred)
                .append(fileSize)
                .append(status)
                .append(id)
                .append(lastUpdated)
                .append(downloadType)
                .append(expectedHash)
                .append(actualHash)
                .append(updateStatus)
                .append(reason)
                .append(processUpdateStartTime)
                .append(updateRetryCount)
                .toHashCode();
    }
    // ========================================
    // static transfer manipulation methods
    // ========================================
    
    /**
     * Starts new transfer in the database, ignoring any existing transfers 
     * with same file identifier.
     * @return uri of the inserted record
     */
    public static Uri startNewTransfer(FileTransfer transfer,
            ContentResolver resolver)
    {
        // Unlike firstOrCreateTransfer, this does no duplicate check, so calling it twice with the
        // same file identifier and hash inserts two rows.
        ALog.v("startNewTransfer");
        ALog.d(transfer.toString());
        
        // The values leave out _ID, because its writer adds nothing, so the database assigns the
        // new row's id.
        ContentValues values = DatabaseRecordMixins.valuesForRecord(transfer);
        Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
        // The id the database assigns is not copied back into the transfer object. Code that needs
        // the id afterwards must use the returned URI, for example with transferForUri.
        return resolver.insert(baseUri, values);
    }
    
    /**
     * Get all the Transfers in the database.
     * @return list of all the transfers in the database
     */
    public static List<FileTransfer> allTransfers(ContentResolver resolver)
    {
        Cursor c = null;
        try
        {
            // A null selection with null arguments and a null sort order returns every row in the
            // provider's default order.
            c = resolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
                    staticColumnProjection(), null, null, null );
            // Runs inside the try, so the finally block closes the cursor even if building the
            // records throws.
            return DatabaseRecordMixins.recordsFromCursor(c, staticFactory());
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
    
    /**
     * Writes every field except _ID into the row whose id is appended to the base URI. For
     * example, id 7 targets baseUri/7. Returns the row count reported by the resolver. An instance
     * made by the constructor keeps id 0 until it is loaded from a cursor, so its URI would end in
     * /0.
     */
    public int update(ContentResolver resolver)
    {
        ALog.v("WatchTransfer: update called. %s", toString());
        return resolver.update(
                DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon().appendPath(Integer.toString(getId())).build(), 
                DatabaseRecordMixins.valuesForRecord(this), null, null);
    }

    /**
     * Starts new transfer in the database unless a matching record already
     * exists, in which case the uri of the first match is returned.
     * If cursor came back null -- return null.
     * The uniqueness we are looking for is file_identifier and the expected hash.
     */
    public static Uri firstOrCreateTransfer(FileTransfer transfer,
                                            ContentResolver resolver) {
        // Matches on both the file identifier and the expected hash. A row with the same
        // identifier but a different hash does not count as a match, and a new row is inserted.
        ALog.v("firstOrCreateTransfer");
        ALog.d(transfer.toString());
        // query database for existing transfers
        Cursor cursor = null;
        try {
            // The sort order comes from defaultOrderBy(), which returns null, so the match picked
            // as "first" depends on the provider's default order.
            cursor = resolver.query(DatabaseRecordMixins.baseUriForTable(
                            staticFactory()), staticColumnProjection(),
                    FileTransfer.FILE_IDENTIFIER + " = ? " + "AND " +
                            FileTransfer.EXPECTED_HASH + " = ? ",
                    new String[]{
                            transfer.getFileIdentifier(),
                            transfer.getExpectedHash()},
                    transfer.defaultOrderBy());

            // With a null cursor, the method returns without inserting, so callers must handle a
            // null result as "nothing known".
            if (cursor == null)
                return null;

            // no duplicates in db -- write
            if (cursor.getCount() == 0) {
                // Inserts the same way as startNewTransfer. The returned URI comes straight from
                // the resolver.
                ALog.d("creating db record");
                ContentValues values =
                        DatabaseRecordMixins.valuesForRecord(transfer);
                Uri baseUri =
                        DatabaseRecordMixins.baseUriForTable(staticFactory());
                return resolver.insert(baseUri, values);
            }

            if (cursor.getCount() > 0) {
                // Logged as a warning even when exactly one match exists, which is the normal
                // existing-record case.
                ALog.w("cursor count = %d", cursor.getCount());
                // duplicates exist -- we don't really care if only one exists
                cursor.moveToFirst();
                // moveToFirst must come before this read, because a fresh cursor is positioned
                // before the first row. The id is taken from the first row only, and any further
                // matches are left in place.
                int firstId = DatabaseRecordMixins.idFromCursor(cursor);
                return DatabaseRecordMixins
                        .baseUriForTable(staticFactory()).buildUpon()
                        .appendPath(Integer.toString(firstId)).build();
            }

            // not created, but not null either.
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the status of the FileTransfer to 'processing' in the database.
     * This should be called when a FileTransfer begins updating.
     */
    public void setProcessingAndUpdateRetryCount(ContentResolver resolver)
    {
        // The steps change the in-memory fields first and then save them with one update, so a new
        // field change has to be placed before update() to be persisted.
        ALog.d("WatchTransfer: setProcessing called");
        setUpdateStatus(UPDATE_STATUS_APPLYING);
        // For example, a count of 2 becomes 3. The count is not reset here, so it keeps growing
        // across repeated processing attempts until some other caller sets it.
        updateRetryCount = updateRetryCount + 1;
        // Records wall-clock milliseconds, so the value can move if the device clock changes.
        setProcessUpdateStartTime(System.currentTimeMillis());
        // Targets the row by this object's id and ignores the returned row count.
        update(resolver);
    }
   
    /**
     * Works with a single-row URI, such as one returned by startNewTransfer or built by
     * transferForId, or with the table URI. In both cases it returns the first record read, or
     * null when the query matches no rows.
     */
    public static FileTransfer transferForUri(Uri uri,
            ContentResolver resolver)
    {
        Cursor c = null;
        try
        {
            // Uses the full static projection, so the positional reads in the record fields line
            // up with the returned columns.
            c = resolver.query(uri, staticColumnProjection(),
                    null, null, null );
            List<FileTransfer> results = 
                    DatabaseRecordMixins.recordsFromCursor(c, staticFactory());
            if (results.size() > 0)
            {
                return results.get(0);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
    
    public void removeTransfer(ContentResolver resolver)
    {
        ALog.v("removeTransfer");
        // Deletes by id path, so this works only on an instance whose id was loaded from the
        // database. The deleted count is not returned.
        resolver.delete(DatabaseRecordMixins.baseUriForTable(staticFactory())
                .buildUpon().appendPath(Integer.toString(id)).build(), null,
                null);
    }
    
    public static void removeAllTransfers(ContentResolver resolver)
    {
        ALog.v("removeAllTransfers");
        // A null selection with no arguments removes every transfer row.
        resolver.delete(DatabaseRecordMixins
                .baseUriForTable(staticFactory()),
                        null, null);
    }

    public static void removeAllTransfersForFileIdentifier(String fileIdentifier,
                                                   ContentResolver resolver)
    {
        ALog.v("removeAllTransfersForFileIdentifier");
        // Removes every row with this identifier, whatever its expected hash.
        // firstOrCreateTransfer, by contrast, matches on both values.
        resolver.delete(DatabaseRecordMixins
                        .baseUriForTable(staticFactory()),
                FileTransfer.FILE_IDENTIFIER + " = ? ",
                new String[] { fileIdentifier });
    }

    public static FileTransfer transferForFileIdentifier(String fileIdentifier,
                                           ContentResolver resolver)
    {
        Cursor c = null;
        try
        {
            // The sort order is null, so which row counts as first among several with this
            // identifier depends on the provider.
            c = resolver.query(DatabaseRecordMixins
                            .baseUriForTable(staticFactory()),
                    FileTransfer.staticColumnProjection(),
                    FileTransfer.FILE_IDENTIFIER + " = ? ",
                    new String[] { fileIdentifier },
                    null );

            // if there is more than one record with file_identifier, return the first
            List<FileTransfer> results =
                    DatabaseRecordMixins.recordsFromCursor(c,
                            FileTransfer.staticFactory());
            if (results.size() > 0)
            {
                return results.get(0);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    public static FileTransfer transferForId(int id, ContentResolver resolver)
    {
        // Builds the same baseUri/id form that update and removeTransfer use, then reuses
        // transferForUri for the query and cursor handling.
        Uri uri = DatabaseRecordMixins
                .baseUriForTable(staticFactory())
                .buildUpon().appendPath(Integer.toString(id)).build();
        return transferForUri(uri, resolver);
    }

    // ========================================
    // Database Record Method Implementations
    // ========================================

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        // Returns null for every input, so this record adds no custom URI queries.
        return null;
    }

    @Override
    public String tableName()
    {
        return TABLE_NAME;
    }

    @Override
    public Uri tableUri()
    {
        // Goes through the shared factory, so the instance and static paths build the same table
        // URI.
        return DatabaseRecordMixins.baseUriForTable(factory());
    }

    @Override
    public String[] columnProjection()
    {
        // Returns the shared static array, so changing its contents would alter the projection for
        // every query.
        return staticColumnProjection();
    }

    @Override
    public String defaultOrderBy()
    {
        // A null order makes the provider pick the row order, and firstOrCreateTransfer passes
        // this value as its sort order.
        return null;
    }

    @Override
    public String indexColumn()
    {
        // Matches the _ID column that the first record field reads at position 0.
        return BaseColumns._ID;
    }

    @Override
    public DatabaseRecordFactory factory()
    {
        // Every instance returns the same static factory created in the static initializer.
        return staticFactory();
    }

    @Override
    public List<RecordField> recordFields()
    {
        // Returns the shared static list itself, so changes made through it affect every
        // FileTransfer and would put the column projection out of step with the fields.
        return recordFields;
    }

    public static String[] staticColumnProjection()
    {
        // Assigned in the static initializer, which finishes before any static method can run, so
        // callers never see it unset.
        return columnProjection;
    }
    
    public static DatabaseRecordFactory staticFactory()
    {
        return databaseRecordFactory;
    }
}
