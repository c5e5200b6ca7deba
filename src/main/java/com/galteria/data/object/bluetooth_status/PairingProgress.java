/*
 * Keeps one row of Bluetooth pairing state in a table reached through a ContentResolver. The row
 * holds a numeric status, a free-text extra, a device name and address, and a separate BLE device
 * name and address. A static list of field descriptors maps each Java field to a column, its SQL
 * type, how it is written to ContentValues and how it is read from a Cursor. The column projection
 * is derived from that list. The static update helpers load the current row with pairingProgress,
 * change some fields and write the whole record back with save, which updates the row or inserts
 * it when the table is empty.
 */
package com.galteria.data.object.bluetooth_status;

import android.bluetooth.BluetoothAdapter;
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

public class PairingProgress implements DatabaseRecord {

    public static final String TABLE_NAME = "pairing_progress";
    public static final String CONNECTION_FAILED_INTENT = "com.galteria.GattClientConnection.failure";

    /**
     * Zero is also the default int value, so a freshly constructed PairingProgress already reads
     * as not paired before any setter runs.
     */
    public static final int PAIRING_STATUS_NOT_PAIRED = 0;

    /**
     * Status codes are stored as plain integers in the pairing_status column, and their numbers do
     * not follow declaration order (DEVICE_CONNECTED_BL2 is 3 while
     * ADVERTISING_GATT_WAITING_BL2_MESSAGE is 4). Compare against these constants rather than
     * ranges, and never renumber them, or rows already stored would be read back as a different
     * status.
     */
    public static final int PAIRING_STATUS_ADVERTISING_BL2 = 1;
    public static final int PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE = 4;
    public static final int PAIRING_STATUS_RECEIVED_BOND_REQUEST_BL2 = 2;
    public static final int PAIRING_STATUS_DEVICE_CONNECTED_BL2 = 3;

    public static final int PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE = 5;
    public static final int PAIRING_STATUS_BLE_PAIRING_REQUEST = 6;
    public static final int PAIRING_STATUS_PAIRED_TO_IOS_DEVICE = 7;

    /**
     * These strings are the table's column names, used by the field descriptors below; renaming
     * one changes the schema that is read and written.
     */
    public static final String PAIRING_STATUS ="pairing_status";
    public static final String PAIRING_EXTRA = "pairing_extra";
    public static final String PAIRING_DEVICE_ADDRESS = "device_address";
    public static final String PAIRING_DEVICE_NAME = "device_name";
    public static final String PAIRING_BLE_DEVICE_NAME = "ble_device_name";
    public static final String PAIRING_BLE_DEVICE_ADDRESS = "ble_device_address";

    private int pairingStatus;
    private String pairingExtra;
    private String pairedDeviceAddress;
    private String pairedDeviceName;
    private String pairedBleDeviceName;
    private String pairedBleDeviceAddress;





    /**
     * Filled once by the static block below and shared by every instance through recordFields();
     * each entry ties one column to its SQL type and to the getter and setter used when writing
     * and reading.
     */
    private static final List<RecordField> recordFields;
    static {
        recordFields = new LinkedList<RecordField>();
        //Place class specific field registrations here

        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_STATUS;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairingStatus());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairingStatus(cursor.getInt(index));
            }

            @Override
            public String createType() {
                return "INTEGER";
            }
        });


        // This and the following descriptors repeat the same pattern for the String fields,
        // reading with Cursor.getString and declaring TEXT; a new field needs its own descriptor
        // here or it is never stored or loaded.
        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_EXTRA;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairingExtra());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairingExtra(cursor.getString(index));
            }

            @Override
            public String createType() {
                return "TEXT";
            }
        });


        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_DEVICE_ADDRESS;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairedDeviceAddress());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairedDeviceAddress(cursor.getString(index));
            }

            @Override
            public String createType() {
                return "TEXT";
            }
        });


        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_DEVICE_NAME;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairedDeviceName());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairedDeviceName(cursor.getString(index));
            }

            @Override
            public String createType() {
                return "TEXT";
            }
        });


        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_BLE_DEVICE_NAME;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairedBleDeviceName());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairedBleDeviceName(cursor.getString(index));
            }

            @Override
            public String createType() {
                return "TEXT";
            }
        });

        recordFields.add(new RecordFieldSet<PairingProgress>() {
            @Override
            public String columnName() {
                return PAIRING_BLE_DEVICE_ADDRESS;
            }

            @Override
            public void writeToContentValues(PairingProgress object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairedBleDeviceAddress());
            }

            @Override
            public void assignFromCursorColumn(PairingProgress object, Cursor cursor, int index) {
                object.setPairedBleDeviceAddress(cursor.getString(index));
            }

            @Override
            public String createType() {
                return "TEXT";
            }
        });


    }

    public PairingProgress() { }

    public int getPairingStatus() {
        return this.pairingStatus;
    }

    public void setPairingStatus(int pairingStatus) {
        this.pairingStatus = pairingStatus;
    }

    public String getPairingExtra() {
        return pairingExtra;
    }

    public void setPairingExtra(String pairingExtra) {
        this.pairingExtra = pairingExtra;
    }

    public String getPairedDeviceAddress() {
        return pairedDeviceAddress;
    }

    public void setPairedDeviceAddress(String pairedDeviceAddress) {
        this.pairedDeviceAddress = pairedDeviceAddress;
    }

    public String getPairedDeviceName() {
        return pairedDeviceName;
    }

    public void setPairedDeviceName(String pairedDeviceName) {
        this.pairedDeviceName = pairedDeviceName;
    }

    public String getPairedBleDeviceName() {
        return pairedBleDeviceName;
    }

    public void setPairedBleDeviceName(String pairedBleDeviceName) {this.pairedBleDeviceName = pairedBleDeviceName;}

    public String getPairedBleDeviceAddress() {return pairedBleDeviceAddress;}

    public void setPairedBleDeviceAddress(String pairedBleDeviceAddress) {this.pairedBleDeviceAddress = pairedBleDeviceAddress;}


    /**
     * Read-modify-write: loads the stored row (or a not-paired default), replaces only status and
     * extra, and saves, so device and BLE fields already stored are written back as they were
     * loaded.
     */
    public static void updateStatus(int pairingStatus, String pairingExtra, ContentResolver contentResolver){
        PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
        pairingProgress.setPairingStatus(pairingStatus);
        pairingProgress.setPairingExtra(pairingExtra);
        pairingProgress.save(contentResolver);
    }

    /**
     * Starts from a new object rather than the stored row, so no earlier value is carried into
     * what is saved; every field is set to not paired or null, and save then overwrites the
     * existing row or inserts one.
     */
    public static void resetStatus( ContentResolver contentResolver) {
        PairingProgress pairingProgress = new PairingProgress();
        pairingProgress.setPairingStatus(PAIRING_STATUS_NOT_PAIRED);
        pairingProgress.setPairingExtra(null);
        pairingProgress.setPairedDeviceName(null);
        pairingProgress.setPairedDeviceAddress(null);
        pairingProgress.setPairedBleDeviceAddress(null);
        pairingProgress.setPairedBleDeviceName(null);

        pairingProgress.save(contentResolver);
    }

    /**
     * Replaces status, extra and the device name and address, while the BLE name and address keep
     * the values just loaded from the table.
     */
    public static void updateWithDevice(int pairingStatus, String pairingExtra, String deviceName, String deviceAddress, ContentResolver contentResolver) {


        PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
        pairingProgress.setPairingStatus(pairingStatus);

        pairingProgress.setPairingExtra(pairingExtra);
        pairingProgress.setPairedDeviceName(deviceName);
        pairingProgress.setPairedDeviceAddress(deviceAddress);

        pairingProgress.save(contentResolver);
    }

    /**
     * Replaces status and the BLE name and address only; extra and the other device fields keep
     * their stored values.
     */
    public static void updateWithBleDevice(int pairingStatus, String bleDeviceName, String bleDeviceAddress, ContentResolver contentResolver) {

        PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
        pairingProgress.setPairingStatus(pairingStatus);

        pairingProgress.setPairedBleDeviceName(bleDeviceName);
        pairingProgress.setPairedBleDeviceAddress(bleDeviceAddress);

        pairingProgress.save(contentResolver);
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal only when all six fields match; hashCode appends the same six
        // fields, so equal records hash alike, and a new field must be added to both methods.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PairingProgress that = (PairingProgress) o;

        return new EqualsBuilder()
                .append(pairingStatus, that.pairingStatus)
                .append(pairingExtra, that.pairingExtra)
                .append(pairedDeviceAddress, that.pairedDeviceAddress)
                .append(pairedDeviceName, that.pairedDeviceName)
                .append(pairedBleDeviceName, that.pairedBleDeviceName)
                .append(pairedBleDeviceAddress, that.pairedBleDeviceAddress)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(pairingStatus)
                .append(pairingExtra)
                .append(pairedDeviceAddress)
                .append(pairedDeviceName)
                .append(pairedBleDeviceName)
                .append(pairedBleDeviceAddress)
                .toHashCode();
    }



    // The table holds a single row: update it, or insert it when it does not exist yet.
    public void save(ContentResolver contentResolver) {

        // Both the update and the insert below use these same values, so either path leaves the
        // row holding exactly this record's fields.
        ContentValues values = DatabaseRecordMixins.valuesForRecord(this);
        Uri uri = DatabaseRecordMixins.baseUriForTable(factory());

        // A null selection matches every row in the table, so the returned count shows how many
        // rows exist: 0 means the table is still empty, and 1 means the single row was
        // overwritten.
        int updateCount = contentResolver.update(DatabaseRecordMixins.baseUriForTable(factory()), values, null, null);

        if(updateCount == 0) {
            // First save on an empty table creates the row from the same values.
            contentResolver.insert(uri, values);
        } else if (updateCount == 1) {
        } else if (updateCount > 1) {
            // More than one row breaks the single-row rule, so the condition is logged and a
            // RuntimeException is thrown to the caller.
            ALog.e("Attempting to save BluetoothStatus and there is more than one row in the table.");
            throw new RuntimeException("Attempting to save BluetoothStatus and there is more than one row in the table.");
        }
    }


    /**
     * Returns the first record read from the table URI; when there is no row, it returns a new,
     * unsaved record with status NOT_PAIRED, so callers never receive null.
     */
    public static PairingProgress pairingProgress(ContentResolver contentResolver) {
        // A throwaway instance from the factory supplies the table URI, the same one tableUri()
        // builds from staticFactory().
        PairingProgress pairingProgress = (PairingProgress) DatabaseRecordMixins.firstRecordFromUri(staticFactory().getRecordInstance().tableUri(), staticFactory(), contentResolver);

        if(pairingProgress == null) {
            pairingProgress = new PairingProgress();
            pairingProgress.setPairingStatus(PAIRING_STATUS_NOT_PAIRED);
        }

        return pairingProgress;
    }

    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        return null;
    }

    @Override
    public String indexColumn() {
        // Rows are keyed by the standard _id column from BaseColumns.
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    /**
     * Java runs static initializers in text order, so the static block above has already filled
     * recordFields when this line runs; moved above that block, it would see recordFields still
     * null.
     */
    private static String[] columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }


    /**
     * Produces blank PairingProgress instances for the DatabaseRecordMixins helpers;
     * pairingProgress passes it to firstRecordFromUri and also uses one of its instances to obtain
     * the table URI.
     */
    private static DatabaseRecordFactory databaseRecordFactory = new DatabaseRecordFactory() {
        @Override
        public DatabaseRecord getRecordInstance() {
            return new PairingProgress();
        }
    };

    public static DatabaseRecord.DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecord.DatabaseRecordFactory factory() {
        return staticFactory();
    }


        /**
         * Reads the name of this phone's own default Bluetooth adapter, not a value stored in the
         * pairing table.
         */
        public static String getDeviceName() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String deviceName = adapter.getName();
            return deviceName;
    }

    @Override
    public String toString() {
        // Prints all six fields, including device names and addresses, in full.
        return "PairingProgress{" +
                "pairingStatus=" + pairingStatus +
                ", pairingExtra='" + pairingExtra + '\'' +
                ", pairedDeviceAddress='" + pairedDeviceAddress + '\'' +
                ", pairedDeviceName='" + pairedDeviceName + '\'' +
                ", pairedBleDeviceName='" + pairedBleDeviceName + '\'' +
                ", pairedBleDeviceAddress='" + pairedBleDeviceAddress + '\'' +
                '}';
    }
}
