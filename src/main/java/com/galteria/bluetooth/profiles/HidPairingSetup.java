/*
 * Prepares the local adapter to act as a discoverable HID device as a one-shot promise. Requesting
 * the promise stores the given power state and asks for the HidDevice proxy. onServiceConnected
 * installs the callback and either enables the device, whose onEnable callback continues the
 * setup, or goes straight on when it is already enabled. createSdpRecord then loads the SDP record
 * from a raw resource, sets the device class, starts discoverability and resolves with the stored
 * power state. Any failure rejects; rejection or service loss releases the proxy, while resolution
 * keeps it.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.elberen.bt.service.hidd.HidDevice;
import com.elberen.bt.service.hidd.IBluetoothHidDeviceCallback;
import com.elberen.bt.service.hidd.SDPRecord;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetoothancs.R;
import com.galteria.util.ALog;

import java.io.IOException;
import java.util.Arrays;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class HidPairingSetup extends SingleActionObject<BleDeferredPowerState.AdapterPowerState, PromiseException, Void, BleDeferredPowerState.AdapterPowerState>
    implements BluetoothProfile.ServiceListener {

    /**
     * Set in onServiceConnected and nulled by uninitialize.
     */
    private HidDevice hidDevice = null;
    private SDPRecord mSDPRecord = null;
    /**
     * Power state passed in with the promise request and handed back unchanged on resolve.
     */
    private BleDeferredPowerState.AdapterPowerState initialState;
    private static final int DEVICE_CLASS = 0x5c0;

    /**
     * Initializes with the context right away, since the proxy request and the resource load both
     * need getContext.
     */
    public HidPairingSetup(Context context) {
        initialize(context);
    }

    /**
     * Left empty, so the proxy stays open after success; only rejection and service loss release
     * it.
     */
    @Override
    protected void onResolve() { }

    @Override
    protected void onReject() {
        uninitialize();
    }

    @Override
    protected PromiseException calledTwiceRejection() {
        return null;
    }

    /**
     * Runs when the promise is requested; the outcome arrives later through onServiceConnected and
     * the callbacks.
     */
    @Override
    protected void additionalPromise(Deferred<BleDeferredPowerState.AdapterPowerState, PromiseException, Void> deferredObject,
            Promise<BleDeferredPowerState.AdapterPowerState, PromiseException, Void> promise, BleDeferredPowerState.AdapterPowerState extraData) {
        initialState = extraData;
        HidDevice.getProfileProxy(getContext(), this);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }

    /**
     * Base cleanup runs first, then the callback is cleared before the proxy is finished and
     * closed; with no proxy held, it only nulls the field.
     */
    @Override
    public void uninitialize() {
        super.uninitialize();
        
        if (hidDevice != null) {
            hidDevice.clearCallback();
            hidDevice.finish();
            HidDevice.closeProfileProxy(hidDevice);
        }
        hidDevice = null;
    }

    private final IBluetoothHidDeviceCallback hidDeviceCallback = new IBluetoothHidDeviceCallback.Stub() {
        @Override
        public void onEnable() {
            ALog.d("Enabled.");
            // Enabling finished after enable(-1), so setup continues here.
            createSdpRecord();
        }

        @Override
        public void onEnableError(int errCode) {
            ALog.w("Enable error: %d", errCode);
            rejectAction(new PromiseException("Could not enable HID device", PromiseException.Failure.FAILURE));
        }

        @Override
        public void onDisable() {
            ALog.d("Disabled.");
        }

        @Override
        public void onDisableError(int errCode) {
            ALog.d("Disable error: %d", errCode);
        }

        @Override
        public void onConnected(BluetoothDevice device, boolean initiated) {
            ALog.d("BluetoothConnectionStatus: HidConnection HidDevice connected: %s, initiated: %b", device.getName(), initiated);
        }

        @Override
        public void onConnectError(BluetoothDevice device, boolean initiated, int errCode) {
            ALog.d("BluetoothConnectionStatus: HidConnection Connection error. Device: %s, initiated: %b, errorCode: %d", device.getName(), initiated, errCode);
        }

        @Override
        public void onDisconnected(BluetoothDevice device, boolean initiated) {
            ALog.d("BluetoothConnectionStatus: HidConnection Disconnected. Device: %s, initiated: %b", device, initiated);
        }

        @Override
        public void onDisconnectError(BluetoothDevice device, boolean initiated, int errCode) {
            ALog.d("BluetoothConnectionStatus: HidConnection Disconnect error. Device: %s, initiated: %b, errorCode: %d", device.getName(), initiated, errCode);
        }

        @Override
        public void onVirtualUnplug(BluetoothDevice device, boolean initiated) {
            ALog.d("Virtual unplug. Device: %s, initiated: %b", device.getName(), initiated);
        }

        @Override
        public void onReceiveReport(byte[] buffer) {
            ALog.d("Received device report: %s", Arrays.toString(buffer));
        }
    };

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        ALog.d("HID service connected");

        // The proxy is stored before enabling so createSdpRecord and uninitialize can reach it.
        hidDevice = (HidDevice) proxy;
        hidDevice.setCallback(hidDeviceCallback);

        try {
            if (! hidDevice.isEnabled()) {
                // A false return rejects immediately; on true, setup continues only when the
                // callback's onEnable runs.
                if (! hidDevice.enable(-1)) {
                    rejectAction(new PromiseException("Could not enable HID device", PromiseException.Failure.FAILURE));
                }
            }
            else {
                createSdpRecord();
            }
            
        }
        catch(IOException e) {
            rejectAction(new PromiseException("IOException when enabling HID device", PromiseException.Failure.FAILURE));
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        ALog.d("Service disconnected.");
        uninitialize();
    }

    /**
     * Each call builds a new record. A null from startDiscoverable(10 * 30), that is 300, rejects;
     * any other result resolves at once with the initial power state. Any exception in these steps
     * also rejects.
     */
    private void createSdpRecord() {
        ALog.d("creating  SDP record....");
        this.mSDPRecord = new SDPRecord();
        try {
            this.mSDPRecord.setResource(getContext(), R.raw.combo_sdp);
            this.hidDevice.setSDPRecord(this.mSDPRecord);
            this.hidDevice.setDeviceClass(DEVICE_CLASS);

            if (this.hidDevice.startDiscoverable(10 * 30) == null) {
                rejectAction(new PromiseException("Could not start HID device discovery.", PromiseException.Failure.FAILURE));
            }
            else {
                resolveActionNoDelay(initialState);
            }
        } catch (Exception e) {
            ALog.e("Error in creating Sdp record:" + e.toString() );
            rejectAction(new PromiseException("Error in creating Sdp record.", PromiseException.Failure.FAILURE));
        }
    }
    
}
