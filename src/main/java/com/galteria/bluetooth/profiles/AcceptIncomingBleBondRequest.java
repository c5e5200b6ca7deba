/*
 * Waits for a BLE bond: when additionalPromise runs it registers a broadcast receiver that turns
 * pairing-request broadcasts into progress notifications and a bonded state change into
 * resolution. The receiver is kept in a field so that onResolve and onReject can unregister it,
 * and bond states other than bonded are only logged. calledTwiceRejection and cancelledError
 * supply the failures the SingleActionObject base reports.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Singleton action that waits for a phone to bond over BLE. A pairing request is reported as
 * progress with pairing status 6. The action resolves with pairing status 7 once the bond is made.
 */
public class AcceptIncomingBleBondRequest extends SingleActionObject<AcceptIncomingBleBondRequest.BleBondStatus, PromiseException, AcceptIncomingBleBondRequest.BleBondStatus, Void> {

    /**
     * Created once when the class loads; getInstance always returns this object, so every caller
     * shares the same receiver field.
     */
    private static AcceptIncomingBleBondRequest ourInstance = new AcceptIncomingBleBondRequest();

    public static AcceptIncomingBleBondRequest getInstance() {
        return ourInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the action.
     */
    private AcceptIncomingBleBondRequest() {
    }

    /**
     * Set by additionalPromise and cleared by unregister; null means no receiver is registered,
     * which lets unregister run from both onResolve and onReject without unregistering twice,
     * since Android throws for a receiver that is not registered.
     */
    private BroadcastReceiver bondReceiver;

    /**
     * status is a pairing status of PairingProgress.
     */
    public class BleBondStatus {
        public int status;
        public BluetoothDevice device;

        public BleBondStatus(int status, BluetoothDevice device) {
            this.status = status;
            this.device = device;
        }
    }

    @Override
    protected void additionalPromise(Deferred<BleBondStatus, PromiseException, BleBondStatus> deferredObject, Promise<BleBondStatus, PromiseException, BleBondStatus> promise, Void extras) {
        ALog.d("AcceptIncomingBleBondRequest: waiting for a bond request");
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null when the broadcast carries no device; it is passed on as is in the status.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    ALog.d("AcceptIncomingBleBondRequest: pairing request");
                    notifyActionNoDelay(new BleBondStatus(PairingProgress.PAIRING_STATUS_BLE_PAIRING_REQUEST, device));
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    // A missing extra gives BluetoothDevice.ERROR, which never equals BOND_BONDED;
                    // BOND_BONDING and BOND_NONE only reach the log and never reject the action.
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    ALog.d("AcceptIncomingBleBondRequest: bond state: %d", bondState);
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        // The broadcast is not matched against any particular device, so whichever
                        // device bonds first resolves the action.
                        resolveActionNoDelay(new BleBondStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE, device));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is stored in the field before it is registered, so unregister can always
        // find it.
        getContext().registerReceiver(bondReceiver, filter);
    }

    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }

    @Override
    protected void onReject() {
        // Failure and cancellation release the receiver the same way resolution does.
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    private void unregister() {
        if (bondReceiver != null) {
            getContext().unregisterReceiver(bondReceiver);
            bondReceiver = null;
        }
    }
}
