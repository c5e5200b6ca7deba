/*
 * Holds a list of SoftwarePackage entries, a list of strings in userApplicationList and a version,
 * as a Java-serializable message payload backed by a database table. Only version has a
 * RecordField, so the table mapping covers that one column, while equals and hashCode compare all
 * three fields. softwareProfile reads the first row of the table, or returns a fresh empty profile
 * when there is none. save keeps the table at a single row: it issues an update with no selection,
 * inserts only when that update reports zero rows, and fails when it reports more than one.
 */
package com.galteria.data.object.unit;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SoftwareProfile extends MessagePayload implements Serializable, DatabaseRecord {

  /**
   * Package-private and not mapped by any RecordField, so neither list is among the columns this
   * class describes for the table.
   */
  List<SoftwarePackage> softwarePackages;
  List<String> userApplicationList;

  String version;

  /**
   * Changing this value breaks reading earlier Java-serialized profiles.
   */
  private static final long serialVersionUID = 289465L;

  public List<String> getUserApplicationList() {
    return userApplicationList;
  }

  public void setUserApplicationList(List<String> userApplicationList) {
    this.userApplicationList = userApplicationList;
  }

  public List<SoftwarePackage> getSoftwarePackages() {
    return softwarePackages;
  }

  public void setSoftwarePackages(List<SoftwarePackage> softwarePackages) {
    this.softwarePackages = softwarePackages;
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
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SoftwareProfile that = (SoftwareProfile) o;
    // The lists are compared element by element through List.equals, so package order matters and
    // each SoftwarePackage is compared with its own equals.
    return new EqualsBuilder().appendSuper(super.equals(o))
        .append(softwarePackages, that.softwarePackages).append(version, that.version)
        .append(userApplicationList, that.userApplicationList).isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37).appendSuper(super.hashCode())
        .append(softwarePackages).append(version).append(userApplicationList).toHashCode();
  }

  /**
   * Column name of the only persisted field.
   */
  public static final String VERSION = "version";

  private static final List<RecordField> recordFields = new LinkedList<RecordField>();
  private static String[] columnProjection;
  private static DatabaseRecordFactory databaseRecordFactory;

  static {
    recordFields.add(new RecordField<SoftwareProfile>() {

      @Override
      public String columnName() {
        return VERSION;
      }

      @Override
      public String createType() {
        return "TEXT";
      }

      @Override
      public void assignFromCursor(SoftwareProfile object, Cursor cursor) {
        // Column 0 by position, since version is the only field in the list.
        object.setVersion(cursor.getString(0));
      }

      @Override
      public void writeToContentValues(SoftwareProfile object, ContentValues values) {
        values.put(columnName(), object.getVersion());
      }

    });

    // Built after the single field has been added; softwareProfile queries with this projection.
    columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

    databaseRecordFactory = new DatabaseRecordFactory() {

      @Override
      public DatabaseRecord getRecordInstance() {
        return new SoftwareProfile();
      }

    };
  }

  /*
   * Implement DatabaseRecord
   */

  private static SoftwareProfile firstSoftwareProfileFromCursor(Cursor cursor) {
    // Stays null for a null cursor or one with no rows, so nothing is read. The cursor is left
    // open for the caller to close.
    List<? extends DatabaseRecord> softwareProfiles = null;
    if (cursor != null && cursor.getCount() > 0) {
      softwareProfiles = DatabaseRecordMixins.recordsFromCursor(cursor, SoftwareProfile
          .staticFactory());
    }
    // Only the first record is used; any further rows are ignored.
    return (softwareProfiles != null) ? (SoftwareProfile) softwareProfiles.get(0) : null;
  }

  @Override
  public String tableName() {
    // The table name appears only here; no constant holds it.
    return "software_profile";
  }

  @Override
  public Uri tableUri() {
    return DatabaseRecordMixins.baseUriForTable(factory());
  }

  @Override
  public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String[] columnProjection() {
    return new String[0];
  }

  public static String[] staticColumnProjection() {
    return columnProjection;
  }

  @Override
  public String defaultOrderBy() {
    return null;
  }

  @Override
  public String indexColumn() {
    return BaseColumns._ID;
  }

  public static DatabaseRecordFactory staticFactory() {
    return databaseRecordFactory;
  }

  @Override
  public List<RecordField> recordFields() {
    return recordFields;
  }

  @Override
  public DatabaseRecordFactory factory() {
    return staticFactory();
  }

  /**
   * Saves this profile, inserting a row when none was updated.
   */

  public void save(ContentResolver contentResolver) {
    ContentValues values = DatabaseRecordMixins.valuesForRecord(this);
    Uri baseUri = DatabaseRecordMixins.baseUriForTable(this.factory());
    // No selection is passed, so the update is not limited to any particular row of the table.
    int rowsUpdated = contentResolver.update(DatabaseRecordMixins.baseUriForTable(this.factory()),
        values, null, null);
    // Example: on an empty table the update reports 0 and the values are inserted as the first
    // row. The next save updates that row and gets 1, which needs no action. A negative count
    // matches no branch and is ignored.
    if (rowsUpdated == 0) {
      contentResolver.insert(baseUri, values);
    } else if (rowsUpdated == 1) {
      // update worked as expected.
    } else if (rowsUpdated > 1) {
      // something went wrong.
      ALog.e("Attempting to save SoftwareProfile and there is more than one row in the table.");
      // More than one updated row breaks the single-row rule, so saving logs the problem and then
      // stops with an exception.
      throw new RuntimeException("Attempting to save SoftwareProfile and there is more than one " +
          "row in the table.");
    }
  }

  public static SoftwareProfile softwareProfile(ContentResolver contentResolver) {
    // Reads the whole table with no selection or sort order, so which row comes first is decided
    // by the provider.
    Cursor c = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
        staticColumnProjection(), null, null, null);
    SoftwareProfile softwareProfile = firstSoftwareProfileFromCursor(c);
    // ContentResolver.query can return null, hence the check. The cursor is closed here because
    // firstSoftwareProfileFromCursor leaves it open.
    if (c != null) {
      c.close();
    }
    // Never returns null: a missing or empty table yields a new profile whose three fields are all
    // null.
    if (softwareProfile == null) {
      softwareProfile = new SoftwareProfile();
    }
    return softwareProfile;
  }
}
