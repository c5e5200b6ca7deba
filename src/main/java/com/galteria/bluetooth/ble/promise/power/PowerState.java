/*
 * Tracks the Bluetooth adapter's power state as one shared listener object and offers requests to
 * switch the adapter on or off. After initialize registers a receiver for adapter state-change
 * broadcasts, each broadcast state is mapped to an AdapterPowerState and pushed to listeners
 * through update. powerOn and powerOff only issue requests, and their outcome arrives later
 * through that same receiver.
 */
package com.galteria.bluetooth.ble.promise.power;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterErrors;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState.AdapterPowerState;
import com.galteria.bluetooth.ble.promise.framework.ListenerObject;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;

public class PowerState extends ListenerObject<AdapterErrors, AdapterPowerState, Object> {

    final BroadcastReceiver bluetoothAdapterStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which is handed to the mapper like any
            // other value.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            BleDeferredPowerState.AdapterPowerState olioBleAdapterPowerState = BleDeferredPowerState
                    .mapAndroidAdapterStateToOlio(bluetoothState);

            // States the mapper returns null for are dropped, so listeners only ever receive
            // mapped values.
            if (olioBleAdapterPowerState != null) {
                update(olioBleAdapterPowerState);
            }
        }
    };

    private BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private boolean isInitialized = false;

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach it.
     */
    private static PowerState ourInstance = new PowerState();

    public static PowerState getInstance() {
        return ourInstance;
    }

    private PowerState() {
    }

    @Override
    protected AdapterErrors doubleListenError() {
        return AdapterErrors.ALREADY_REGISTERED_LISTENER;
    }

    @Override
    protected AdapterErrors cancelError() {
        return AdapterErrors.CANCEL;
    }

    @Override
    public void onRegisterListener(Deferred<Void, AdapterErrors, AdapterPowerState> deferredObject) {
    }

    @Override
    public void initialize(Handler mainHandler, Context context) {
        super.initialize(mainHandler, context);

        // super.initialize runs on every call, but this flag keeps the receiver from being
        // registered a second time.
        if(!isInitialized) {
            getContext().registerReceiver(bluetoothAdapterStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            isInitialized = true;
        }
    }

    public void powerOn() {
        ALog.d("Attempting to powerOn");
        // Skips the request when the adapter is already enabled; the resulting state change is
        // reported asynchronously through the receiver.
        if(!getBluetoothAdapter().isEnabled()) {
            ALog.d("Enabling bluetoothAdapter");
            getBluetoothAdapter().enable();
        }
    }

    public void powerOff() {
        ALog.d("Attempting to powerOff");
        if(getBluetoothAdapter().isEnabled()) {
            ALog.d("Disabling bluetoothAdapter");
            getBluetoothAdapter().disable();
        }
    }
}
