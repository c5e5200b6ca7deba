/*
 * Holds the content URI parts for the provider and the list of record factories, one per table.
 * Other code walks getDatabaseTables to resolve custom queries and to empty every table.
 * contentUri turns a factory into the URI of its table.
 */
package com.galteria.olios.model;

import android.net.Uri;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.data.object.alarm.Alarm;
import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.location.OlioLocation;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.FirmwareChange;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.data.object.unit.SoftwareChange;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwareProfile;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.SerializedRecord;

public final class DataContract {

    /**
     * Used both by contentUri and by DataProvider's URI matcher, so the two must agree for a built
     * URI to reach a strategy.
     */
    public static final String AUTHORITY = "com.galteria.olios.model.Data";

    public static final String SCHEME = "content";

    /**
     * DataProvider.getType returns this for every URI.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.olio.data";

    /**
     * The MIME type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.olio.data";

    /**
     * Order matters: DataProvider.query offers a URI to each record's handleCustomUriQuery in this
     * order and returns the first non-null cursor. A table left out here is neither searched for
     * custom queries nor emptied by clearDatabase.
     */
    private static DatabaseRecord.DatabaseRecordFactory[] databaseTables = {
            BluetoothStatus.staticFactory(),
            OlioLocation.staticFactory(),
            Alarm.staticFactory(),
            SoftwareChange.staticFactory(),
            SoftwarePackage.staticFactory(),
            SoftwareProfile.staticFactory(),
            FileTransfer.staticFactory(),
            FirmwareChange.staticFactory(),
            FirmwareProfile.staticFactory(),
            ANCSNotification.staticFactory(),
            SerializedRecord.staticFactory(),
            PersonalAssistantContext.staticFactory(),
            PairingProgress.staticFactory(),
            MediaControl.staticFactory(),
            PhoneCallStatus.staticFactory(),
            ActiveRemindMeLater.staticFactory(),
            AlarmModel.staticFactory()
    };


    public static DatabaseRecord.DatabaseRecordFactory[] getDatabaseTables() {
        return databaseTables;
    }


    /**
     * Replaces the shared array for all later callers, including the provider's query loop and
     * clearDatabase.
     */
    protected static void setDatabaseRecordFactories(DatabaseRecord.DatabaseRecordFactory[] databaseTables) {
        DataContract.databaseTables = databaseTables;
    }

    public static Uri contentUri(DatabaseRecord.DatabaseRecordFactory dataObjectType) {
        return new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).appendPath(dataObjectType.getRecordInstance().tableName()).build();
    }
}
