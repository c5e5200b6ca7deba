// Stand-in for the watch's Bluetooth radio behind android.bluetooth.BluetoothManager. Robolectric's
// ShadowBluetoothManager does not answer getConnectionState; the radio knows which devices are connected to the
// app's GATT server (ShadowWatchGattServer keeps them) and answers for BluetoothGatt.GATT_SERVER. The app asks for
// no other profile's state here, so any other profile answers disconnected.
// Registered in src/test/resources/robolectric.properties.
package com.galteria.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

@Implements(BluetoothManager.class)
public class ShadowWatchBluetoothManager extends ShadowBluetoothManager {

    @Implementation
    protected int getConnectionState(BluetoothDevice device, int profile) {
        if (profile == BluetoothGatt.GATT_SERVER && ShadowWatchGattServer.isConnected(device)) {
            return BluetoothProfile.STATE_CONNECTED;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }
}
