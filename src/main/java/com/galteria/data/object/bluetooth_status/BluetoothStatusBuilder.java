/*
 * Builds or edits a BluetoothStatus through chained calls: each setter forwards to the wrapped
 * record and returns the builder, and build() hands back that same record. The no-argument
 * constructor starts from a new record with Java defaults, and the other wraps the record passed
 * in and changes it in place.
 */
package com.galteria.data.object.bluetooth_status;

public class BluetoothStatusBuilder {

    private BluetoothStatus bluetoothStatus;

    public BluetoothStatusBuilder setRadioStatus(int radioStatus){
        bluetoothStatus.setRadioStatus(radioStatus);
        return this;
    }

    public BluetoothStatusBuilder setBluetooth3ConnectionStatus(int bluetooth3ConnectionStatus) {
        bluetoothStatus.setBluetooth3ConnectionStatus(bluetooth3ConnectionStatus);
        return this;
    }

    public BluetoothStatusBuilder setBleConnectionStatus(int bleConnectionStatus) {
        bluetoothStatus.setBleConnectionStatus(bleConnectionStatus);
        return this;
    }

    public BluetoothStatusBuilder setConnectionAddress(String connectionAddress) {
        bluetoothStatus.setConnectionAddress(connectionAddress);
        return this;
    }

    public BluetoothStatusBuilder setConnectedDeviceName(String deviceName) {
        bluetoothStatus.setConnectedDeviceName(deviceName);
        return this;
    }

    public BluetoothStatusBuilder setSettingsAppBluetoothState(int settingsAppBluetoothState) {
        bluetoothStatus.setSettingsAppBluetoothState(settingsAppBluetoothState);
        return this;
    }

    public BluetoothStatusBuilder setIsPaired(boolean isPaired) {
        bluetoothStatus.setIsPaired(isPaired);
        return this;
    }

    public BluetoothStatusBuilder setIsBLEPaired(boolean isBLEPaired) {
        bluetoothStatus.setIsBLEPaired(isBLEPaired);
        return this;
    }

    public BluetoothStatusBuilder setDisconnectBriefReason(String disconnectReason) {
        bluetoothStatus.setDisconnectReasonBrief(disconnectReason);
        return this;
    }

    public BluetoothStatusBuilder setDisconnectDetailReason(String disconnectReasonDetail) {
        bluetoothStatus.setDisconnectReasonDetail(disconnectReasonDetail);
        return this;
    }

    public BluetoothStatusBuilder() {
        // A new record starts with both link statuses at 0; unlike the defaults of
        // bluetoothStatus(), a BLE status of 0 matches no BLE code.
        bluetoothStatus = new BluetoothStatus();
    }

    /**
     * No copy is made, so setters here change the caller's object directly, and setter calls made
     * after build() still change the record already returned.
     */
    public BluetoothStatusBuilder(BluetoothStatus bluetoothStatus) {
        this.bluetoothStatus = bluetoothStatus;
    }

    public BluetoothStatus build() {
        return bluetoothStatus;
    }
}
