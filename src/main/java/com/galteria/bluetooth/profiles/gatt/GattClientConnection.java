/*
 * Drives a GATT client connection to one BluetoothDevice as a single-action promise.
 * additionalPromise connects through BleClient, and each change to the connected state runs
 * startConnection. startConnection discovers services, then enables notifications on the ANCS data
 * source, the ANCS notification source and the AMS entity update characteristic in turn, while a
 * BleRequestManager forwards status changes and messages to listeners through notifyActionDelayed.
 * Failures save a disconnect reason through BluetoothStatus and go through
 * postErrorMessageToUserOrRestart, which schedules Bluetooth power cycles with growing delays
 * before falling back to an error item on the watch. The restart counters and the last restart
 * time are static, so every instance shares them, and initialize must run before connecting.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.communication.BleRequestManager;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.ble.promise.power.PowerCycle;
import com.galteria.bluetooth.ble.promise.server.ReceiveWriteRequests;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;

import java.util.Calendar;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * This can be called any time you open a bluetooth connection to a GATT enabled device
 */
public class GattClientConnection extends SingleActionObject<Void, PromiseException, GattClientConnection.GattClientUpdate, BluetoothDevice> {
    /**
     * Minimum time between two bluetooth restart attempts
     */
    private static final long MAX_TIMEOUT_FOR_RESTART = 3000;

    /**
     * the delay for restarting the bluetooth
     */
    private static final long RESTART_DELAY = 1000;

    /**
     * multiplied by (2^restartDelayExponent - 1) to calculate how long to wait until bluetooth actually restarts
     */
    private static final long RESTART_RETRY_SCALAR = 5000;

    /**
     * This is how long we wait to see if we can connect.
     */
    private static long INITIALIZE_CONNECTION_TIMEOUT = 1000 * 60 * 60;

    /**
     * When we last restarted the connection
     */
    private static long lastRestartedTime = 0;

    /**
     * the number of times we've tried to restart
     */
    private static int restartRetries = 0;

    /**
     * for adjusting how long it takes to keep retrying
     */
    private static int restartDelayExponent = 0;

    private static boolean shouldIndicateTreeChanged = true;

    /**
     * Connection states reported to listeners inside GattClientUpdate, both for this class's own
     * updates and for those forwarded from BleRequestManager.
     */
    public static enum Status {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        MESSAGE_RECEIVED,
    }

    /**
     * Progress value of the promise, pairing a Status with an optional Message; every update this
     * class builds itself carries a null message, while updates from the request manager are
     * passed on unchanged.
     */
    public static class GattClientUpdate {
        public Status status;
        public Message object;

        public GattClientUpdate(Status status, Message object) {
            this.status = status;
            this.object = object;
        }
    }

    /**
     * interacts directly with bluetooth
     */
    private BleClient bleClient;

    /**
     * manages awaiting requests/callbacks
     */
    private BleRequestManager requestManager;

    /**
     * The device a connection is attempted with
     */
    private BluetoothDevice device;

    /**
     * Triggered when it takes to long to initiate a connection to a device
     */
    private final RecoveryTimer mTimer = new RecoveryTimer("GattClientConnection-timeout");

    /**
     * Built in initialize rather than here because it needs the Context passed there; run by
     * mRestartTimer to power-cycle the adapter.
     */
    private Runnable restartBluetoothRunnable;

    /**
     * Restarts the bluetooth
     */
    private final RecoveryTimer mRestartTimer = new RecoveryTimer("GattClientConnection-recovery-timer");

    /**
     * Fires when mTimer expires before the AMS registration succeeds and cancels it; the
     * connection is torn down, then startConnection reruns discovery and registration on the same
     * bleClient.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            ALog.d("BluetoothConnection RecoveryTimer tripped");
            closeConnection();
            startConnection();
        }
    };

    /**
     * Throws before touching any state on a second call. BleClient gets a handler on the context's
     * main looper, and both timers are bound to getMainHandler after super.initialize has run.
     */
    @Override
    public void initialize(Context context) {
        ALog.d("BluetoothConnection GattClientConnection: Initialize");
        if (isInitialized()) {
            throw new RuntimeException("BluetoothConnection Tried initializing GattClientConnection twice");
        }

        super.initialize(context);
        bleClient = new BleClient();
        bleClient.initialize(context, new Handler(context.getMainLooper()));
        mTimer.init(context, getMainHandler());
        mRestartTimer.init(context, getMainHandler());
        // Captures the initialize context, so every later power cycle uses that context.
        restartBluetoothRunnable = new Runnable() {
            @Override
            public void run() {
                ALog.e("BluetoothConnection Restart runnable called");
                PowerCycle.powerCycleBluetooth(context);
            }
        };
    }

    /**
     * Destroys and nulls bleClient, so reconnect returns false afterwards, and disposes both
     * timers.
     */
    @Override
    public void uninitialize() {
        ALog.d("BluetoothConnection GattClientConnection: UnInitialize");
        super.uninitialize();


        if (bleClient != null) {
            bleClient.destroy();
            bleClient = null;
        }

        mTimer.dispose();
        mRestartTimer.dispose();
    }

    /**
     * Rejection and resolution both uninitialize, so an instance is used for a single connection
     * lifetime.
     */
    @Override
    protected void onReject() {
        uninitialize();
    }

    /**
     * Same teardown as onReject.
     */
    @Override
    protected void onResolve() {
        uninitialize();
    }


    /**
     * Returns true if reconnect process started, false otherwise
     */
    public boolean reconnect() {
        // Reconnect only applies while the promise is still pending and the client exists;
        // otherwise nothing starts.
        if (bleClient != null && isPending()) {
            return bleClient.reconnect();
        }
        return false;
    }

    /**
     * Throttled retry policy: calls less than MAX_TIMEOUT_FOR_RESTART after the last scheduled
     * restart do nothing. The first two accepted calls schedule a power cycle after
     * RESTART_RETRY_SCALAR * (2^exponent - 1) ms, and later calls post the watch error item
     * instead.
     */
    private void postErrorMessageToUserOrRestart() {
        ALog.d("BluetoothConnection postErrorMessageToUserOrRestart called");
        // Math.abs also lets a call through when the clock has moved behind lastRestartedTime.
        if (Math.abs(System.currentTimeMillis() - lastRestartedTime) > MAX_TIMEOUT_FOR_RESTART) {
            ALog.d("BluetoothConnection actually posting error message");
            // With both counters at 0, the first accepted call gives exponent 1, so 5000 * (2 - 1)
            // = 5000 ms; the second gives exponent 2, so 5000 * 3 = 15000 ms. A third call, with
            // restartRetries at 2, posts the error item.
            if (restartRetries < 2) {
                restartRetries++;
                restartDelayExponent++;
                lastRestartedTime = System.currentTimeMillis();
                ALog.d("BluetoothConnection posting restart runnable");
                // Setting lastRestartedTime here is what makes the 3000 ms window suppress the
                // repeated calls produced by one failure propagating down the chain.
                mRestartTimer.startOrRestartWithMode((long) (RESTART_RETRY_SCALAR * (Math.pow(2, restartDelayExponent) - 1)), 1, restartBluetoothRunnable);
            }
            else {
                postErrorMessageToUser(getContext());
            }
        }
    }

    /**
     * Builds a CREATE_OR_UPDATE stream item with a single Reset action carrying RESET_BLUETOOTH.
     * It is static so it can be called without an instance, and it is called both from the retry
     * policy and directly when the request manager reports NOT_CONNECTED.
     */
    public static void postErrorMessageToUser(final Context context) {
        // Posted to the watch itself; the CONNECTED path deletes it again by its notification id.
        RequestManager.enqueueRequest(context, new MessageBuilder()
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setDestination("watch")
                .setSource("watch")
                .setPayload(
                        new StreamItemBuilder()
                                .setOverviewTopText("Connection Problem")
                                .setOverviewBottomText("Unpair and reset your connection on the phone.")
                                .setDetailTitle("Connection Problem")
                                .setDetailText("Unpair and reset your connection on the phone.")
                                .setDateCreated(Calendar.getInstance().getTime())
                                .setUrgency(StreamItem.Urgency.NotUrgent)
                                .setDisplayType(StreamItem.DisplayType.LAUNCH_OVERVIEW)
                                .setNotificationId("BLE-CONNECTION-ERROR")
                                .setVibrationType(StreamItem.VibrationType.ONCE)
                                .setNotificationCategory(NotificationFilters.Category.OTHER)
                                .setStreamType(StreamItem.StreamType.LATER)
                                .addActionToActionList(new MessageBuilder()
                                        .setDestination("watch")
                                        .setPayload(WatchSettingsActionBuilder.aWatchSettingsAction()
                                                .setTitle("Reset")
                                                .setDestination("watch")
                                                .setAction(WatchSettingsAction.Action.RESET_BLUETOOTH)
                                                .build())
                                        .build())
                                .build())
                .build());
    }

    /**
     * Triggers a service discovery and then follows the execution
     */

    private void startConnection() {
        // first, register a timer to withdraw this request if it takes too long.
        mTimer.startOrRestart(INITIALIZE_CONNECTION_TIMEOUT, timeOutRunnable);
        // In jdeferred, a rejection passes through each later then(DonePipe) stage unchanged. A
        // discovery failure therefore also triggers every later fail callback, ending with the AMS
        // handler that notifies NOT_CONNECTED and calls closeConnection, and the disconnect reason
        // saved last overwrites the earlier ones.
        bleClient
                // start internal service discovery, with no timeout
                .discoverServices()
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        GattClientConnection.this.postErrorMessageToUserOrRestart();
                        // Discovery failure is saved with code -4 and an empty detail string,
                        // unlike the -3 codes with named sources used by the registration steps.
                        BluetoothStatus.setDisconnectReason(-4, "", getContext().getContentResolver()).save(getContext().getContentResolver());
                        ALog.e("BluetoothConnection Failed service discovery: ", result);
                    }
                })
                .done(new DoneCallback<BleClient.GattServiceList>() {
                    @Override
                    public void onDone(BleClient.GattServiceList result) {
                        ALog.d("Successful service discovery");
                        for (BluetoothGattService service : result.services) {
                            ALog.d("BluetoothConnection Discovered Service: " + service.getUuid());
                        }
                    }
                })
                .then(new DonePipe<BleClient.GattServiceList, BluetoothGattDescriptor, BleDeferredException, Void>() {
                    @Override
                    public Promise<BluetoothGattDescriptor, BleDeferredException, Void> pipeDone(BleClient.GattServiceList result) {
                        // Each stage re-arms mTimer, so every step gets the full
                        // INITIALIZE_CONNECTION_TIMEOUT (1000 * 60 * 60 = 3,600,000 ms) rather
                        // than sharing one budget.
                        ALog.d("Calling enableCharacteristicNotification");
                        // reregister the timer to withdraw this request if it takes too long.
                        mTimer.startOrRestart(INITIALIZE_CONNECTION_TIMEOUT, timeOutRunnable);
                        // Runs only after discovery resolves, since enabling a notification needs
                        // the discovered ANCS service.
                        return bleClient.enableCharacteristicNotification(BleDefinedUUIDs.Service.ANCS_SERVICE, BleDefinedUUIDs.Characteristic.ANCS_DATA_SOURCE, true, false);
                    }
                })
                .done(new DoneCallback<BluetoothGattDescriptor>() {
                    @Override
                    public void onDone(BluetoothGattDescriptor result) {
                        ALog.v("BluetoothConnection Successfully registered for the ANCS Data source");
                    }
                })
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        ALog.e("BluetoothConnection Unable to register for the ANCS Data source", result);
                        BluetoothStatus.setDisconnectReason(-3, "data source", getContext().getContentResolver()).save(getContext().getContentResolver());
                        GattClientConnection.this.postErrorMessageToUserOrRestart();
                    }
                })
                .then(new DonePipe<BluetoothGattDescriptor, BluetoothGattDescriptor, BleDeferredException, Void>() {
                    @Override
                    public Promise<BluetoothGattDescriptor, BleDeferredException, Void> pipeDone(BluetoothGattDescriptor result) {
                        // reregister the timer to withdraw this request if it takes too long.
                        mTimer.startOrRestart(INITIALIZE_CONNECTION_TIMEOUT, timeOutRunnable);
                        // Second registration, run only once the data source descriptor is
                        // written.
                        return bleClient.enableCharacteristicNotification(BleDefinedUUIDs.Service.ANCS_SERVICE, BleDefinedUUIDs.Characteristic.ANCS_NOTIFICATION_SOURCE, true, false);
                    }
                })
                .done(new DoneCallback<BluetoothGattDescriptor>() {
                    @Override
                    public void onDone(BluetoothGattDescriptor result) {
                        ALog.v("BluetoothConnection Successfully registered for the ANCS notification source");
                    }
                })
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        ALog.e("BluetoothConnection Unable to register for the ANCS notification source", result);
                        BluetoothStatus.setDisconnectReason(-3, "notification source", getContext().getContentResolver()).save(getContext().getContentResolver());
                        GattClientConnection.this.postErrorMessageToUserOrRestart();
                    }
                })
                .then(new DonePipe<BluetoothGattDescriptor, BluetoothGattDescriptor, BleDeferredException, Void>() {
                    @Override
                    public Promise<BluetoothGattDescriptor, BleDeferredException, Void> pipeDone(BluetoothGattDescriptor result) {
                        // reregister the timer to withdraw this request if it takes too long.
                        mTimer.startOrRestart(INITIALIZE_CONNECTION_TIMEOUT, timeOutRunnable);
                        // Last registration; its success is the only place in the chain that
                        // cancels mTimer.
                        return bleClient.enableCharacteristicNotification(BleDefinedUUIDs.Service.AMS_SERVICE, BleDefinedUUIDs.Characteristic.AMS_ENTITY_UPDATE, true, false);
                    }
                })
                .done(new DoneCallback<BluetoothGattDescriptor>() {
                    @Override
                    public void onDone(BluetoothGattDescriptor result) {
                        // Reaching here means every stage succeeded, so the pending timeout must
                        // not tear the connection down.
                        ALog.v("BluetoothConnection Successfully registered for the AMS Entity Update source");
                        // withdraw the timeout; we've okayed the connection!
                        mTimer.cancel();
                    }
                })
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        // Also runs for failures from any earlier stage, so any failure in the
                        // chain ends with listeners told NOT_CONNECTED and the connection closed.
                        ALog.e("BluetoothConnection Unable to register for the AMS Entity Update source", result);
                        BluetoothStatus.setDisconnectReason(-3, "AMS Entity Update source", getContext().getContentResolver()).save(getContext().getContentResolver());
                        GattClientConnection.this.postErrorMessageToUserOrRestart();
                        ALog.e("BluetoothConnection RequestManager Fail callback in GattClientConnection");
                        // tell listeners of the change
                        notifyActionDelayed(new GattClientUpdate(GattClientConnection.Status.NOT_CONNECTED, null));
                        closeConnection();
                    }
                });

        // construct a BleRequestManager to handle incoming requests
        requestManager = new BleRequestManager();
        requestManager.initialize(bleClient, getContext());
        // Starts with Status.CONNECTING; its progress callbacks drive the listener updates below.
        requestManager.handleRequests(Status.CONNECTING)
                .progress(new ProgressCallback<GattClientUpdate>() {
                    @Override
                    public void onProgress(GattClientUpdate progress) {
                        ALog.d("BluetoothConnection RequestManager: Received a message");
                        // Every status is forwarded to listeners. CONNECTED also clears the watch
                        // error item and resets the retry policy, and NOT_CONNECTED also reposts
                        // the error item.
                        switch (progress.status) {
                            case MESSAGE_RECEIVED: {
                                // fwd message
                                notifyActionDelayed(progress);
                            }
                            break;

                            case CONNECTED: {
                                ALog.d("BluetoothConnection BleRequestManager connected");
                                notifyActionDelayed(progress);

                                // this just deletes any potential error stream items on the watch that we posted in the case of a bluetooth error
                                RequestManager.enqueueRequest(getContext(), new MessageBuilder().setAction(Message.Action.DELETE).setDestination("watch").setSource("watch").setPayload(new StreamItemBuilder().setDateCreated(Calendar.getInstance().getTime()).setNotificationId("BLE-CONNECTION-ERROR").build()).build());

                                // Resetting both counters and cancelling any pending power cycle
                                // means the next failure starts again at the 5000 ms delay.
                                restartRetries = 0;
                                restartDelayExponent = 0;
                                mRestartTimer.cancel();
                            }
                            break;

                            case NOT_CONNECTED: {
                                ALog.d("BluetoothConnection BleRequestManager disconnected");
                                notifyActionDelayed(progress);
                                postErrorMessageToUser(getContext());
                            }
                            break;

                            case CONNECTING: {
                                ALog.d("BluetoothConnection BleRequestManager connecting");
                                notifyActionDelayed(progress);
                            }
                            break;
                        }
                    }
                })
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        ALog.d("BluetoothConnection Finished receiving messages");
                    }
                })
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        ALog.e("BluetoothConnection RequestManager Fail callback in GattClientConnection");
                        ALog.e("BluetoothConnection Failed receiving messages. probably cancellation", result);

                        // Cancelled rejections and rejections with no reason save nothing. With
                        // exceptionData the code comes from arg1(); without it, -1 is saved
                        // together with the reason text.
                        if (result.exceptionData != null && result.exceptionReason != null && result.exceptionReason != BleDeferredException.ExceptionReason.Cancelled) {
                            BluetoothStatus.setDisconnectReason(result.exceptionData.arg1(), result.exceptionReason.toString(), getContext().getContentResolver()).save(getContext().getContentResolver());
                        }
                        else if (result.exceptionData == null && result.exceptionReason != null && result.exceptionReason != BleDeferredException.ExceptionReason.Cancelled) {
                            BluetoothStatus.setDisconnectReason(-1, result.exceptionReason.toString(), getContext().getContentResolver()).save(getContext().getContentResolver());
                        }
                    }
                })
                .always(new AlwaysCallback<Void, BleDeferredException>() {
                    // Whether message handling resolves or rejects, listeners get NOT_CONNECTED
                    // and the connection is closed.
                    @Override
                    public void onAlways(Promise.State state, Void resolved, BleDeferredException rejected) {
                        // in both the resolve/reject case we should cancel pending operations
                        notifyActionDelayed(new GattClientUpdate(GattClientConnection.Status.NOT_CONNECTED, null));
                        closeConnection();
                    }
                });
    }

    /**
     * Shared teardown for the timeout, a GATT disconnect, the AMS failure path and the end of
     * message handling. It cancels the timeout, notifies listeners, cancels and destroys the
     * request manager, then cancels the client's pending discovery, notification and write
     * operations.
     */
    private void closeConnection() {
        ALog.d("BluetoothConnection closeConnection called");
        //cancel the timer
        mTimer.cancel();

        // tell listeners of the change
        notifyActionDelayed(new GattClientUpdate(Status.NOT_CONNECTED, null));

        // cancel all the callbacks
        if (requestManager != null) {
            // The null check together with the nulling below lets closeConnection run several
            // times for one connection without touching a destroyed manager.
            requestManager.cancel();
            requestManager.destroy();
            requestManager = null;
        }

        // cancel all the pending commands from the main bleClient
        bleClient.cancelDiscoverServices();
        bleClient.cancelEnableCharacteristicNotification();
        bleClient.cancelWriteCharacteristic();
        // Also clears the shared ReceiveWriteRequests singleton's cache on the main handler, so
        // cached writes do not carry over to the next connection.
        ReceiveWriteRequests.getInstance().resetCache(getMainHandler());
    }

    /**
     * Initiates a bluetooth connection with a particular device. When connected, it will then kick off
     * a discovery of the ANCS and AMS service. When those services are found, it will register for the notifications on each.
     *
     * @param device the device to connect to
     */
    @Override
    protected void additionalPromise(Deferred<Void, PromiseException, GattClientUpdate> deferredObject, Promise<Void, PromiseException, GattClientUpdate> promise, BluetoothDevice device) {
        // Stores the device, tells listeners CONNECTING, then follows the client's connection
        // state; the promise itself is not settled here.
        ALog.d("BluetoothConnection GattClientConnection: Attempting to connectGattClient with device: " + device.getName() + " address: " + device.getAddress());
        this.device = device;

        notifyActionDelayed(new GattClientUpdate(Status.CONNECTING, null));
        bleClient
                .connect(device, true)
                .progress(new ProgressCallback<BleClient.DeviceGattStatus>() {
                    // Kept per listener and starting at DISCONNECTED, so repeated reports of the
                    // same state are ignored, and only an actual change to CONNECTED starts
                    // discovery. Each reconnect therefore reruns startConnection once.
                    private int currentState = BluetoothProfile.STATE_DISCONNECTED;

                    @Override
                    public void onProgress(BleClient.DeviceGattStatus progress) {
                        if (progress.state != currentState) {
                            currentState = progress.state;

                            switch (progress.state) {
                                case BluetoothProfile.STATE_CONNECTED:
                                    ALog.d("BluetoothConnection GattClientConnection: connect address: " + progress.device.getAddress());
                                    startConnection();
                                    break;

                                case BluetoothProfile.STATE_DISCONNECTED:
                                    ALog.d("BluetoothConnection GattClientConnection: disconnect address: %s, isEnabled: %b", progress.device.getAddress(), BluetoothAdapter.getDefaultAdapter().isEnabled());
                                    closeConnection();

                                    // A disconnect seen while the adapter is off keeps
                                    // restartRetries, so retries keep climbing toward the error
                                    // item. restartDelayExponent is not reset here, so after a
                                    // reset at exponent 2 the next delay is 5000 * (2^3 - 1) =
                                    // 35000 ms.
                                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                        // only reset the restart count while the adapter is enabled
                                        restartRetries = 0;
                                    }
                                    break;
                            }
                        }
                    }
                })
                .fail(new FailCallback<BleDeferredException>() {
                    @Override
                    public void onFail(BleDeferredException result) {
                        ALog.d("BluetoothConnection BleDeferredException GattClientConnection fail");
                    }
                })
                .done(new DoneCallback<BleClient.DeviceGattStatus>() {
                    @Override
                    public void onDone(BleClient.DeviceGattStatus result) {
                        ALog.d("BluetoothConnection BleDeferredException GattClientConnection done");
                    }
                })
                .always(new AlwaysCallback<BleClient.DeviceGattStatus, BleDeferredException>() {
                    // Once the connect promise settles, the timeout is cancelled and the request
                    // manager is destroyed and dropped; unlike closeConnection, it is not
                    // cancelled first.
                    @Override
                    public void onAlways(Promise.State state, BleClient.DeviceGattStatus resolved, BleDeferredException rejected) {
                        // cancel the timer and drop the request manager
                        mTimer.cancel();
                        if (requestManager != null) {
                            requestManager.destroy();
                            requestManager = null;
                        }
                    }
                });

    }

    /**
     * Rejection the base class uses when the action is started a second time.
     */
    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("BluetoothConnection Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    /**
     * Rejection the base class uses when the action is cancelled.
     */
    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("BluetoothConnection Cancelled Error", PromiseException.Failure.CANCEL);
    }
}
