// Stand-in for the watch vendor's Bluetooth framework class
// com.elberen.bt.service.radiomanager.BluetoothRadioManager, which cannot be had here. Written from
// what com.galteria.bluetooth.profiles.gatt.EnsureGattReady calls.
package com.elberen.bt.service.radiomanager;

import android.bluetooth.IBluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts who needs the LE radio. The radio, and the GATT service on it, is up while at least one
 * reference is held. Each holder hears through its callback, on the main thread, that the GATT
 * service is up. The stand-in has no GATT service binder to hand over, so the callback receives
 * null for it.
 */
public class BluetoothRadioManager {
    private static final BluetoothRadioManager sRadioManager = new BluetoothRadioManager();

    private final List<BluetoothGattServiceStateChangeCallback> mReferences = new ArrayList<>();

    private BluetoothRadioManager() {
    }

    public static BluetoothRadioManager getRadioManager() {
        return sRadioManager;
    }

    /**
     * Takes a reference on the LE radio. callback hears onGattServiceStateChange(true, ...) once the
     * GATT service is up, unless the reference is released first.
     */
    public void addLeRadioReference(final BluetoothGattServiceStateChangeCallback callback) {
        synchronized (mReferences) {
            mReferences.add(callback);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean held;
                synchronized (mReferences) {
                    held = mReferences.contains(callback);
                }
                if (held) {
                    callback.onGattServiceStateChange(true, null);
                }
            }
        });
    }

    /**
     * Releases a reference taken with addLeRadioReference; the callback hears nothing more.
     */
    public void releaseLeRadioReference(BluetoothGattServiceStateChangeCallback callback) {
        synchronized (mReferences) {
            mReferences.remove(callback);
        }
    }

    public interface BluetoothGattServiceStateChangeCallback {
        /**
         * @param up           true when the GATT service came up, false when it went down
         * @param bluetoothGatt the GATT service, or null when there is none to hand over
         */
        void onGattServiceStateChange(boolean up, IBluetoothGatt bluetoothGatt);
    }
}
