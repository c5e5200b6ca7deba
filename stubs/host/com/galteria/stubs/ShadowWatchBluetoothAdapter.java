// Stand-in for the watch's Bluetooth radio behind android.bluetooth.BluetoothAdapter. Robolectric's
// ShadowBluetoothAdapter flips its state on enable()/disable() but sends none of the broadcasts a real
// radio sends; this shadow keeps its behaviour and adds them (ACTION_STATE_CHANGED through
// TURNING_ON/ON and TURNING_OFF/OFF, delivered later on the main looper as the system does). It also keeps
// the RFCOMM server sockets the app listens on, so a phone stand-in can connect to them, and the devices
// bonded to the radio (ShadowWatchBluetoothDevice bonds and unbonds them).
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package com.galteria.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowWatchBluetoothAdapter extends ShadowBluetoothAdapter {
    private final Map<UUID, BluetoothServerSocket> listening = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean enable() {
        if (getState() == BluetoothAdapter.STATE_ON) {
            return true;
        }
        sendState(BluetoothAdapter.STATE_TURNING_ON, getState());
        boolean result = super.enable();
        sendState(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
        return result;
    }

    @Implementation
    @Override
    protected boolean disable() {
        if (getState() == BluetoothAdapter.STATE_OFF) {
            return true;
        }
        sendState(BluetoothAdapter.STATE_TURNING_OFF, getState());
        boolean result = super.disable();
        sendState(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF);
        return result;
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        listening.put(uuid, socket);
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        BluetoothServerSocket socket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
        listening.put(uuid, socket);
        return socket;
    }

    /** The server socket the app last opened for the service record, or null. */
    public BluetoothServerSocket listeningSocket(UUID uuid) {
        return listening.get(uuid);
    }

    /** The radio bonds the device (or drops its bond): getBondedDevices() lists it while bonded. */
    public synchronized void bonded(BluetoothDevice device, boolean bonded) {
        Set<BluetoothDevice> devices = new HashSet<>(getBondedDevices());
        if (bonded) {
            devices.add(device);
        } else {
            devices.remove(device);
        }
        setBondedDevices(devices);
    }

    private static void sendState(int state, int previous) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
