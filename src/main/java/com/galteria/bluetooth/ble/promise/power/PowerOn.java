/*
 * Turns the Bluetooth adapter on as a single action, mirroring PowerOff. Each powerOn call makes a
 * fresh initialized instance. A PowerState listener resolves on ADAPTER_ON and rejects with
 * TOGGLE_FAILED on ADAPTER_OFF. If the adapter is already enabled, enable is not called and the
 * action resolves in a posted task. Settling either way removes the instance from PowerState's
 * listeners.
 */
package com.galteria.bluetooth.ble.promise.power;

import android.content.Context;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterErrors;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterPowerState;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

public class PowerOn extends SingleActionObject<AdapterPowerState, AdapterErrors, AdapterPowerState, Void> {

    public static PowerOn powerOn(Context context) {
        ALog.v("POWER", "Creating new PowerOn instance");
        PowerOn object = new PowerOn();
        object.initialize(context);
        return object;
    }

    @Override
    public AdapterErrors calledTwiceRejection() {
        return AdapterErrors.ALREADY_REGISTERED_LISTENER;
    }

    @Override
    public void additionalPromise(final Deferred<AdapterPowerState, AdapterErrors, AdapterPowerState> deferredObject, final Promise<AdapterPowerState, AdapterErrors, AdapterPowerState> promise, Void extras) {
        ALog.v("POWER", "PowerOff promise - additionalTimeoutPromise");
        PowerState.getInstance().registerListener(this).progress(new ProgressCallback<AdapterPowerState>() {
            @Override
            public void onProgress(AdapterPowerState progress) {
                // Any state other than these two leaves the action pending until a later update
                // arrives.
                if (progress == AdapterPowerState.ADAPTER_ON) {
                    ALog.d("POWER", "PowerOn promise - The adapter is now on");
                    resolveActionNoDelay(AdapterPowerState.ADAPTER_ON);
                } else if (progress == AdapterPowerState.ADAPTER_OFF) {
                    ALog.d("POWER", "PowerOn promise - The adapter is now off, fail");
                    rejectAction(AdapterErrors.TOGGLE_FAILED);
                }
            }
        });

        ALog.v("POWER", "In PowerOn checking if bluetoothAdapter isEnabled");
        // enable only starts the change; the outcome comes back later as a PowerState update,
        // which the listener above turns into a resolve or a reject.
        if (!getBluetoothAdapter().isEnabled()) {
            ALog.v("POWER", "bluetooth adapter is not enabled");
            getBluetoothAdapter().enable();
        } else {
            ALog.d("POWER", "Bluetooth adapter is enabled");
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    resolveActionNoDelay(AdapterPowerState.ADAPTER_ON);
                    // onResolve has already posted the removal, so this second unregister finds
                    // nothing and does nothing.
                    PowerState.getInstance().unregisterListener(PowerOn.this);
                }
            });
        }
    }

    @Override
    protected void onReject() {
        ALog.v("POWER", "Rejecting poweron promise");
        unregister();
    }

    @Override
    protected void onResolve() {
        ALog.v("POWER", "Resolving poweron promise");
        unregister();
    }

    private void unregister() {
        PowerState.getInstance().unregisterListener(this);
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public AdapterErrors cancelledError() {
        return AdapterErrors.CANCEL;
    }
}
