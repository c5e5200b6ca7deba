/*
 * Runs a BLE GATT server action that reports connection progress rather than a result: LISTENING
 * at start, CONNECTING, CONNECTED with the paired device, and NOT_CONNECTED on disconnect; nothing
 * here resolves it, and it is rejected only on failures other than Cancelled or CalledTwice. On
 * each connection it reads the stored pairing state and arms a one-shot answer on a fixed
 * characteristic carrying the adapter's address. When the remote device reads it, that device is
 * handed to EnsureBleDevicePaired. A disconnect cancels the pending read and pairing step so the
 * next connection arms them again, and both shared singletons are cancelled on resolve or reject.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;

import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.ble.promise.server.EnsureBleDevicePaired;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Accepts incoming BLE connections and, once the connected device reads the pairing characteristic,
 * makes sure that device is paired.
 */
public class AcceptIncomingBleConnection extends SingleActionObject<Void, PromiseException, AcceptIncomingBleConnection.AcceptBleConnectionsProgress, Void> {
    /**
     * Overridden to throw so callers must use the two-argument version; without it contentResolver
     * would stay null and the pairing-state lookup on connect would fail.
     */
    @Override
    public void initialize(Context context)  {
        throw new RuntimeException("Don't call this initialize function. Requires ContentResolver");
    }

    /**
     * Read only when a device connects, to pick the GATT status for the read response.
     */
    private ContentResolver contentResolver;

    public void initialize(Context context, ContentResolver contentResolver)  {
        super.initialize(context);
        this.contentResolver = contentResolver;
        BleDeferredServer.getInstance().initialize(context);
        // The pairing helper gets the same resolver, so both work against the same pairing store.
        EnsureBleDevicePaired.getInstance().initialize(context, contentResolver);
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
     * Cancels only the pending single read and the pairing step; advertising is not stopped here
     * and is left to stopAdvertising.
     */
    private void unregister() {
        BleDeferredServer.getInstance().cancelAcceptSingleReadRequest();
        EnsureBleDevicePaired.getInstance().cancel();
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void uninitialize() {
        super.uninitialize();
    }

    /**
     * Public so callers can end advertising on their own; neither cancel, uninitialize nor
     * unregister in this class calls it.
     */
    public void stopAdvertising() {
        BleDeferredServer.getInstance().stopAdvertising();
    }

    /**
     * Progress payload for this action; this class sets device only with CONNECTED and passes null
     * with every other state.
     */
    public class AcceptBleConnectionsProgress {
        public AcceptIncomingBleConnectionState state;
        public BluetoothDevice device;

        public AcceptBleConnectionsProgress(AcceptIncomingBleConnectionState state, BluetoothDevice device) {
            this.state = state;
            this.device = device;
        }
    }

    /**
     * LISTENING is sent once per run; the other states are sent for each connection event.
     */
    public enum AcceptIncomingBleConnectionState {
        CONNECTING,
        NOT_CONNECTED,
        CONNECTED,
        LISTENING,
    }


    @Override
    protected void additionalPromise(Deferred<Void, PromiseException, AcceptBleConnectionsProgress> deferredObject, Promise<Void, PromiseException, AcceptBleConnectionsProgress> promise, Void aVoid) {
        ALog.d("AcceptIncomingBleConnection Promise");
        final BleDeferredServer deferredServer = BleDeferredServer.getInstance();
        // Sent without delay and before acceptConnections is called, so listeners see LISTENING
        // even if accepting fails right away.
        notifyActionNoDelay(new AcceptBleConnectionsProgress(AcceptIncomingBleConnectionState.LISTENING, null));

        BleDeferredServer.getInstance().acceptConnections()
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException bleDeferredException) {
                        // CalledTwice and Cancelled failures are ignored and leave the action
                        // pending; any other reason rejects it with FAILURE.
                        if (bleDeferredException.exceptionReason != BleDeferredException.ExceptionReason.CalledTwice &&
                                bleDeferredException.exceptionReason != BleDeferredException.ExceptionReason.Cancelled
                                ) {
                            ALog.e("Could not accept incoming connections", bleDeferredException);
                            rejectAction(new PromiseException("Could not accept connections", PromiseException.Failure.FAILURE));
                        }
                    }
                }).progress(new ProgressCallback<BleDeferredServer.DeviceConnectionStatus>() {
            // Kept in this anonymous callback, so it holds the last state across all devices for
            // the run and compares only newState, not the device: for example, a CONNECTED from a
            // second device right after the first device's CONNECTED is dropped.
            BleDeferredServer.DeviceConnectionStatus oldState = null;

            @Override
            public void onProgress(final BleDeferredServer.DeviceConnectionStatus deviceConnectionStatus) {
                // Ignore a connection state that repeats the previous one
                if (oldState != null && oldState.newState == deviceConnectionStatus.newState) {
                    ALog.d("State is repeated, ignore state: %d", oldState.newState);
                } else {
                    oldState = deviceConnectionStatus;
                    // States not listed, such as STATE_DISCONNECTING, do nothing in the switch but
                    // still replace oldState.
                    switch (deviceConnectionStatus.newState) {
                        case BluetoothProfile.STATE_CONNECTING:
                            ALog.d("Ble server connecting");
                            notifyActionDelayed(new AcceptBleConnectionsProgress(AcceptIncomingBleConnectionState.CONNECTING, null));
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            ALog.d("BLE Device Connected: " + deviceConnectionStatus.device.getName() + " address: " + deviceConnectionStatus.device.getAddress());

                            int state;
                            byte[] value;

                            // The pairing state is read at each connection, so a change stored
                            // between two connections affects the next response.
                            final PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);
                            // Both branches send the adapter's own address; only the status
                            // differs, with GATT_SUCCESS when paired to an iOS device and
                            // GATT_INSUFFICIENT_AUTHENTICATION otherwise, which is the standard
                            // GATT status telling the reader the link must be bonded or encrypted
                            // first.
                            if (pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                                ALog.d("AcceptIncomingBleConnection: PAIRING_STATUS_PAIRED_TO_IOS_DEVICE");
                                state = BluetoothGatt.GATT_SUCCESS;
                                value = (BluetoothAdapter.getDefaultAdapter().getAddress().getBytes(StandardCharsets.UTF_8));
                            } else {
                                ALog.d("AcceptIncomingBleConnection: OTHER PAIRING STATE");
                                state = BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
                                value = BluetoothAdapter.getDefaultAdapter().getAddress().getBytes(StandardCharsets.UTF_8);
                            }

                            // Answer a single read on the pairing characteristic with the adapter address
                            deferredServer.acceptASingleReadRequest(UUID.fromString("3C10F17E-BD4B-46F6-B9AE-C43736504A56"), new BleDeferredServer.SingleReadRequestResponse(
                                            state,
                                            0,
                                            value,
                                            true
                                    )
                            )
                                    .fail(new FailCallback<BleDeferredException>() {
                                        @Override
                                        public void onFail(BleDeferredException bleDeferredException) {
                                            // Failed to get callback
                                            if (bleDeferredException.exceptionReason != BleDeferredException.ExceptionReason.Cancelled && bleDeferredException.exceptionReason != BleDeferredException.ExceptionReason.CalledTwice) {
                                                // Any other failure rejects the whole action, not
                                                // just this connection; Cancelled and CalledTwice,
                                                // such as a read cancelled by the disconnect branch
                                                // below, are only logged.
                                                ALog.e("Failed single read request: ", bleDeferredException);
                                                rejectAction(new PromiseException("Failed single read request", PromiseException.Failure.ACCEPT_READ_REQUEST_FAILED));
                                            } else {
                                                ALog.d("Failed single read request: ", bleDeferredException);
                                            }
                                        }
                                    })
                                    .done(new DoneCallback<BleDeferredServer.CharacteristicReadRequest>() {
                                        @Override
                                        public void onDone(BleDeferredServer.CharacteristicReadRequest characteristicReadRequest) {
                                            ALog.v("Received a read request on the expected characteristic. Device bond state: " + characteristicReadRequest.device.getBondState());
                                        }
                                    })
                                    .then(new DonePipe<BleDeferredServer.CharacteristicReadRequest, BluetoothDevice, BleDeferredException, BluetoothDevice>() {
                                        @Override
                                        public Promise<BluetoothDevice, BleDeferredException, BluetoothDevice> pipeDone(BleDeferredServer.CharacteristicReadRequest characteristicReadRequest) {
                                            ALog.d("AcceptIncomingBleConnection: Received a single read request");
                                            // Pairing starts only after the remote has read the
                                            // characteristic, and the pairing promise replaces the
                                            // read promise for the rest of the chain.
                                            return EnsureBleDevicePaired.getInstance().promise(characteristicReadRequest.device);
                                        }
                                    })
                                    .done(new DoneCallback<BluetoothDevice>() {
                                        @Override
                                        public void onDone(BluetoothDevice bluetoothDevice) {
                                            ALog.d("Successfully paired");
                                            // CONNECTED is reported only once pairing has
                                            // succeeded, not when the link comes up, and it
                                            // carries the paired device.
                                            notifyActionDelayed(new AcceptBleConnectionsProgress(AcceptIncomingBleConnectionState.CONNECTED, bluetoothDevice));
                                        }
                                    })
                                    .fail(new FailCallback<BleDeferredException>() {
                                        @Override
                                        public void onFail(BleDeferredException bleDeferredException) {
                                            // This handler gets failures from both the read and
                                            // the pairing step and only logs them, so a failed
                                            // pairing leaves the action waiting for the next
                                            // connection.
                                            ALog.e("AcceptIncomingBleConnection failed, disconnection. Most likely because iOS can't read our advertising services " + bleDeferredException.getMessage());
                                        }
                                    });

                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            ALog.d("Device Disconnected: " + deviceConnectionStatus.device.getName() + " with status: %d", deviceConnectionStatus.status);
                            notifyActionDelayed(new AcceptBleConnectionsProgress(AcceptIncomingBleConnectionState.NOT_CONNECTED, null));

                            // Cancelling here drops the read armed for the device that left and
                            // any pairing in progress, so the next CONNECTED arms a new read from
                            // scratch.
                            BleDeferredServer.getInstance().cancelAcceptSingleReadRequest();
                            EnsureBleDevicePaired.getInstance().cancel();

                            break;
                    }
                }
            }
        });
    }

    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
    }
}
