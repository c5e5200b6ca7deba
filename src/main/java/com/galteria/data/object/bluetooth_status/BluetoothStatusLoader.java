/*
 * Loader for the Bluetooth status row: it reports the shared table URI, and loadInBackground reads
 * the stored record, or the not-connected defaults when the table is empty.
 */
package com.galteria.data.object.bluetooth_status;

import android.content.Context;
import android.net.Uri;

import com.galteria.olios.model.record.AsyncRecordLoader;

public class BluetoothStatusLoader extends AsyncRecordLoader<BluetoothStatus> {

    public BluetoothStatusLoader(Context context) {
        super(context);
    }

    @Override
    public Uri getUri() {
        return BluetoothStatus.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public BluetoothStatus loadInBackground() {
        return BluetoothStatus.bluetoothStatus(getContext().getContentResolver());
    }
}
