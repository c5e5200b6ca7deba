/*
 * Drives a HID device profile on top of the legacy profile base. monitorConnection obtains the
 * HidDevice proxy, serviceConnected stores it and installs the callback, and the callback records
 * the connected device and reports connect and disconnect states through notifyActionDelayed.
 * While the proxy is held, takeAction turns media events into consumer key reports or into a
 * connect to the device whose address PairingProgress stores. The proxy stays in hidDevice until
 * serviceDisconnected or disconnectProfileProxy closes it, and most operations do nothing or
 * return false while it is null.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.elberen.bt.service.hidd.HidDevice;
import com.elberen.bt.service.hidd.IBluetoothHidDeviceCallback;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.profiles.hid.KeyMapping;
import com.galteria.communication.actions.MediaAction;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import java.io.IOException;
import java.util.Arrays;

public class HidConnection extends LegacyBluetoothProfileConnection {

    /**
     * Eager singleton; the callback object is built once in the constructor and reused for every
     * proxy.
     */
    private static HidConnection CONNECTION = new HidConnection();
    private HidDevice hidDevice = null;
    private BluetoothHidDeviceCallback hidDeviceCallback = null;
    private BleDeferredPowerState.AdapterPowerState initialState;

    private HidConnection() {
        hidDeviceCallback = new BluetoothHidDeviceCallback();
    }

    /**
     * Get singleton instance
     * 
     * @return HidConnection
     */
    public static HidConnection getInstance() {
        return CONNECTION;
    }

    @Override
    public BtConnectionType profileType() {
        return BtConnectionType.LEGACY_BLUETOOTH;
    }

    @Override
    public AutoConnectType shouldAutoConnect() {
        return AutoConnectType.NONE;
    }

    @Override
    public void disconnect() {
        // Guarded by the recorded device and by hidDevice. IO failures are only logged, so
        // callers get no signal.
        if (bluetoothDevice != null && hidDevice != null) {
            try {
                hidDevice.disconnect(500);
            }
            catch(IOException e) {
                ALog.e("Error disconnecting hidDevice");
            }
        }
    }

    /**
     * Returns hidDevice.connect's result; any exception, including the one a null hidDevice
     * raises, is only logged and yields false.
     */
    @Override
    public boolean connect(BluetoothDevice device) {
        boolean connected = false;

        try {
            if (hidDevice.connect(device, 3000)) {
                ALog.w("Connecting HID device: %s", device.getName());
                connected = true;
            } else {
                ALog.e("BluetoothConnectionStatus: Unable to connect hidDevice, hidDevice is null, or connect failed");
            }
        }
        catch(Exception e) {
            ALog.w("BluetoothConnectionStatus: Error connecting hidDevice: %s", device.getName()  );
        }

        return connected;
    }

    @Override
    public boolean isConnected() {
        return (hidDevice == null) ? false : hidDevice.isConnected();
    }


    /**
     * Binder callback for the proxy; only the connect, connect-error and disconnect events change
     * state, and the rest just log.
     */
    private class BluetoothHidDeviceCallback extends IBluetoothHidDeviceCallback.Stub {
        @Override
        public void onEnable() {
            ALog.d("Enabled.");
        }

        @Override
        public void onEnableError(int errCode) {
            ALog.w("Enable error: %d", errCode);
        }

        @Override
        public void onDisable() {
            ALog.d("Disabled.");
        }

        @Override
        public void onDisableError(int errCode) {
            ALog.d("Disable error: %d", errCode);
        }

        /**
         * Records the device before notifying, so the status and later disconnect calls see it.
         */
        @Override
        public void onConnected(BluetoothDevice device, boolean initiated) {
            ALog.d("BluetoothConnectionStatus: HidConnection HidDevice connected: %s, initiated: %b", device.getName(), initiated);
            setBluetoothDevice(device);

            notifyActionDelayed(new BluetoothProfileConnectionStatus(bluetoothDevice, BluetoothProfile.STATE_CONNECTED));
        }

        @Override
        public void onConnectError(BluetoothDevice device, boolean initiated, int errCode) {
            ALog.d("BluetoothConnectionStatus: HidConnection Connection error. Device: %s, initiated: %b, errorCode: %d", device.getName(), initiated, errCode);

            // The status is built from the recorded field, not the callback's device, and is built
            // before that field is cleared. It therefore names the device last recorded, which may
            // be null. The HID device is then disabled.
            notifyActionDelayed(new BluetoothProfileConnectionStatus(bluetoothDevice, BluetoothProfile.STATE_DISCONNECTED));
            setBluetoothDevice(null);

            hidDevice.disable();
        }

        @Override
        public void onDisconnected(BluetoothDevice device, boolean initiated) {
            ALog.d("BluetoothConnectionStatus: HidConnection Disconnected. Device: %s, initiated: %b", device, initiated);

            // Same order as a connect error: report with the recorded device, clear it, then
            // disable.
            notifyActionDelayed(new BluetoothProfileConnectionStatus(bluetoothDevice, BluetoothProfile.STATE_DISCONNECTED));
            setBluetoothDevice(null);

            hidDevice.disable();
        }

        @Override
        public void onDisconnectError(BluetoothDevice device, boolean initiated, int errCode) {
            ALog.d("BluetoothConnectionStatus: HidConnection Disconnect error. Device: %s, initiated: %b, errorCode: %d", device.getName(), initiated, errCode);
        }

        @Override
        public void onVirtualUnplug(BluetoothDevice device, boolean initiated) {
            ALog.d("Virtual unplug. Device: %s, initiated: %b",
                    device.getName(), initiated);
        }

        @Override
        public void onReceiveReport(byte[] buffer) {
            ALog.d("Received device report: %s", Arrays.toString(buffer));
            // Adds an event marker to the battery-stats log for each incoming report.
            DumpsysBatteryStatsHelper.getInstance().log("bt_leg_evt=hid_data_rcvd");
        }
    }


    @Override
    boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener) {
        return HidDevice.getProfileProxy(context, listener);
    }

    /**
     * The callback is cleared before finish and close; hidDevice is nulled even when no proxy was
     * held, so a later serviceConnected will adopt a new one.
     */
    @Override
    void disconnectProfileProxy() {
        if (hidDevice != null) {
            hidDevice.clearCallback();
            hidDevice.finish();
            HidDevice.closeProfileProxy(hidDevice);
        }
        hidDevice = null;
    }

    /**
     * Looks up the address saved in PairingProgress and connects only when the proxy reports no
     * current connection; the result is true only if connect succeeds. Callers must ensure
     * hidDevice is non-null, as takeAction does.
     */
    private boolean connectToStoredDevice() {
        boolean success = false;
        String address = PairingProgress.pairingProgress(contentResolver).getPairedDeviceAddress();
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        if (bluetoothDevice != null && ! hidDevice.isConnected()) {
            if (! this.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))) {
                ALog.w("Could not connect HID device.");
            }
            else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Acts only when the pairing status is not PAIRED_TO_IOS_DEVICE and a proxy is held; otherwise
     * it returns false. CONNECT returns the stored-device result, the key events return true even
     * if sending the report throws, and any other event returns false.
     */
    public boolean takeAction(MediaAction mediaAction) {
        boolean success = false;
        
        ALog.d("BluetoothConnection HidConnection trying to take action");
        if (PairingProgress.pairingProgress(getContext().getContentResolver()).getPairingStatus() != PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE
                && hidDevice != null) {
            switch(mediaAction.getMediaEvent()) {
            case CONNECT:
                // Attempt to connect to the stored device
                success = connectToStoredDevice();
                break;
            case VOLUME_UP:
                ALog.d("BluetoothConnectionStatus: HidConnection: Volume up");
                try {
                    // Each key event sends one report that KeyMapping builds from a code fixed for
                    // that event.
                    hidDevice.sendReport(0, KeyMapping.createConsumerKeyReport(233));
                } catch (Exception e) {
                    ALog.e("Error Unable to send report due to : " , e );
                }
                success = true;
                break;
            case VOLUME_DOWN:
                ALog.d("BluetoothConnectionStatus: HidConnection: Volume down");
                try {
                    hidDevice.sendReport(0, KeyMapping.createConsumerKeyReport(234));
                } catch (Exception e) {
                    ALog.e("Error Unable to send report due to : " , e );
                }
                success = true;
                break;
            case PLAY_PAUSE:
                    ALog.d("HID Play/pause");
                    try {
                        hidDevice.sendReport(0, KeyMapping.createConsumerKeyReport(205));
                    } catch (Exception e) {
                        ALog.e("Error Unable to send report due to: " , e );
                    }
                    
                    success = true;
                break;
            }
        }
        return success;
    }

    /**
     * Adopts the proxy only if none is held, so a repeated connect keeps the first proxy and
     * callback. If the proxy is already connected, its first device is recorded straight away.
     */
    @Override
    void serviceConnected(int profile, BluetoothProfile proxy) {
        ALog.d("BluetoothConnectionStatus onServiceConnected: %d", profile);

        if (hidDevice == null) {
            hidDevice = (HidDevice) proxy;
            hidDevice.setCallback(hidDeviceCallback);

            if (hidDevice.isConnected()) {
                setBluetoothDevice( hidDevice.getConnectedDevices().get(0) );
            }
        }
    }

    /**
     * Releases the proxy so the next serviceConnected can adopt a new one.
     */
    @Override
    void serviceDisconnected(int profile) {
        ALog.d("BluetoothConnectionStatus: onServiceDisconnected");

        if (hidDevice != null) {
            hidDevice.finish();
            hidDevice.clearCallback();
            HidDevice.closeProfileProxy(hidDevice);
            hidDevice = null;
        }
    }

    /**
     * Null until serviceConnected stores a proxy.
     */
    @Override
    public BluetoothProfile getBluetoothProfile() {
        return hidDevice;
    }

}
