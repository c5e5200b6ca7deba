package com.galteria.bluetooth.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class BleUtil {

    private BleUtil() {}

    /**
     * Does the device running this code support BLE?
     * @param context Any context; the ApplicationContext is fine.
     * @return True if this hardware supports BLE, false otherwise.
     */
    public static boolean isBLESupported(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Gets a reference to the Android BLE system wide manager.
     * @param context Any context; the ApplicationContext is fine.
     * @return A reference to the Manager that controls the BLE
     */
    public static BluetoothManager getManager(final Context context) {
        // BLUETOOTH_SERVICE maps to BluetoothManager, hence the cast.
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
