/*
 * Base for classic profile connections that turns a profile proxy into a monitored promise.
 * monitorConnection requests the promise, which builds a service listener and asks the subclass
 * for its proxy, rejecting if that request fails. The listener hands proxy events to the subclass
 * and tracks the connected device in bluetoothDevice. Resolving or rejecting the promise makes the
 * subclass release its proxy. initialize must run first, since the proxy request uses getContext.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public abstract class LegacyBluetoothProfileConnection
        extends SingleActionObject<Void, PromiseException, BluetoothProfileConnectionStatus, Void>
        implements BluetoothProfileConnection {

    protected Handler mainHandler = null;
    protected ContentResolver contentResolver;
    protected String deviceAddress;

    BluetoothProfile.ServiceListener listener;
    /**
     * The device currently taken as connected; the listener and subclasses (through
     * setBluetoothDevice) write it, and it is null after service loss.
     */
    BluetoothDevice bluetoothDevice;

    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }

    @Override
    public void initialize(final Context context, final ContentResolver cr, final Handler mainHandler) {
        super.initialize(context);

        this.contentResolver = cr;
        this.mainHandler = mainHandler;
    }

    @Override
    public void cancelConnectCall(PairingProgress pairingProgress) { }

    @Override
    public void cancel() {
        super.cancel();
    }

    protected void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    protected BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public Promise<Void, PromiseException, BluetoothProfileConnectionStatus> monitorConnection() {
        // No extra data is needed, so null is passed; the proxy request itself happens in
        // additionalPromise.
        return promise(null);
    }

    @Override
    protected void additionalPromise(Deferred<Void, PromiseException, BluetoothProfileConnectionStatus> deferredObject,
            Promise<Void, PromiseException, BluetoothProfileConnectionStatus> promise,
            Void extraData) {
        listener = new LegacyServiceListener();

        // A false return rejects the promise right away instead of waiting for the listener.
        if (! getProfileProxy(getContext(), listener) ) {
            ALog.d("BluetoothConnectionStatus: Unable to getProfileProxy");
            rejectAction(new PromiseException("Could not get proxy", PromiseException.Failure.FAILURE));
        }
    }

    @Override
    protected void onReject() {
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    /**
     * Both outcomes end here, so the subclass proxy is released whether the promise resolves or
     * rejects.
     */
    private void unregister() {
        disconnectProfileProxy();
    }

    /**
     * These hooks are package-private, so subclasses must live in this package; the listener below
     * feeds serviceConnected and serviceDisconnected.
     */
    abstract boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener);
    abstract void disconnectProfileProxy();
    abstract void serviceDisconnected(int profile);
    abstract void serviceConnected(int profile, BluetoothProfile bluetoothProfile);
    abstract BluetoothProfile getBluetoothProfile();

    private class LegacyServiceListener implements BluetoothProfile.ServiceListener {

        /**
         * The subclass runs first, then the first connected device, if any, overrides whatever the
         * subclass recorded. With two or more devices the first is still kept and the extra ones
         * are only logged; an empty list leaves the field as it was.
         */
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            ALog.d("BluetoothConnectionStatus: LegacyBluetoothProfileConnection: service connected");
            LegacyBluetoothProfileConnection.this.serviceConnected(profile, bluetoothProfile);
            List<BluetoothDevice> devices = bluetoothProfile.getConnectedDevices();

            if (! devices.isEmpty() ) {
                ALog.d("BluetoothConnectionStatus: Device already connected. Setting device.");
                bluetoothDevice = devices.get(0);
            }
            if (devices.size() > 1) {
                ALog.e("LegacyBluetoothProfileConnection: MORE THAN ONE CONNECTED DEVICE !! BAD.");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            ALog.e("BluetoothConnectionStatus: LegacyBluetoothProfileConnection: service disconnected: " + getClass().getCanonicalName());
            // Close the profile proxy
            LegacyBluetoothProfileConnection.this.serviceDisconnected(profile);
            // Cleared after the subclass has closed its proxy, so no recorded device outlives the
            // service.
            bluetoothDevice = null;
        }
    }
}
