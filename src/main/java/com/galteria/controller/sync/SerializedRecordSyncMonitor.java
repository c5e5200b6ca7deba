/*
 * Provides the SyncableMessageMonitor base with what it needs for the serialized records table:
 * the table uri, a hash per changed row, and the row's syncable message. Only the unit and user
 * record payload types are returned as messages. One BluetoothSyncAdapter, created in the
 * constructor, is the sole adapter these messages are offered to.
 */
package com.galteria.controller.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.SerializedUnitRecordMessagePayload;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.SyncableMessageMonitor;
import com.galteria.olios.model.record.SerializedRecord;

import java.util.LinkedList;
import java.util.List;

public class SerializedRecordSyncMonitor extends SyncableMessageMonitor {

    private ContentResolver contentResolver;

    public SerializedRecordSyncMonitor(Context context, ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        // The adapter list is built here, and syncAdapters returns this same list rather than a
        // copy.
        syncAdapters = new LinkedList<>();

        syncAdapters.add(new BluetoothSyncAdapter(context));
    }

    @Override
    public Uri uriForRecords() {
        return new SerializedRecord().tableUri();
    }

    @Override
    public SyncableMessageMonitor.SyncableMessage payloadFromUpdatedUri(Uri uri) {
        SerializedRecord record = SerializedRecord.recordForUri(uri, contentResolver);
        // A missing record, or an object of any other type, gives null instead of a message.
        if (record != null && (record.getObject() instanceof SerializedUnitRecordMessagePayload || record.getObject() instanceof SerializedUserRecordMessagePayload)) {
            return (SyncableMessageMonitor.SyncableMessage)record.getObject();
        }
        return null;
    }

    @Override
    public String hashFromUpdatedUri(Uri uri) {
        // The hash is read from the row for the given uri through the stored ContentResolver.
        return SerializedRecord.recordHashForUri(uri, contentResolver);
    }

    protected List<SyncAdapter> syncAdapters;

    @Override
    public List<SyncAdapter> syncAdapters() {
        return syncAdapters;
    }
}
