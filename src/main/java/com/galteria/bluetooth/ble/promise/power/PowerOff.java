/*
 * Turns the Bluetooth adapter off as a single action, using a fresh initialized instance for each
 * powerOff call. The action listens to PowerState adapter updates: ADAPTER_OFF resolves it,
 * ADAPTER_ON rejects it with TOGGLE_FAILED, and any other state is ignored. If the adapter is
 * already off, disable is not called and the action resolves on a later main-thread turn. Settling
 * either way removes the instance from PowerState's listeners.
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

public class PowerOff extends SingleActionObject<AdapterPowerState, AdapterErrors, AdapterPowerState, Void> {

    public static PowerOff powerOff(Context context) {
        ALog.v("POWER", "Creating new PowerOff instance");
        PowerOff object = new PowerOff();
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
        // The listener is registered before disable is called, although PowerState adds it only in
        // a task posted to the main handler.
        PowerState.getInstance().registerListener(this).progress(new ProgressCallback<AdapterPowerState>() {
            @Override
            public void onProgress(AdapterPowerState progress) {
                // Any state other than these two leaves the action pending.
                if (progress == AdapterPowerState.ADAPTER_OFF) {
                    ALog.v("POWER", "PowerOff promise - The adapter is now off");
                    resolveActionNoDelay(AdapterPowerState.ADAPTER_OFF);
                } else if (progress == AdapterPowerState.ADAPTER_ON) {
                    ALog.v("POWER", "PowerOff promise - The adapter is going back to ON");
                    rejectAction(AdapterErrors.TOGGLE_FAILED);
                }
            }
        });

        if (getBluetoothAdapter().isEnabled()) {
            ALog.v("POWER", "PowerOff promise - disabling BluetoothAdapter");
            // disable only starts the change; the outcome arrives later as a PowerState update
            // handled by the listener above.
            getBluetoothAdapter().disable();
        } else {
            ALog.d("POWER", "PowerOff promise - BluetoothAdapter already disabled");
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    resolveActionNoDelay(AdapterPowerState.ADAPTER_OFF);
                    // onResolve has already posted the removal, so this second unregister finds
                    // nothing and does nothing.
                    PowerState.getInstance().unregisterListener(PowerOff.this);
                }
            });
        }
    }

    @Override
    protected void onReject() {
        ALog.v("POWER", "Rejecting poweroff promise");
        unregister();
    }

    @Override
    protected void onResolve() {
        ALog.v("POWER", "Resolving poweroff promise");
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
