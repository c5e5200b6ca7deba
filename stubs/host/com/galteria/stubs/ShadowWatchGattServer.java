// Stand-in for the watch's Bluetooth radio behind android.bluetooth.BluetoothGattServer. Robolectric's
// ShadowBluetoothGattServer keeps added services but never reports them added; a real radio answers each
// addService with BluetoothGattServerCallback.onServiceAdded(GATT_SUCCESS, service), later, on the main looper.
// This shadow adds that and keeps the last server the app opened, so a phone stand-in can connect and write
// to it (shadowOf(server).notifyConnection / notifyOnCharacteristicWriteRequest). It keeps the devices connected
// to the server (for ShadowWatchBluetoothManager.getConnectionState) and delivers the app's notifications to the
// connected phone: they are kept in notified() for the phone to read.
// Registered in src/test/resources/robolectric.properties.
package com.galteria.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowWatchGattServer extends ShadowBluetoothGattServer {
    private static BluetoothGattServer lastOpened;
    private static final Set<String> connected = new HashSet<>();
    private static final Map<UUID, List<byte[]>> notified = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGattServer server;

    /** The GATT server the app opened last, or null. */
    public static BluetoothGattServer lastOpened() {
        return lastOpened;
    }

    @Override
    public void setGattServerCallback(BluetoothGattServerCallback callback) {
        super.setGattServerCallback(callback);
        lastOpened = server;
    }

    /** Whether the device is connected to the app's GATT server. */
    public static boolean isConnected(BluetoothDevice device) {
        return device != null && connected.contains(device.getAddress());
    }

    /** The values the app notified to the connected phone on the characteristic, oldest first (the phone may clear it). */
    public static List<byte[]> notified(UUID characteristic) {
        return notified.computeIfAbsent(characteristic, uuid -> Collections.synchronizedList(new ArrayList<byte[]>()));
    }

    @Override
    public void notifyConnection(BluetoothDevice device) {
        connected.add(device.getAddress());
        super.notifyConnection(device);
    }

    @Override
    public void notifyDisconnection(BluetoothDevice device) {
        connected.remove(device.getAddress());
        super.notifyDisconnection(device);
    }

    @Implementation
    protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
            boolean confirm) {
        if (!isConnected(device)) {
            return false;
        }
        notified(characteristic.getUuid()).add(characteristic.getValue().clone());
        return true;
    }

    @Implementation
    @Override
    protected boolean addService(final BluetoothGattService service) {
        boolean added = super.addService(service);
        final BluetoothGattServerCallback callback = getGattServerCallback();
        if (added && callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service));
        }
        return added;
    }

    @Resetter
    public static void reset() {
        lastOpened = null;
        connected.clear();
        notified.clear();
    }
}
