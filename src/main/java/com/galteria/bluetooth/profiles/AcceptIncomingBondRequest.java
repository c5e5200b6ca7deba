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

import java.util.Locale;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

/**
 * Singleton action that waits for a phone to bond over classic bluetooth. A pairing request is
 * reported as progress with pairing status 2 and the pass key. The action resolves with pairing
 * status 4 and the bonded device once the bond is made. The request itself is confirmed by
 * PairingRequestReceiver.
 */
public class AcceptIncomingBondRequest extends SingleActionObject<AcceptIncomingBondRequest.BondStatus, PromiseException, AcceptIncomingBondRequest.BondStatus, Void> {

    private static AcceptIncomingBondRequest ourInstance = new AcceptIncomingBondRequest();

    public static AcceptIncomingBondRequest getInstance() {
        return ourInstance;
    }

    private AcceptIncomingBondRequest() {
    }

    private BroadcastReceiver bondReceiver;

    /**
     * Pass key of the last pairing request, kept for the final status.
     */
    private String key;

    /**
     * status is a pairing status of PairingProgress, key the pass key shown for the request (null
     * when the request has none).
     */
    public class BondStatus {
        public int status;
        public String key;
        public BluetoothDevice device;

        public BondStatus(int status, String key, BluetoothDevice device) {
            this.status = status;
            this.key = key;
            this.device = device;
        }
    }

    @Override
    protected void additionalPromise(Deferred<BondStatus, PromiseException, BondStatus> deferredObject, Promise<BondStatus, PromiseException, BondStatus> promise, Void extras) {
        ALog.d("AcceptIncomingBondRequest: waiting for a bond request");
        key = null;
        bondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                    int passKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
                    key = passKey != Integer.MIN_VALUE ? String.format(Locale.US, "%06d", passKey) : null;
                    ALog.d("AcceptIncomingBondRequest: pairing request");
                    notifyActionNoDelay(new BondStatus(PairingProgress.PAIRING_STATUS_RECEIVED_BOND_REQUEST_BL2, key, device));
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    ALog.d("AcceptIncomingBondRequest: bond state: %d", bondState);
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        resolveActionNoDelay(new BondStatus(PairingProgress.PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE, key, device));
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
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
