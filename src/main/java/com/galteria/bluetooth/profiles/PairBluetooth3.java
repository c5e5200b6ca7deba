/*
 * Pairs a phone over classic Bluetooth as a single promise-based action that resolves with the
 * bonded BluetoothDevice. If the stored pairing progress already reports a connected device, it
 * turns scanning off and resolves at once with the remote device at the stored address. Otherwise
 * it powers the adapter on, makes it connectable and discoverable, and waits on the
 * AcceptIncomingBondRequest singleton, writing each bond progress update into the PairingProgress
 * store through the content resolver. On success it records the device, hides the adapter,
 * resolves, and queues a message asking the watch to power-cycle Bluetooth. Resolve and reject
 * both cancel the power-on and bond-request helpers, and initialize must run first because it
 * supplies the content resolver.
 */
package com.galteria.bluetooth.profiles;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.ble.promise.power.PowerOn;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Pairs over classic bluetooth by making the adapter discoverable and waiting for an incoming bond request.
 */
public class PairBluetooth3 extends SingleActionObject<BluetoothDevice, PromiseException, Void, Void> {

    /**
     * Holds the power-on action while it is pending so unregister can cancel it; it is set when
     * power-on starts and set back to null once the adapter reports on, so a later unregister
     * skips it.
     */
    PowerOn powerOn;

    private ContentResolver contentResolver;

    /**
     * Must be called before the action runs: additionalPromise reads pairing progress through
     * contentResolver, which stays null until this sets it, and the bond-request singleton is
     * initialized here with the same context.
     */
    public void initialize(Context context, ContentResolver contentResolver)  {
        super.initialize(context);
        AcceptIncomingBondRequest.getInstance().initialize(context);

        this.contentResolver = contentResolver;
    }


    @Override
    public PromiseException calledTwiceRejection() {
        return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected void additionalPromise(final Deferred<BluetoothDevice, PromiseException, Void> deferredObject, Promise<BluetoothDevice, PromiseException, Void> promise, Void aVoid) {

        // The persisted pairing state is read fresh on every run, so a device stored by an earlier
        // successful run sends the flow down the short branch below.
        final PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
        // Pairing status 3 and above means a device is already paired
        if (pairingProgress.getPairingStatus() >= PairingProgress.PAIRING_STATUS_DEVICE_CONNECTED_BL2) {

            // SCAN_MODE_NONE makes the adapter neither connectable nor discoverable, since no new
            // bond is needed on this branch.
            BluetoothAdapter.getDefaultAdapter().setScanMode(BluetoothAdapter.SCAN_MODE_NONE);

            ALog.d("Pair: bluetooth3 is already paired");
            // The device is rebuilt from the stored address alone; no bond state is checked, and
            // getRemoteDevice throws IllegalArgumentException if the stored string is not a valid
            // Bluetooth address.
            deferredObject.resolve(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pairingProgress.getPairedDeviceAddress()));
        } else {
            // Make sure bluetooth is on
            powerOn = PowerOn.powerOn(getContext());
            // A power-on failure rejects the action here. The pipe below runs only after power-on
            // succeeds, so no scan mode is set and no bond request is awaited.
            powerOn.promise(null).fail(new FailCallback<BleDeferredPowerState.AdapterErrors>() {
                @Override
                public void onFail(BleDeferredPowerState.AdapterErrors adapterErrors) {
                    ALog.e("PairBluetooth Unable to turn Bluetooth on");
                    // Callers see only a generic FAILURE; the adapter error passed to this
                    // callback is logged by message only and not forwarded.
                    rejectAction(new PromiseException("Unable to turn Bluetooth on", PromiseException.Failure.FAILURE));
                }
            }).done(new DoneCallback<BleDeferredPowerState.AdapterPowerState>() {
                @Override
                public void onDone(BleDeferredPowerState.AdapterPowerState adapterPowerState) {
                    ALog.d("PairBluetooth, bluetooth is on");
                    // Clearing the field here means unregister no longer cancels a power-on that
                    // has already finished.
                    powerOn = null;
                }
            }).progress(new ProgressCallback<BleDeferredPowerState.AdapterPowerState>() {
                @Override
                public void onProgress(BleDeferredPowerState.AdapterPowerState adapterPowerState) {

                }
            }).then(new DonePipe<BleDeferredPowerState.AdapterPowerState, AcceptIncomingBondRequest.BondStatus, PromiseException, AcceptIncomingBondRequest.BondStatus>() {
                @Override
                public Promise<AcceptIncomingBondRequest.BondStatus, PromiseException, AcceptIncomingBondRequest.BondStatus> pipeDone(BleDeferredPowerState.AdapterPowerState adapterPowerState) {
                    // Enable discoverable with connectable discoverable
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Both branches end in SCAN_MODE_CONNECTABLE_DISCOVERABLE; the else branch
                    // makes the adapter go through a mode change even when it is already
                    // discoverable, instead of setting the same mode once more.
                    if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        ALog.d("BluetoothProfile: btstate: setscanmode " + "connectable_discoverable");

                        bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    } else {
                        ALog.d("BluetoothProfile: set SCAN_MODE_CONNECTABLE then _DISCOVERABLE");

                        // Already discoverable: step through connectable and set discoverable again
                        bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                        bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
                    }

                    ALog.d("PairBluetooth Set scan mode connectable, waiting for incoming bond requests");

                    // From here the chain follows the bond-request promise: its progress feeds the
                    // status updates below, and its failure or success drives the fail and done
                    // callbacks.
                    return AcceptIncomingBondRequest.getInstance().promise(null);
                }
            }).progress(new ProgressCallback<AcceptIncomingBondRequest.BondStatus>() {
                @Override
                public void onProgress(AcceptIncomingBondRequest.BondStatus bondStatus) {
                    ALog.d("PairBluetooth PairingProgress update. status: " + bondStatus.status + " extra: " + bondStatus.key);
                    // Each intermediate bond status and its key are written to the pairing store
                    // as they arrive, so readers of PairingProgress can follow the bond while it
                    // is in progress.
                    PairingProgress.updateStatus(bondStatus.status, bondStatus.key, contentResolver);
                }
            }).fail(new FailCallback<PromiseException>() {
                @Override
                public void onFail(PromiseException e) {
                    ALog.e("PairBluetooth Connection failed, most likely due to the pairing being cancelled");
                    // The adapter is hidden again before rejecting, so a failed or cancelled bond
                    // does not leave it discoverable.
                    BluetoothAdapter.getDefaultAdapter().setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                    rejectAction(e);
                }
            }).done(new DoneCallback<AcceptIncomingBondRequest.BondStatus>() {
                @Override
                public void onDone(AcceptIncomingBondRequest.BondStatus bondStatus) {
                    ALog.d("PairBluetooth successfully paired");
                    // The address stored here is the one the already-paired branch at the top
                    // reads back on a later run.
                    PairingProgress.updateWithDevice(bondStatus.status, bondStatus.key, bondStatus.device.getName(), bondStatus.device.getAddress(), contentResolver);

                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // The check skips a redundant setScanMode call when the adapter is already
                    // hidden.
                    if (bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE) {
                        ALog.d("BluetoothProfile: set SCAN_MODE_NONE");
                        bluetoothAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_NONE);
                    }

                    // The watch message below is queued in the same callback right after this
                    // call, whatever the base class does with the delayed resolve.
                    resolveActionDelayed(bondStatus.device);

                    // Paired: ask the watch to power cycle bluetooth
                    RequestManager.enqueueRequest(getContext(),
                            new MessageBuilder()
                                    .setDestination("watch")
                                    .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                            .setDestination("watch")
                                            .setAction(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)
                                            .build())
                                    .build());
                }
            });
        }
    }

    @Override
    public PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }

    @Override
    protected void onReject() {
        // Reject and resolve share unregister, so the helpers are torn down on either outcome.
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    /**
     * Cancels power-on only while it is still pending, but cancels the shared bond-request
     * singleton on every call, whatever its state.
     */
    private void unregister() {
        ALog.d("PairBLuetooth3 unregister");
        if (powerOn != null)  {
            powerOn.cancel();
        }

        AcceptIncomingBondRequest.getInstance().cancel();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    // Sets the scan mode back to connectable discoverable whenever it changes to anything else
    private class ScanModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);
                if (mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    ALog.d("Scan mode changed, setting back to SCAN_MODE_CONNECTABLE_DISCOVERABLE");
                    BluetoothAdapter.getDefaultAdapter().setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);

                }
            }
        }
    }

}
