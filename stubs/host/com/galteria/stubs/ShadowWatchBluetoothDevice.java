// Stand-in for the watch's Bluetooth radio behind android.bluetooth.BluetoothDevice. Robolectric's
// ShadowBluetoothDevice records a pairing confirmation but never bonds; a real radio bonds the
// device once the watch confirms and sends ACTION_BOND_STATE_CHANGED (BONDING at once, BONDED when
// the key exchange is done, BONDING_MILLIS later on the main looper's clock), and lists it among the adapter's
// bonded devices until removeBond() unbonds it (BOND_NONE sent). This shadow adds that. Registered in
// src/test/resources/robolectric.properties.
package com.galteria.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowWatchBluetoothDevice extends ShadowBluetoothDevice {
    /** How long the key exchange takes after the watch confirms. */
    public static final long BONDING_MILLIS = 300;

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    public boolean setPairingConfirmation(boolean confirm) {
        boolean result = super.setPairingConfirmation(confirm);
        int previous = getBondState();
        if (confirm && previous != BluetoothDevice.BOND_BONDED) {
            setBondState(BluetoothDevice.BOND_BONDING);
            sendBondState(BluetoothDevice.BOND_BONDING, previous);
            // the keys are exchanged with the phone before the bond is made
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                setBondState(BluetoothDevice.BOND_BONDED);
                radio().bonded(device, true);
                sendBondState(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }, BONDING_MILLIS);
        }
        return result;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        setBondState(BluetoothDevice.BOND_NONE);
        radio().bonded(device, false);
        sendBondState(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        return true;
    }

    private static ShadowWatchBluetoothAdapter radio() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    private void sendBondState(int state, int previous) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
