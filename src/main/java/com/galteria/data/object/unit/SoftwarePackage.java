/*
 * Describes an installable package (file metadata, install destination, destination file name,
 * package name and version) as a message payload that can be parcelled, Java-serialized and stored
 * as one database row. A static initializer builds one RecordField per stored column in a fixed
 * order, then derives the column projection from that list and creates a factory for blank
 * instances. Each RecordField reads its value from the cursor by position but writes it by column
 * name through ContentValues, so rows load correctly only when the cursor's columns follow the
 * list order. The table name, field list, projection and factory are static and shared by every
 * instance.
 */
package com.galteria.data.object.unit;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.FileMetadata;
import com.galteria.communication.notifications.Utilities;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SoftwarePackage extends MessagePayload
    implements Serializable, Parcelable, DatabaseRecord {

  /**
   * Rebuilds a payload from a parcel through unpackParcel; newArray creates a SoftwarePackage
   * array behind the MessagePayload type, so at run time that array accepts only SoftwarePackage
   * elements.
   */
  public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
    @Override
    public MessagePayload createFromParcel(Parcel source) {
      return unpackParcel(source);
    }

    @Override
    public MessagePayload[] newArray(int size) {
      return new SoftwarePackage[size];
    }
  };

  /**
   * Changing this value makes earlier Java-serialized SoftwarePackage objects fail to deserialize
   * with an InvalidClassException.
   */
  private static final long serialVersionUID = 21L;

  private FileMetadata fileMetadata;
  private InstallDestination destination;
  private String destinationFileName;
  private String packageName;
  private String version;

  /**
   * Stored in the database as a Java-serialized blob, and enum serialization records the constant
   * name, so renaming a constant stops older rows from decoding while reordering the constants
   * does not.
   */
  public enum InstallDestination {
    SYSTEM_APP, STANDARD_APP
  }

  public FileMetadata getFileMetadata() {
    return fileMetadata;
  }

  public void setFileMetadata(FileMetadata fileMetadata) {
    this.fileMetadata = fileMetadata;
  }

  public InstallDestination getDestination() {
    return destination;
  }

  public void setDestination(InstallDestination destination) {
    this.destination = destination;
  }

  public String getDestinationFileName() {
    return destinationFileName;
  }

  public void setDestinationFileName(String destinationFileName) {
    this.destinationFileName = destinationFileName;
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact runtime class match rather than instanceof, so a subclass instance never equals a
    // SoftwarePackage.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SoftwarePackage that = (SoftwarePackage) o;
    // Inherited MessagePayload state must match before all five fields are compared; EqualsBuilder
    // treats two nulls as equal.
    return new EqualsBuilder().appendSuper(super.equals(o))
        .append(fileMetadata, that.fileMetadata).append(destination, that.destination)
        .append(destinationFileName, that.destinationFileName)
        .append(packageName, that.packageName).append(version, that.version).isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, including the superclass hash, so equal
    // packages get equal hashes; HashCodeBuilder needs its seed and multiplier to be odd.
    return new HashCodeBuilder(17, 37).appendSuper(super.hashCode()).append(fileMetadata)
        .append(destination).append(destinationFileName).append(packageName).append(version)
        .toHashCode();
  }

  public static final String TABLE_NAME = "software_packages";

  /**
   * Column names in the software_packages table; each one is returned by exactly one RecordField
   * below and is used as its ContentValues key when writing.
   */
  public static final String FILE_METADATA = "file_metadata";
  public static final String DESTINATION = "destination";
  public static final String DESTINATION_FILE_NAME = "destination_file_name";
  public static final String PACKAGE_NAME = "package_name";
  public static final String VERSION = "version";

  /**
   * Set once in the static initializer, from recordFields, after all five fields have been added.
   */
  private static String[] columnProjection;

  /**
   * One ordered list shared by every instance, and recordFields() hands out this same mutable
   * list. Position order must match the cursor indices 0 to 4 used by assignFromCursor, so
   * inserting or moving a field shifts every later index.
   */
  private static final List<RecordField> recordFields = new LinkedList<RecordField>();

  private static DatabaseRecordFactory databaseRecordFactory;

  static {
    recordFields.add(new RecordField<SoftwarePackage>() {

      @Override
      public String columnName() {
        return FILE_METADATA;
      }

      @Override
      public String createType() {
        return "BLOB";
      }

      @Override
      public void assignFromCursor(SoftwarePackage object, Cursor cursor) {
        // Column 0 is read by position, not by name, so the cursor must put this column first. The
        // bytes are the encodeWithSerialization output written below, decoded through
        // MessagePayload.decode and cast back to FileMetadata.
        final byte[] bytes = cursor.getBlob(0);
        object.fileMetadata = (FileMetadata) MessagePayload.decode(bytes);
      }

      @Override
      public void writeToContentValues(SoftwarePackage object, ContentValues values) {
        // Precondition: fileMetadata must be set, because a null value throws NullPointerException
        // here when the row is written.
        values.put(columnName(), object.getFileMetadata().encodeWithSerialization());
      }

    });

    recordFields.add(new RecordField<SoftwarePackage>() {

      @Override
      public String columnName() {
        return DESTINATION;
      }

      @Override
      public String createType() {
        return "BLOB";
      }

      @Override
      public void assignFromCursor(SoftwarePackage object, Cursor cursor) {
        // Column 1 is read by position. The enum was written with
        // Utilities.encodeWithSerialization, so it is read back with the matching Utilities.decode
        // and then cast.
        object.setDestination((InstallDestination) Utilities.decode(cursor.getBlob(1)));
      }

      @Override
      public void writeToContentValues(SoftwarePackage object, ContentValues values) {
        values.put(columnName(), Utilities.encodeWithSerialization(object.getDestination()));
      }

    });

    recordFields.add(new RecordField<SoftwarePackage>() {

      @Override
      public String columnName() {
        return DESTINATION_FILE_NAME;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(SoftwarePackage object, Cursor cursor) {
        // Columns 2 to 4 are plain TEXT, read by position like the blobs above and written as
        // strings directly.
        object.setDestinationFileName(cursor.getString(2));
      }

      @Override
      public void writeToContentValues(SoftwarePackage object, ContentValues values) {
        values.put(columnName(), object.getDestinationFileName());
      }

    });

    recordFields.add(new RecordField<SoftwarePackage>() {

      @Override
      public String columnName() {
        return PACKAGE_NAME;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(SoftwarePackage object, Cursor cursor) {
        object.setPackageName(cursor.getString(3));
      }

      @Override
      public void writeToContentValues(SoftwarePackage object, ContentValues values) {
        values.put(columnName(), object.getPackageName());
      }

    });

    recordFields.add(new RecordField<SoftwarePackage>() {

      @Override
      public String columnName() {
        return VERSION;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(SoftwarePackage object, Cursor cursor) {
        object.setVersion(cursor.getString(4));
      }

      @Override
      public void writeToContentValues(SoftwarePackage object, ContentValues values) {
        values.put(columnName(), object.getVersion());
      }

    });

    // Must run after every field has been added, because the projection is derived from the list
    // as it stands at this point.
    columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

    // Each call produces a new, empty SoftwarePackage.
    databaseRecordFactory = new DatabaseRecordFactory() {

      @Override
      public DatabaseRecord getRecordInstance() {
        return new SoftwarePackage();
      }

    };
  }

  @Override
  public List<RecordField> recordFields() {
    return recordFields;
  }

  @Override
  public DatabaseRecordFactory factory() {
    return staticFactory();
  }

  public static DatabaseRecordFactory staticFactory() {
    return databaseRecordFactory;
  }

  @Override
  public String defaultOrderBy() {
    return null;
  }

  @Override
  public String indexColumn() {
    // Rows are keyed by the standard _id column.
    return BaseColumns._ID;
  }

  @Override
  public Uri tableUri() {
    // Every instance passes the same static factory, so every instance asks for the URI of the
    // same table.
    return DatabaseRecordMixins.baseUriForTable(staticFactory());
  }

  @Override
  public String tableName() {
    return TABLE_NAME;
  }

  @Override
  public String[] columnProjection() {
    return staticColumnProjection();
  }

  public static String[] staticColumnProjection() {
    return columnProjection;
  }

  @Override
  public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // No custom URI is handled: every call returns null whatever the arguments.
    return null;
  }
}
