/*
 * Singleton action that resolves once BluetoothRadioManager reports the GATT service is up. Each
 * run registers a new callback as an LE radio reference; the first up report asks the base class
 * to resolve, and resolve or reject releases that reference. Down reports are only logged and
 * leave the action pending.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.IBluetoothGatt;
import android.content.Context;

import com.elberen.bt.service.radiomanager.BluetoothRadioManager;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Action is resolved after the GattService is up.
 *
 * Singleton
 */
public class EnsureGattReady extends SingleActionObject<Void, BleDeferredException, Void, Void> {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static EnsureGattReady ourInstance = new EnsureGattReady();

    public static EnsureGattReady getInstance() {
        return ourInstance;
    }

    /**
     * Non-null only while a radio reference is held; the same object must be passed to
     * releaseLeRadioReference, which is why it is kept.
     */
    GattCallback callback;

    private EnsureGattReady() {
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        register();
    }

    @Override
    protected void onReject() {
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    @Override
    protected void additionalPromise(Deferred<Void, BleDeferredException, Void> deferredObject, Promise<Void, BleDeferredException, Void> promise, Void aVoid) {
        BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();
        callback = new GattCallback();
        // The reference stays registered until unregister releases it on resolve or reject.
        radioManager.addLeRadioReference(callback);
    }

    @Override
    public BleDeferredException calledTwiceRejection() {
        return new BleDeferredException("Called twice", BleDeferredException.ExceptionReason.CalledTwice);
    }

    @Override
    public BleDeferredException cancelledError() {
        return new BleDeferredException("Cancelled", BleDeferredException.ExceptionReason.Cancelled);
    }

    Runnable runnable;
    private void register() {
    }

    private void unregister() {
        // The null check makes a second release a no-op, for example when reject follows resolve.
        if (callback != null) {
            BluetoothRadioManager.getRadioManager().releaseLeRadioReference(callback);
            callback = null;
        }
    }

    // Resolves the action once the GATT service reports it is up
    private class GattCallback implements BluetoothRadioManager.BluetoothGattServiceStateChangeCallback {


        @Override
        public void onGattServiceStateChange(boolean up, IBluetoothGatt bluetoothGatt) {
            if (up) {
                ALog.d("GattServiceStateChange UP");
                // Null because the action's result type is Void; only the fact of resolution
                // matters.
                resolveActionDelayed(null);
            } else {
                ALog.d("GattServiceStateChange DOWN");
            }
        }
    }
}
