/*
 * Defines the single-row bluetooth_status record: its column names, the integer codes stored in
 * them, how each column maps to a Java field, and the static helpers that read, write and clear
 * that row through a ContentResolver. The static block builds one RecordFieldSet per column, and
 * DatabaseRecordMixins uses that list, the projection derived from it and the factory to convert
 * between rows, ContentValues and objects. bluetoothStatus() reads the first row or falls back to
 * not-connected defaults, and save() updates or inserts so that one row is kept. isConnected
 * combines the record with PairingProgress and the adapter state to decide whether a link is up.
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

/**
 * Data Object for the table for BluetoothStatus details
 */
public class BluetoothStatus implements DatabaseRecord {

    /**
     * These strings are the SQL column names; each RecordFieldSet below returns one of them from
     * columnName(), and it is also the key that field writes under in ContentValues.
     */
    public final static String TABLE_NAME = "bluetooth_status";
    public final static String RADIO_STATUS = "radio_status";
    public final static String BLUETOOTH3_CONNECTION_STATUS = "bluetooth3_connection_status";
    public final static String BLE_CONNECTION_STATUS = "ble_connection_status";
    public final static String CONNECTION_ADDRESS = "connection_address";
    public final static String CONNECTED_DEVICE_NAME  ="connected_device_name";
    public final static String BLUETOOTH_SETTINGS_APP_STATE = "bluetooth_settings_app_state";
    public final static String IS_PAIRED = "is_paired";
    public final static String PAIRED_DEVICE_TYPE = "paired_device_type";
    public final static String IS_BLE_PAIRED = "is_ble_paired";
    public final static String DISCONNECT_REASON_BRIEF = "disconnect_reason_brief";
    public final static String DISCONNECT_REASON_DETAIL = "disconnect_reason_detail";

    /**
     * -1 lies outside the 10–13 range of the other radio codes, so it can't be mistaken for a real
     * radio state.
     */
    public final static int RADIO_STATUS_UNKNOWN = -1;
    public final static int RADIO_STATUS_OFF = 10;
    public final static int RADIO_STATUS_TURNING_ON = 11;
    public final static int RADIO_STATUS_ON = 12;
    public final static int RADIO_STATUS_TURNING_OFF = 13;

    public final static int BLUETOOTH_SETTINGS_APP_STATE_OFF = 0;
    public final static int BLUETOOTH_SETTINGS_APP_STATE_BLUETOOTH3_DISCOVERABLE = 1;
    public final static int BLUETOOTH_SETTINGS_APP_STATE_NOT_DISCOVERABLE = 2;

    /**
     * The bluetooth3 codes run 0–4 and the BLE codes 10–14, so the two sets never share a value;
     * the Java default 0 is a bluetooth3 code but not a BLE one, which is why bluetoothStatus()
     * sets the BLE field explicitly on its default record.
     */
    public final static int CONNECTION_STATUS_BLUETOOTH3_NOT_CONNECTED = 0;
    public final static int CONNECTION_STATUS_BLUETOOTH3_CONNECTING = 1;
    public final static int CONNECTION_STATUS_BLUETOOTH3_PAIRING = 2;
    public final static int CONNECTION_STATUS_BLUETOOTH3_CONNECTED = 3;
    public final static int CONNECTION_STATUS_BLUETOOTH3_LISTENING = 4;

    public final static int CONNECTION_STATUS_BLE_NOT_CONNECTED = 10;
    public final static int CONNECTION_STATUS_BLE_CONNECTING = 11;
    public final static int CONNECTION_STATUS_BLE_PAIRING = 12;
    public final static int CONNECTION_STATUS_BLE_CONNECTED = 13;
    public final static int CONNECTION_STATUS_BLE_LISTENING = 14;


    public final static int PAIRED_DEVICE_TYPE_UNKNOWN = 0;
    public final static int PAIRED_DEVICE_TYPE_ANDROID = 1;
    public final static int PAIRED_DEVICE_TYPE_IOS = 2;

    /**
     * The field list, projection and factory are built once in the static block below and shared
     * by every instance; recordFields() and columnProjection() hand these same objects to each
     * caller.
     */
    private static final List<RecordField> recordFields;
    private static String[] columnProjection;
    private static DatabaseRecordFactory databaseRecordFactory;
    static {
        /* arrange the columns */
        recordFields = new LinkedList<>();
        // Each RecordFieldSet ties one column name and SQL type to one getter and setter pair of
        // this class; columnProjection is derived from this list once all eleven are added.
        recordFields.add(new RecordFieldSet<BluetoothStatus>() {
            @Override
            public String columnName() {
                return RADIO_STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int column) {
                object.setRadioStatus(cursor.getInt(column));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getRadioStatus());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return BLUETOOTH3_CONNECTION_STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setBluetooth3ConnectionStatus(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getBluetooth3ConnectionStatus());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return CONNECTION_ADDRESS;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setConnectionAddress(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getConnectionAddress());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return CONNECTED_DEVICE_NAME;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setConnectedDeviceName(cursor.getString(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getConnectedDeviceName());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return BLE_CONNECTION_STATUS;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setBleConnectionStatus(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getBleConnectionStatus());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return BLUETOOTH_SETTINGS_APP_STATE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setSettingsAppBluetoothState(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getSettingsAppBluetoothState());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return IS_PAIRED;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                // Stored as 1 for true and 0 for false; on read only exactly 1 counts as true, so
                // any other stored number, for example 2, reads back as false.
                object.setIsPaired(cursor.getInt(columnIndex) == 1);
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                // Reads the private field directly, which gives the same value as isBLPaired().
                contentValues.put(columnName(), object.isBLPaired ? 1 : 0);
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return PAIRED_DEVICE_TYPE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setPairedDeviceType(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPairedDeviceType());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {

            @Override
            public String columnName() {
                return IS_BLE_PAIRED;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setIsBLEPaired(cursor.getInt(columnIndex) == 1);
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.isBLEPaired ? 1 : 0);
            }
        });

        // Holds text; setDisconnectReason stores the decimal form of an int here, so reason 8 is
        // saved as "8".
        recordFields.add(new RecordFieldSet<BluetoothStatus>() {
            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setDisconnectReasonBrief(cursor.getString(columnIndex));
            }

            @Override
            public String columnName() {
                return DISCONNECT_REASON_BRIEF;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getDisconnectReasonBrief());
            }
        });

        recordFields.add(new RecordFieldSet<BluetoothStatus>() {
            @Override
            public void assignFromCursorColumn(BluetoothStatus object, Cursor cursor, int columnIndex) {
                object.setDisconnectReasonDetail(cursor.getString(columnIndex));
            }

            @Override
            public String columnName() {
                return DISCONNECT_REASON_DETAIL;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void writeToContentValues(BluetoothStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getDisconnectReasonDetail());
            }
        });

        // This has to run after every field has been added, because the projection is computed
        // once from the list as it stands here; a field appended later would not appear in it.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

        // Passed as this record's factory to recordsFromCursor and baseUriForTable; it returns a
        // new blank BluetoothStatus on each call.
        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new BluetoothStatus();
            }
        };
    }

    /**
     * Every field starts at the Java default (0, false or null) until a setter or the cursor
     * mapping fills it.
     */
    private int radioStatus;
    public int getRadioStatus() {
        return radioStatus;
    }
    public void setRadioStatus(int radioStatus) {
        this.radioStatus = radioStatus;
    }

    private int bluetooth3ConnectionStatus;
    public int getBluetooth3ConnectionStatus() { return bluetooth3ConnectionStatus; }
    public void setBluetooth3ConnectionStatus(int bluetooth3ConnectionStatus) { this.bluetooth3ConnectionStatus = bluetooth3ConnectionStatus; }

    private int bleConnectionStatus;
    public int getBleConnectionStatus() {
        return bleConnectionStatus;
    }

    public void setBleConnectionStatus(int bleConnectionStatus) {
        this.bleConnectionStatus = bleConnectionStatus;
    }

    private String connectionAddress;
    public String getConnectionAddress() { return connectionAddress; }
    public void setConnectionAddress(String connectionAddress) { this.connectionAddress = connectionAddress; }

    private String connectedDeviceName;
    public String getConnectedDeviceName() { return connectedDeviceName; }
    public void setConnectedDeviceName(String deviceName) { this.connectedDeviceName = deviceName; }

    private int settingsAppBluetoothState;
    public int getSettingsAppBluetoothState() {
        return settingsAppBluetoothState;
    }
    public void setSettingsAppBluetoothState(int settingsAppBluetoothState) {
        this.settingsAppBluetoothState = settingsAppBluetoothState;
    }

    private boolean isBLPaired;
    public boolean isBLPaired() { return isBLPaired; }
    public void setIsPaired(boolean isPaired) {
        this.isBLPaired = isPaired;
    }

    private int pairedDeviceType;
    public int getPairedDeviceType() { return pairedDeviceType; }
    public void setPairedDeviceType(int pairedDeviceType) { this.pairedDeviceType = pairedDeviceType; }

    private boolean isBLEPaired;
    public boolean isBLEPaired() { return isBLEPaired; }
    public void setIsBLEPaired(boolean isBLEPaired) { this.isBLEPaired = isBLEPaired; }

    private String disconnectReasonDetail;
    public String getDisconnectReasonDetail() { return disconnectReasonDetail; }
    public void setDisconnectReasonDetail(String disconnectReasonDetail) { this.disconnectReasonDetail = disconnectReasonDetail; }

    private String disconnectReasonBrief;
    public String getDisconnectReasonBrief() { return disconnectReasonBrief; }
    public void setDisconnectReasonBrief(String disconnectReasonBrief) { this.disconnectReasonBrief = disconnectReasonBrief; }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a
     * BluetoothStatus, then compares all eleven persisted fields; strings are compared by value,
     * and two nulls match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) { return false; }
        if (obj == this) { return true; }
        if (obj.getClass() != getClass()) {
            return false;
        }
        BluetoothStatus rhs = (BluetoothStatus) obj;
        return new EqualsBuilder()
            .append(radioStatus, rhs.radioStatus)
            .append(connectionAddress, rhs.connectionAddress)
            .append(bluetooth3ConnectionStatus, rhs.bluetooth3ConnectionStatus)
            .append(bleConnectionStatus, rhs.bleConnectionStatus)
            .append(connectedDeviceName, rhs.connectedDeviceName)
            .append(settingsAppBluetoothState, rhs.settingsAppBluetoothState)
            .append(isBLPaired, rhs.isBLPaired)
            .append(pairedDeviceType, rhs.pairedDeviceType)
            .append(isBLEPaired, rhs.isBLEPaired)
            .append(disconnectReasonBrief, rhs.disconnectReasonBrief)
            .append(disconnectReasonDetail, rhs.disconnectReasonDetail)
            .isEquals();
    }

    /**
     * Hashes the same eleven fields that equals compares, so equal records hash alike;
     * HashCodeBuilder requires both seed numbers to be odd.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(23, 93)
            .append(radioStatus)
            .append(connectionAddress)
            .append(bluetooth3ConnectionStatus)
            .append(connectedDeviceName)
            .append(bleConnectionStatus)
            .append(settingsAppBluetoothState)
            .append(isBLPaired)
            .append(pairedDeviceType)
            .append(isBLEPaired)
            .append(disconnectReasonBrief)
            .append(disconnectReasonDetail)
            .toHashCode();
    }

    @Override
    public String toString() {
        return "BluetoothStatus{" +
            "bleConnectionStatus=" + bleConnectionStatus +
            ", radioStatus=" + radioStatus +
            ", bluetooth3ConnectionStatus=" + bluetooth3ConnectionStatus +
            ", connectionAddress='" + connectionAddress + '\'' +
            ", connectedDeviceName='" + connectedDeviceName + '\'' +
            ", settingsAppBluetoothState=" + settingsAppBluetoothState +
            ", isBLPaired=" + isBLPaired +
            ", pairedDeviceType=" + pairedDeviceType +
            ", isBLEPaired=" + isBLEPaired +
            ", disconnectReasonBrief='" + disconnectReasonBrief + '\'' +
            ", disconnectReasonDetail='" + disconnectReasonDetail + '\'' +
            '}';
    }

    /**
     * Reads the stored row, or the not-connected defaults when the table is empty, and asks that
     * record; a fresh query runs on every call.
     */
    public static boolean isBluetoothConnected(ContentResolver contentResolver, BluetoothNotificationObserver.Platform platform) {
        BluetoothStatus status = bluetoothStatus(contentResolver);
        return status.isConnected(contentResolver, platform);
    }

    /**
     * Picks which link counts from the pairing and the platform. PHONE, or pairing to an Android
     * device, checks the bluetooth3 status, and pairing to an iOS device checks the BLE status.
     * Any other pairing on WATCH is disconnected. In every branch the default adapter must also be
     * enabled. Example: WATCH, iOS pairing, adapter on and bleConnectionStatus 13 gives true,
     * while the same record with 11 gives false.
     */
    public boolean isConnected(ContentResolver contentResolver, BluetoothNotificationObserver.Platform platform) {
        boolean connected;
        boolean fromWatch = false;

        // With PHONE the first branch is taken whatever PairingProgress says, so only the
        // bluetooth3 status and the adapter state decide the result.
        if (platform == BluetoothNotificationObserver.Platform.PHONE) {
            fromWatch = true;
        }

        // The pairing status is not part of this record; it is queried through the same resolver
        // on every call.
        PairingProgress pp = PairingProgress.pairingProgress(contentResolver);

        // pairing status 5 uses the bluetooth3 connection, 7 uses BLE
        if (pp.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE || fromWatch) {

            //We are connected, do we have the bluetooth turned on?
            if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // Only 3 counts, so 1 (connecting), 2 (pairing) or 4 (listening) still give false.
                if(getBluetooth3ConnectionStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED) {
                    connected = true;
                }
                else {
                    connected = false;
                }
            } else {
                connected = false;
            }
        }  else if (pp.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
            //If the bluetooth radio is off, we can't be connected.
            if(BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if(getBleConnectionStatus() == CONNECTION_STATUS_BLE_CONNECTED) {
                    connected = true;
                }
                else {
                    connected = false;
                }
            } else {
                connected = false;
            }
        } else {
            connected = false;
        }

        return connected;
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
    public String indexColumn() {
        return BaseColumns._ID;
    }

    /**
     * No sort order is given; bluetoothStatus() simply takes the first row the query returns.
     */
    @Override
    public String defaultOrderBy() {
        return null;
    }

    /**
     * Built from the shared factory, so this record, the observer's registration and the loader
     * all use the same URI.
     */
    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    public static String[] staticColumnProjection() {
        return columnProjection;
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

    /**
     * Returns null for a null or empty cursor so the caller can substitute defaults; otherwise it
     * converts the rows with the shared factory and returns element 0.
     */
    private static BluetoothStatus firstBluetoothStatusFromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            return (BluetoothStatus) DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory()).get(0);
        } else {
            return null;
        }
    }

    /**
     * Update, then insert. The update has no selection, so it targets every row. A count of 0
     * means the table was empty and one row is inserted, and 1 is the expected case. More than 1
     * is logged and thrown as a RuntimeException, after the update has already been applied to all
     * of those rows.
     */
    public void save(ContentResolver contentResolver) {
        ALog.d("Saving BluetoothStatus with values: %s", toString());
        // The same values are used for the update and for the insert, so both paths write
        // identical columns.
        ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(this);
        Uri baseUri = DatabaseRecordMixins.baseUriForTable(factory());
        int updateCount = contentResolver.update(DatabaseRecordMixins.baseUriForTable(factory()), contentValues, null, null);
        if (updateCount == 0) {
            contentResolver.insert(baseUri, contentValues);
        } else if (updateCount == 1) {
            //All is good, updated correctly
        } else if (updateCount > 1) {
            ALog.e("Attempting to save BluetoothStatus and there is more than one row in the table.");
            throw new RuntimeException("Attempting to save BluetoothStatus and there is more than one row in the table.");
        }
    }

    /**
     * Deletes every row because there is no selection; afterwards bluetoothStatus() returns the
     * not-connected defaults until save() inserts again.
     */
    public static void resetBluetoothStatus(ContentResolver contentResolver) {
        Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
        contentResolver.delete(baseUri, null, null);
    }

    /**
     * Queries the whole table with the shared projection; the cursor is closed before the null
     * check, so it is released whether or not a row was found.
     */
    public static BluetoothStatus bluetoothStatus(ContentResolver contentResolver) {

        Cursor cursor = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()), staticColumnProjection(), null, null, null);

        BluetoothStatus retvalue = firstBluetoothStatusFromCursor(cursor);

        if (cursor != null) { cursor.close(); }

        // For an empty table or a null cursor this is a fresh record with both link statuses set
        // to NOT_CONNECTED (0 and 10); all other fields keep Java defaults, so radioStatus is 0,
        // not RADIO_STATUS_UNKNOWN.
        if (retvalue == null) {
            retvalue = new BluetoothStatus();
            retvalue.setBluetooth3ConnectionStatus(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_NOT_CONNECTED);
            retvalue.setBleConnectionStatus(CONNECTION_STATUS_BLE_NOT_CONNECTED);
        }

        return retvalue;
    }

    /**
     * Loads the current row and sets both disconnect fields on it without saving; the caller must
     * call save() on the returned record to persist them. Example: reason 3 with detail "timeout"
     * returns a record whose brief is "3" and whose detail is "timeout".
     */
    public static BluetoothStatus setDisconnectReason(int disconnectReason, String disconnectReasonDetail, ContentResolver contentResolver) {
        BluetoothStatus bluetoothStatus = bluetoothStatus(contentResolver);
        bluetoothStatus.setDisconnectReasonBrief(Integer.toString(disconnectReason));
        bluetoothStatus.setDisconnectReasonDetail(disconnectReasonDetail);

        return bluetoothStatus;
    }

}
