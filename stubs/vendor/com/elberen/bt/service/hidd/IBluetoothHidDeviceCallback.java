// Stand-in for the watch vendor's Bluetooth framework interface
// com.elberen.bt.service.hidd.IBluetoothHidDeviceCallback, which cannot be had here. Written from the
// methods com.galteria.bluetooth.profiles.HidConnection and HidPairingSetup implement.
package com.elberen.bt.service.hidd;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the HID device service, set with HidDevice.setCallback. Events arrive on the main
 * thread. initiated is true when the watch started the change, false when the host did.
 */
public interface IBluetoothHidDeviceCallback {
    void onEnable();

    void onEnableError(int errCode);

    void onDisable();

    void onDisableError(int errCode);

    void onConnected(BluetoothDevice device, boolean initiated);

    void onConnectError(BluetoothDevice device, boolean initiated, int errCode);

    void onDisconnected(BluetoothDevice device, boolean initiated);

    void onDisconnectError(BluetoothDevice device, boolean initiated, int errCode);

    void onVirtualUnplug(BluetoothDevice device, boolean initiated);

    void onReceiveReport(byte[] buffer);

    /**
     * Base class for callbacks; the app's callbacks extend it.
     */
    abstract class Stub implements IBluetoothHidDeviceCallback {
    }
}
