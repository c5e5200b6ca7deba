/*
 * Sets up a BLE GATT link through one shared instance, choosing a path from the stored pairing
 * status. When paired to an Android device it resolves at once. When paired to an iOS device it
 * restarts the GATT server, advertises, and reconnects to the saved device address. For any other
 * status it accepts a bond request, starts the server and waits for a first incoming connection.
 * Updates from the bond request, the incoming-connection listener and the client connection become
 * GattProgress events that carry a GattProgressType and a payload. Rejection or resolution runs
 * unregister, which cancels the helpers and drops the client and listener objects.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.profiles.AcceptIncomingBleBondRequest;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Single-action object that reports progress as GattProgress and fails with BleDeferredException;
 * the only instance is ourInstance, because the constructor is private.
 */
public class GattProfileConnection extends SingleActionObject<Void, BleDeferredException, GattProfileConnection.GattProgress, Void> {

    private static GattProfileConnection ourInstance = new GattProfileConnection();

    public static GattProfileConnection getInstance() {
        return ourInstance;
    }

    private GattProfileConnection() {
    }

    /**
     * Listener for a first incoming connection; it is created only in
     * acceptFirstTimeIncomingBleConnection and set back to null only in unregister.
     */
    AcceptIncomingBleConnection incomingBleConnection;
    /**
     * Created anew in additionalPromise and nulled in unregister; connectDevice dereferences it
     * without a check, so connectDevice must run between those two points.
     */
    GattClientConnection gattClientConnection;
    /**
     * Set true only when a startGatt call resolves and reset to false at the start of every
     * additionalPromise; acceptFirstTimeIncomingBleConnection throws while it is false.
     */
    private boolean gattInitialized = false;
    private Handler bluetoothStatusHandler;
    /**
     * Supplied by initialize and used for every PairingProgress read and write, so initialize must
     * run before the promise is set up.
     */
    private ContentResolver contentResolver;

    /**
     * Creates and starts the incoming-connection listener. When a device connects, it records that
     * device as a paired iOS device, opens a client connection to it and cancels the listener.
     * Returns true. Throws RuntimeException if a listener already exists or the GATT server has
     * not finished starting.
     */
    public boolean acceptFirstTimeIncomingBleConnection() {

        ALog.d("BluetoothConnection acceptFirstTimeIncomingBleConnection called");

        if (incomingBleConnection != null) {
            throw new RuntimeException("BluetoothConnection GattProfileConnection: tried creating incomingBleConnection twice");
        }
        incomingBleConnection = new AcceptIncomingBleConnection();
        incomingBleConnection.initialize(getContext(), contentResolver);

        if (gattInitialized == false) {
            ALog.d("BluetoothConnection Could not acceptFirstTimeIncomingBleConnection, gattInitialized is false");
            throw new RuntimeException("BluetoothConnection GattProfileConnection: gatt is not initialized. This should never happen !!");
        }

        // Only ACCEPT_READ_REQUEST_FAILED rejects the whole action, as CouldNotAcceptReadRequest;
        // any other listener failure is only logged.
        incomingBleConnection.promise(null).fail(new FailCallback<PromiseException>() {
            @Override
            public void onFail(PromiseException result) {
                ALog.e("BluetoothConnection Failed accepting incoming ble connection " + result.getMessage());
                if (result.failure == PromiseException.Failure.ACCEPT_READ_REQUEST_FAILED) {
                    rejectAction(new BleDeferredException("Failed accept read request", BleDeferredException.ExceptionReason.CouldNotAcceptReadRequest));
                }
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                ALog.d("BluetoothConnection GattServer disconnected");
            }
        }).progress(new ProgressCallback<AcceptIncomingBleConnection.AcceptBleConnectionsProgress>() {
            @Override
            public void onProgress(AcceptIncomingBleConnection.AcceptBleConnectionsProgress progress) {

                ALog.d("BluetoothConnection Got server connection progress: " + progress.state);
                // A CONNECTED update with a device saves its name and address under
                // PAIRED_TO_IOS_DEVICE before connecting to it. A CONNECTED update without a
                // device is only logged.
                switch(progress.state) {
                    case CONNECTED:
                        ALog.d("BluetoothConnection Got server connection progress: CONNECTED");
                        BluetoothDevice bluetoothDevice = progress.device;
                        if (bluetoothDevice != null) {
                            ALog.d("BluetoothConnection Got server connection progress: CONNECTED and bluetoothDevice is not null");

                            // paired to an iOS device over GATT
                            PairingProgress.updateWithBleDevice(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE, progress.device.getName(), progress.device.getAddress(), contentResolver);
                            connectDevice(progress.device);
                            // The field keeps the cancelled listener, so a later call to this
                            // method still throws the "twice" error until unregister clears it.
                            incomingBleConnection.cancel();
                        } else {
                            ALog.d("BluetoothConnection Got server connection progress: CONNECTED and bluetoothDevice is null");
                        }
                        break;
                }
                // Kept apart from the first switch; NOT_CONNECTED is only logged and changes no
                // state.
                switch (progress.state) {
                    case NOT_CONNECTED:
                        ALog.d("BluetoothConnection Got server connection progress: disconnected");
                        break;
                }

            }
        });

        return true;
    }

    /**
     * Starts the client connection and maps each client update to a GattProgress: MESSAGE_RECEIVED
     * carries the received object, and CONNECTED, CONNECTING and NOT_CONNECTED become
     * BleConnected, BleConnecting and BleDisconnected with null payloads. Returns false without
     * starting anything if a client connection is already pending, and true otherwise. A null
     * device skips only the log line.
     */
    public boolean connectDevice(BluetoothDevice device) {

        if (device != null) {
            ALog.d("BluetoothConnection Connect device: " + device.getAddress() + " name: " + device.getName());
        }

        if (gattClientConnection.isPending()) {
            ALog.d("BluetoothConnection GattProfileConnection: connectDevice already running");
            return false;
        }

        // Failure and completion of the client promise both end as BleDisconnected, so listeners
        // see a drop either way; neither one rejects this action.
        gattClientConnection.promise(device).fail(new FailCallback<PromiseException>() {
            @Override
            public void onFail(PromiseException result) {
                ALog.e("BluetoothConnection Failed connectGattClient");
                notifyActionDelayed(new GattProgress(GattProgressType.BleDisconnected, null));

            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                ALog.d("BluetoothConnection Gatt connection failed");
                notifyActionDelayed(new GattProgress(GattProgressType.BleDisconnected, null));
            }
        }).progress(new ProgressCallback<GattClientConnection.GattClientUpdate>() {
            @Override
            public void onProgress(GattClientConnection.GattClientUpdate progress) {
                switch (progress.status) {
                    case MESSAGE_RECEIVED:
                        notifyActionDelayed(new GattProgress(GattProgressType.MessageReceived, progress.object));
                        break;
                    case CONNECTED:
                        ALog.d("BluetoothConnection Raw connection we are now CONNECTED");
                        notifyActionDelayed(new GattProgress(GattProgressType.BleConnected, null));
                        break;
                    case NOT_CONNECTED:
                        ALog.d("BluetoothConnection Raw connection we are now DISCONNECTED");
                        notifyActionDelayed(new GattProgress(GattProgressType.BleDisconnected, null));
                        break;
                    case CONNECTING:
                        ALog.d("BluetoothConnection Raw connection we are now CONNECTING");
                        notifyActionDelayed(new GattProgress(GattProgressType.BleConnecting, null));
                        break;
                }
            }
        });

        return true;
    }

    /**
     * Builds a fresh client connection, then branches on the pairing status stored through
     * contentResolver. The paired-to-iOS branch and the fallback branch each start the GATT server
     * and set gattInitialized only once the server has started.
     */
    @Override
    protected void additionalPromise(final Deferred<Void, BleDeferredException, GattProfileConnection.GattProgress> deferredObject, Promise<Void, BleDeferredException, GattProfileConnection.GattProgress> promise, Void extras) {
        // Cleared first, so acceptFirstTimeIncomingBleConnection cannot pass its check until this
        // round's server start has resolved.
        gattInitialized = false;

        final PairingProgress pairingProgress = PairingProgress.pairingProgress(contentResolver);


        // Replaces any earlier client; an earlier instance is cancelled only by unregister, not
        // here.
        gattClientConnection = new GattClientConnection();
        gattClientConnection.initialize(getContext());


        if (pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE) {
            ALog.d("BluetoothConnection GattProfileConnection We're currently paired to an android device. Shut down GattProfileConnection");
            // Paired to an Android device: the action resolves with no server, advertising or
            // client started.
            resolveActionDelayed(null);
        } else if (pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
            ALog.d("BluetoothConnection GattProfileConnection We're currently paired to an iOS device. Autoreconnect to the phone");

            // we're currently paired. Try starting Gatt, advertising, and then reconnecting
            BleDeferredServer server = BleDeferredServer.getInstance();
            server.initialize(getContext());
            // The advertising, reconnect and connection-accepting steps are chained inside this
            // done callback, so none of them starts unless the server starts.
            server.startGatt().done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    gattInitialized = true;
                    ALog.d("BluetoothConnection Finished starting gatt server. Calling Connect without starting Advertising!");

                    StartGattAdvertising.getInstance().promise(null).fail(new FailCallback<PromiseException>() {
                        @Override
                        public void onFail(PromiseException result) {
                            ALog.e("BluetoothConnection Failed to start gatt advertising: " + result.getMessage());
                            rejectAction(new BleDeferredException("BluetoothConnection Failed StartGattAdvertising: " + result.getMessage(), BleDeferredException.ExceptionReason.CouldNotStartAdvertising, null));
                        }
                    }).progress(new ProgressCallback<StartGattAdvertising.AdvertisingStatus>() {
                        @Override
                        public void onProgress(StartGattAdvertising.AdvertisingStatus progress) {
                            // Only STARTED_ADVERTISING acts. If no device address is saved, the
                            // action rejects with NoDevice, which the wrapper answers by queuing a
                            // bluetooth reset. Otherwise the default adapter looks up the device
                            // at the saved address and connectDevice is called for it.
                            if (progress == StartGattAdvertising.AdvertisingStatus.STARTED_ADVERTISING) {
                                ALog.d("BluetoothConnection Started gatt advertising successfully");

                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                if (pairingProgress.getPairedBleDeviceAddress() == null) {
                                    rejectAction(new BleDeferredException("BluetoothConnection No Ble address, resetting", BleDeferredException.ExceptionReason.NoDevice));
                                } else {
                                    ALog.d("BluetoothConnection posting the connectDevice call");
                                    BluetoothDevice device = adapter.getRemoteDevice(pairingProgress.getPairedBleDeviceAddress());
                                    connectDevice(device);
                                }
                            }
                        }
                    }).then(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            BleDeferredServer.getInstance().acceptConnections().progress(new ProgressCallback<BleDeferredServer.DeviceConnectionStatus>() {
                                @Override
                                public void onProgress(BleDeferredServer.DeviceConnectionStatus progress) {
                                    ALog.d("BluetoothConnection: got a BleDeferredServer progress update state: %d progress update status: %d", progress.newState, progress.status);
                                }
                            }).done(new DoneCallback<BleDeferredServer.DeviceConnectionStatus>() {
                                @Override
                                public void onDone(BleDeferredServer.DeviceConnectionStatus result) {
                                    // this shouldn't happen
                                    ALog.e("BluetoothConnection: BleDeferredServer resolved, this shouldn't happen");
                                }
                            }).fail(new FailCallback<BleDeferredException>() {
                                @Override
                                public void onFail(BleDeferredException result) {
                                    ALog.d("BluetoothConnection: BleDeferredServer failed, probably a cancellation - bluetooth toggled");
                                }
                            });
                        }
                    });


                }
            }).fail(new FailCallback<BleDeferredException>() {
                @Override
                public void onFail(BleDeferredException result) {
                    // Only CouldNotStartGatt rejects the action; startGatt failures with any other
                    // reason are ignored in this branch.
                    if (result.exceptionReason == BleDeferredException.ExceptionReason.CouldNotStartGatt) {
                        ALog.e("BluetoothConnection Unable to start Gatt", result);
                        rejectAction(new BleDeferredException("Unable to start gatt", BleDeferredException.ExceptionReason.CouldNotStartGatt));
                    }
                }
            });
        } else {
            // Any pairing status other than the two paired values reaches this branch, which runs
            // the bond request alongside the server start.
            BleDeferredServer server = BleDeferredServer.getInstance();
            server.initialize(getContext());


            ALog.d("BluetoothConnection GattProfileConnection Accept an incoming ble bond request. Gatt");
            // Started before the server. Bond progress is forwarded as BleBondProgress with a
            // delay, and success as BleBondSuccess with no delay. Failure rejects with
            // PairingFailed, whose data returns 0 from arg1 and the original PromiseException from
            // object.
            AcceptIncomingBleBondRequest.getInstance().promise(null)

                    .fail(new FailCallback<PromiseException>() {
                        @Override
                        public void onFail(final PromiseException result) {
                            rejectAction(new BleDeferredException("Pairing failed", BleDeferredException.ExceptionReason.PairingFailed, new BleDeferredException.BleDeferredExceptionData() {
                                @Override
                                public int arg1() {
                                    return 0;
                                }

                                @Override
                                public Object object() {
                                    return result;
                                }
                            }));
                        }
                    })

                    .progress(new ProgressCallback<AcceptIncomingBleBondRequest.BleBondStatus>() {
                        @Override
                        public void onProgress(AcceptIncomingBleBondRequest.BleBondStatus progress) {
                            ALog.d("BluetoothConnection GattProfileConnection: Bond Progress: %d", progress.status);
                            notifyActionDelayed(new GattProgress(GattProgressType.BleBondProgress, progress));
                        }
                    })

                    .done(new DoneCallback<AcceptIncomingBleBondRequest.BleBondStatus>() {
                        @Override
                        public void onDone(AcceptIncomingBleBondRequest.BleBondStatus result) {
                            ALog.d("BluetoothConnection GattProfileConnection: Bond Progress: DONE");
                            notifyActionNoDelay(new GattProgress(GattProgressType.BleBondSuccess, result));
                        }
                    });

            // Gatt Server launch code
            server.startGatt().done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // This must be set before the next call, because
                    // acceptFirstTimeIncomingBleConnection throws while gattInitialized is false.
                    gattInitialized = true;
                    ALog.d("BluetoothConnection Finished starting gatt server");


                    // The listener is started before advertising begins. Unlike the iOS branch,
                    // reaching STARTED_ADVERTISING here only logs and does not call connectDevice.
                    acceptFirstTimeIncomingBleConnection();

                    StartGattAdvertising.getInstance().promise(null).fail(new FailCallback<PromiseException>() {
                        @Override
                        public void onFail(PromiseException result) {
                            ALog.e("BluetoothConnection Failed to start gatt advertising: " + result.getMessage());
                            rejectAction(new BleDeferredException("Failed StartGattAdvertising: " + result.getMessage(), BleDeferredException.ExceptionReason.CouldNotStartAdvertising, null));
                        }
                    }).progress(new ProgressCallback<StartGattAdvertising.AdvertisingStatus>() {
                        @Override
                        public void onProgress(StartGattAdvertising.AdvertisingStatus progress) {
                            if (progress == StartGattAdvertising.AdvertisingStatus.STARTED_ADVERTISING) {
                                ALog.d("BluetoothConnection Started gatt advertising successfully");
                            }
                        }
                    });
                }
            }).fail(new FailCallback<BleDeferredException>() {
                @Override
                public void onFail(BleDeferredException result) {
                    // As in the iOS branch, only CouldNotStartGatt rejects the action.
                    if (result.exceptionReason == BleDeferredException.ExceptionReason.CouldNotStartGatt) {
                        ALog.e("Unable to start Gatt", result);
                        rejectAction(new BleDeferredException("BluetoothConnection Unable to start gatt", BleDeferredException.ExceptionReason.CouldNotStartGatt));
                    }
                }
            });
        }
    }

    /**
     * Initializes the base object and the bond-request and advertising singletons, and stores the
     * handler and content resolver. It must run before the promise is set up, because
     * additionalPromise reads pairing status through contentResolver.
     */
    public void initialize(Context context, ContentResolver contentResolver, Handler bluetoothStatusHandler) {
        super.initialize(context);
        ALog.d("BluetoothConnection GattProfileConnection initialize called");
        AcceptIncomingBleBondRequest.getInstance().initialize(context);
        StartGattAdvertising.getInstance().initialize(context, contentResolver);
        this.bluetoothStatusHandler = bluetoothStatusHandler;

        this.contentResolver = contentResolver;
    }


    /**
     * The wrapper ignores failures with reason CalledTwice or Cancelled, so these two errors do
     * not end the wrapper's own action.
     */
    @Override
    public BleDeferredException calledTwiceRejection() {
        return new BleDeferredException("BluetoothConnection Called Twice", BleDeferredException.ExceptionReason.CalledTwice);
    }

    @Override
    public BleDeferredException cancelledError() {
        return new BleDeferredException("BluetoothConnection Cancelled Error", BleDeferredException.ExceptionReason.Cancelled);
    }

    /**
     * The type decides what GattProgress.progress holds: the received object for MessageReceived,
     * a BleBondStatus for BleBondProgress and BleBondSuccess, and null for the connection states
     * sent by connectDevice.
     */
    public static enum GattProgressType {
        MessageReceived,
        BleConnecting,
        BleConnected,
        BleDisconnected,
        BleListening,
        BleWaitingForConnection,
        BleBondSuccess,
        BleBondProgress
    }

    /**
     * Inner, non-static class, so each instance keeps a reference to the enclosing
     * GattProfileConnection.
     */
    public class GattProgress {

        public GattProgress(GattProgressType type, Object progress) {
            this.type = type;
            this.progress = progress;
        }

        public GattProgressType type;

        public Object progress;
    }

    /**
     * Cancels the bond request, advertising and the server's connection accepting. It then cancels
     * and nulls the listener and client, so the next round can create them and
     * acceptFirstTimeIncomingBleConnection no longer sees an existing listener.
     */
    private void unregister() {
        ALog.d("BluetoothConnection GattProfileConnection: Unregister Called");

        AcceptIncomingBleBondRequest.getInstance().cancel();
        StartGattAdvertising.getInstance().cancel();
        BleDeferredServer.getInstance().cancelAcceptConnections();

        if (incomingBleConnection != null) {
            incomingBleConnection.cancel();
            incomingBleConnection = null;
        }

        if (gattClientConnection != null) {
            gattClientConnection.cancel();
            gattClientConnection = null;
        }
    }

    /**
     * Rejection and resolution tear down the same way.
     */
    @Override
    protected void onReject() {
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }
}
