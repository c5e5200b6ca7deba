/*
 * Immutable pairing of a device with an int connection state such as
 * BluetoothProfile.STATE_CONNECTED; the deprecated profile field is always null.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public class BluetoothProfileConnectionStatus {
    @Deprecated
    public final BluetoothProfile profile = null;
    public final BluetoothDevice device;
    public final int status;

    public BluetoothProfileConnectionStatus(BluetoothDevice device, int status) {
        this.device = device;
        this.status = status;
    }
}
