/*
 * Persists firmware changes as rows of the firmware_changes table reached through an Android
 * ContentResolver. The static recordFields list maps each column to a field, giving its SQL type,
 * how to read it from a cursor and how to write it into ContentValues; the projection and factory
 * derived from it drive every query here. allFirmwareChanges reads the whole table,
 * firstOrCreateFirmwareChange returns the row for a version or inserts one, and
 * firmwareChangeForUri reads back the row at a URI. Each query closes its cursor in a finally
 * block.
 */
package com.galteria.data.object.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A DB record of a firmware change for persisting
 */
public class FirmwareChange implements DatabaseRecord {

  public static final String STATUS = "status";

  public static final String VERSION = "version";

  public static final String LOCAL_DIRECTORY = "local_directory";

  public static final String DOWNLOAD_ID = "download_id";

  /**
   * Equals the int default 0, so a record built without setStatus counts as downloading.
   */
  public static final int STATUS_DOWNLOADING = 0;

  public static final int STATUS_FINISHED = 1;

  String version;

  int status;

  String localDirectory;

  /**
   * Mirrors the _id column; it is filled only when read from a cursor and is never written into
   * ContentValues.
   */
  int id;

  int downloadId;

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

  /**
   * No selection or sort order is given, so every row is returned in the provider's order; the
   * cursor is closed even when mapping throws.
   */
  public static List<FirmwareChange> allFirmwareChanges(ContentResolver contentResolver) {
    Cursor c = null;
    try {
      c = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
          staticColumnProjection(),
          null, null, null);
      return DatabaseRecordMixins.recordsFromCursor(c, staticFactory());
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Looks up rows by version, ordered by _id ascending, so with duplicates the lowest id wins.
   * Example: if a row with that version has _id 7, the result is the table URI with 7 appended and
   * nothing is inserted; with no match the record's values are inserted and the provider's URI for
   * the new row is returned. A negative count yields null.
   */
  public static Uri firstOrCreateFirmwareChange(FirmwareChange firmwareChange,
                                                ContentResolver contentResolver) {
    Cursor c = null;
    try {
      c = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
          staticColumnProjection(),
          VERSION + " = ? ", new String[]{firmwareChange.version},
          firmwareChange.defaultOrderBy());
      if (c.getCount() == 0) {
        ContentValues cv = DatabaseRecordMixins.valuesForRecord(firmwareChange);
        Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
        return contentResolver.insert(baseUri, cv);
      } else if(c.getCount() < 0) {
        return null;
      } else {
        // A fresh cursor sits before its first row, so this move is needed before the id can be
        // read.
        c.moveToFirst();
        int id = DatabaseRecordMixins.idFromCursor(c);
        return DatabaseRecordMixins.baseUriForTable(staticFactory()).buildUpon().
            appendPath(Integer.toString(id)).build();
      }
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Returns the first record mapped from the URI's cursor, or null when the cursor yields no rows.
   */
  public static FirmwareChange firmwareChangeForUri(final Uri firmwareUri, ContentResolver contentResolver) {
    Cursor c = null;
    try {
      c = contentResolver.query(firmwareUri,
          staticColumnProjection(),
          null, null, null);
      List<FirmwareChange> cs = DatabaseRecordMixins.recordsFromCursor(c, staticFactory());
      if (cs.size() > 0) {
        return cs.get(0);
      }
      return null;
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  @Override
  public String tableName() {
    return "firmware_changes";
  }

  @Override
  public Uri tableUri() {
    return DatabaseRecordMixins.baseUriForTable(factory());
  }

  /**
   * Returns null for every URI, so this table adds no custom query handling.
   */
  @Override
  public Cursor handleCustomUriQuery(Uri uri, String[] columns, String selection,
                                     String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String[] columnProjection() {
    return staticColumnProjection();
  }

  /**
   * The order of the adds below matches the fixed cursor indexes each field reads: version 0,
   * status 1, local_directory 2, download_id 3, _id 4. Those indexes assume the cursor returns
   * columns in this order, so inserting or reordering a field means renumbering every getter.
   */
  private static final List<RecordField> recordFields = new LinkedList<RecordField>();


  static {
    recordFields.add(new RecordField<FirmwareChange>() {
      @Override
      public String columnName() {
        return VERSION;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(FirmwareChange object, Cursor cursor) {
        object.setVersion(cursor.getString(0));
      }

      @Override
      public void writeToContentValues(FirmwareChange object, ContentValues cv) {
        cv.put(columnName(), object.getVersion());
      }
    });

    recordFields.add(new RecordField<FirmwareChange>() {
      @Override
      public String columnName() {
        return STATUS;
      }

      @Override
      public String createType() {
        return "INTEGER";
      }

      @Override
      public void assignFromCursor(FirmwareChange object, Cursor cursor) {
        object.setStatus(cursor.getInt(1));
      }

      @Override
      public void writeToContentValues(FirmwareChange object, ContentValues cv) {
        cv.put(columnName(), object.getStatus());
      }
    });

    recordFields.add(new RecordField<FirmwareChange>() {
      @Override
      public String columnName() {
        return LOCAL_DIRECTORY;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(FirmwareChange object, Cursor cursor) {
        object.setLocalDirectory(cursor.getString(2));
      }

      @Override
      public void writeToContentValues(FirmwareChange object,
                                       ContentValues cv) {
        cv.put(columnName(), object.getLocalDirectory());
      }
    });

    recordFields.add(new RecordField<FirmwareChange>() {
      @Override
      public String columnName() {
        return DOWNLOAD_ID;
      }

      @Override
      public String createType() {
        return "Integer";
      }

      @Override
      public void assignFromCursor(FirmwareChange object, Cursor cursor) {
        object.setDownloadId(cursor.getInt(3));
      }

      @Override
      public void writeToContentValues(FirmwareChange object,
                                       ContentValues cv) {
        cv.put(columnName(), object.getDownloadId());
      }
    });

    recordFields.add(new RecordField<FirmwareChange>() {
      @Override
      public String columnName() {
        return "_id";
      }

      @Override
      public String createType() {
        return "INTEGER";
      }

      @Override
      public void assignFromCursor(FirmwareChange object, Cursor cursor) {
        object.setId(cursor.getInt(4));
      }

      @Override
      public void writeToContentValues(FirmwareChange object, ContentValues cv) {
        // the id is assigned by the database
      }
    });
  }

  /**
   * Declared after the static block so it is initialized after all five fields are added; Java
   * runs static initializers in textual order, and moving this above the block would build the
   * projection from an empty list.
   */
  private static String[] columnProjection =
      DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

  public static String[] staticColumnProjection() {
    return columnProjection;
  }

  @Override
  public List<RecordField> recordFields() {
    return recordFields;
  }

  /**
   * Supplies new empty FirmwareChange objects; it is the factory passed to every
   * DatabaseRecordMixins call in this class.
   */
  private static DatabaseRecordFactory databaseRecordFactory = new DatabaseRecordFactory() {
    @Override
    public DatabaseRecord getRecordInstance() {
      return new FirmwareChange();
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
   * Equality excludes id, so a record before insert equals the same record read back with its
   * assigned _id; hashCode uses the same four fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    FirmwareChange that = (FirmwareChange) o;

    return new EqualsBuilder()
        .append(status, that.status)
        .append(downloadId, that.downloadId)
        .append(version, that.version)
        .append(localDirectory, that.localDirectory)
        .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
        .append(version)
        .append(status)
        .append(localDirectory)
        .append(downloadId)
        .toHashCode();
  }
}
