/*
 * Contract shared by profile connections. A caller initializes with a context, resolver and main
 * handler, then watches monitorConnection's promise, whose progress values are
 * BluetoothProfileConnectionStatus updates, while connect, disconnect and cancel act on the link.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.data.object.bluetooth_status.PairingProgress;

import org.jdeferred.Promise;

public interface BluetoothProfileConnection {
    public enum BtConnectionType { LEGACY_BLUETOOTH, BLE }
    /**
     * Which trigger, if any, should start a connection; HidConnection answers NONE.
     */
    public enum AutoConnectType { NONE, ON_APP_BLUETOOTH_CONNECT, ON_SCREEN_ON }
    BtConnectionType profileType();
    AutoConnectType shouldAutoConnect();
    Promise<Void, PromiseException, BluetoothProfileConnectionStatus> monitorConnection();
    boolean connect(BluetoothDevice device);
    boolean isConnected();
    void cancelConnectCall(PairingProgress pairingProgress);
    void cancel();
    void disconnect();
    void initialize(Context context, ContentResolver contentResolver, Handler mainHandler);
}
