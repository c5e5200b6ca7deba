/*
 * Holds a firmware description (version, status, local directory, name and file metadata) that is
 * sent as a message payload and also kept as a single row in the firmware_profile table through a
 * content resolver. The static block registers one RecordField per stored column. Those fields
 * drive both reading rows back and building ContentValues for writes, and the column projection is
 * derived from them once at class load. firmwareProfile reads the stored row or falls back to a
 * blank profile, and save updates that row or inserts it when the table is empty. The file
 * metadata travels with the object but has no column, so it is neither persisted nor compared in
 * equals.
 */
package com.galteria.data.object.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FirmwareProfile extends MessagePayload implements Serializable, Parcelable, DatabaseRecord {
    private static final long serialVersionUID = 10L;

    /**
     * Indicates that the firmware is the latest
     * available for a given device
     */
    public static final int STATUS_CURRENT = 0;

    /**
     * Indictes that the firmware is NOT the lastest
     * available for a given device.
     */
    public static final int STATUS_OLD = 1;

    /**
     * Column names for the persisted fields; each RecordField below reports one of these as its
     * columnName, which is also the key it writes into ContentValues.
     */
    final static public String VERSION = "version";
    final static public String STATUS = "status";
    final static public String LOCAL_DIRECTORY = "local_directory";
    final static public String NAME = "name";
    FileMetadata fileMetadata;
    String version;
    int status;
    String localDirectory;
    String name;

    public FileMetadata getFileMetadata() {
        return fileMetadata;
    }

    public void setFileMetadata(FileMetadata mFileMetadata) {
        this.fileMetadata = mFileMetadata;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    public void setLocalDirectory(String localDirectory) {
        this.localDirectory = localDirectory;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the first record the shared factory builds from the cursor, or null when the cursor
     * is null or has no rows; the cursor stays open, so the caller must close it.
     */
    private static FirmwareProfile firstFirmwareProfileFromCursor(Cursor c) {
        return ((c != null) && (c.getCount() > 0)
                ? DatabaseRecordMixins.<FirmwareProfile>recordsFromCursor(c, staticFactory()).get(0) : null);
    }

    /**
     * Treats the table as holding at most one profile: the update has no selection, so it rewrites
     * every row, and its row count picks the next step. Zero means the table is empty and the
     * values are inserted instead; one means the update already stored them; more than one is
     * logged and raised as a RuntimeException.
     */
    public void save(ContentResolver cr) {
        ContentValues cv = DatabaseRecordMixins.valuesForRecord(this);
        Uri requestedUri = DatabaseRecordMixins.baseUriForTable(this.factory());
        int result = cr.update(DatabaseRecordMixins.baseUriForTable(factory()), cv, null, null);
        if(result == 0){
            cr.insert(requestedUri, cv);
        }
        else if(result == 1){
        }
        else if(result > 1){
            ALog.e("Attempting to save FirmwareProfile and there is more than one row in the table.");
            throw new RuntimeException("Attempting to save FirmwareProfile and there is more than one row in the table.");
        }
    }

    /**
     * Reads every row with the static projection and keeps only the first, closing the cursor
     * before returning. When nothing is stored, callers get a new profile whose version is the
     * empty string and whose other fields are defaults (status 0, which equals STATUS_CURRENT), so
     * the result is never null.
     */
    public static FirmwareProfile firmwareProfile(ContentResolver cr){
        final Cursor c = cr.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
                FirmwareProfile.staticColumnProjection(), null, null, null);

        FirmwareProfile fp = firstFirmwareProfileFromCursor(c);
        if (c != null) {
            c.close();
        }
        if(fp == null){
            fp = new FirmwareProfile();
            fp.setVersion("");
        }
        return fp;
    }


    @Override
    public String tableName() {
        return "firmware_profile";
    }

    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(this.factory());
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String[] columnProjection() {
        return new String[0];
    }

    /**
     * Built once at class load from recordFields and shared by every query that passes
     * staticColumnProjection.
     */
    private static String[] columnProjection;

    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    private static final List<RecordField> recordFields =
            new LinkedList<>();

    static{
        // Each assignFromCursor reads a fixed column index (0 for version through 3 for name), so
        // the cursor's columns must arrive in the order these fields are added; moving or
        // inserting a field means renumbering those indexes.
        recordFields.add(new RecordField<FirmwareProfile>() {
            @Override
            public String columnName() {
                return VERSION;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FirmwareProfile fp, Cursor c) {
                fp.setVersion(c.getString(0));
            }

            @Override
            public void writeToContentValues(FirmwareProfile fp, ContentValues cv) {
                cv.put(columnName(), fp.getVersion());
            }
        });
        recordFields.add(new RecordField<FirmwareProfile>() {
            @Override
            public String columnName() {
                return STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(FirmwareProfile fp, Cursor c) {
                fp.setStatus(c.getInt(1));
            }

            @Override
            public void writeToContentValues(FirmwareProfile fp, ContentValues cv) {
                cv.put(columnName(), fp.getStatus());
            }
        });
        recordFields.add(new RecordField<FirmwareProfile>() {
            @Override
            public String columnName() {
                return LOCAL_DIRECTORY;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FirmwareProfile fp, Cursor c) {
                fp.setLocalDirectory(c.getString(2));
            }

            @Override
            public void writeToContentValues(FirmwareProfile fp, ContentValues cv) {
                cv.put(columnName(), fp.getLocalDirectory());
            }
        });
        recordFields.add(new RecordField<FirmwareProfile>() {
            @Override
            public String columnName() {
                return NAME;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(FirmwareProfile fp, Cursor c) {
                fp.setName(c.getString(3));
            }

            @Override
            public void writeToContentValues(FirmwareProfile fp, ContentValues cv) {
                cv.put(columnName(), fp.getName());
            }
        });
        // Runs after all four fields are added, so the projection covers every stored column.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }

    /**
     * One shared factory hands out empty instances for DatabaseRecordMixins to fill from cursors;
     * factory() and staticFactory() both return it.
     */
    private static DatabaseRecordFactory databaseRecordFactory =
            new DatabaseRecordFactory() {
                @Override
                public DatabaseRecord getRecordInstance() {
                    return new FirmwareProfile();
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
    public String defaultOrderBy() {
        return "_id";
    }

    @Override
    public String indexColumn() {
        return "_id";
    }

    /**
     * Parcel decoding is delegated to unpackParcel; newArray returns a FirmwareProfile array,
     * which is still a valid MessagePayload array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel pc) {
            return unpackParcel(pc);
        }

        @Override
        public FirmwareProfile[] newArray(int size) {
            return new FirmwareProfile[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        // Equality needs the same runtime class, equal superclass state and equal version, status,
        // local directory and name; fileMetadata is left out.
        boolean rv = false;
        if(obj == null){
        }
        else if(obj == this) {
            rv = true;
        }else if(obj.getClass() != getClass()) {
        }else {
            FirmwareProfile se = (FirmwareProfile) obj;
            EqualsBuilder eb = new EqualsBuilder();
            eb.appendSuper(super.equals(obj));
            eb.append(version, se.version);
            eb.append(status, se.status);
            eb.append(localDirectory, se.localDirectory);
            eb.append(name, se.name);
            rv = eb.isEquals();
        }
        return rv;
    }

    @Override
    public int hashCode(){
        // No fields are appended, so every profile hashes to the same value, which keeps hashCode
        // in line with equals whichever fields differ.
        HashCodeBuilder hcb = new HashCodeBuilder(31, 11);
        hcb.toHashCode();
        return hcb.toHashCode();
    }
}
