/*
 * Runs outgoing and incoming BLE work for a connected watch one request at a time, taking the next
 * request from a priority queue. Requests come from three places: writes to the Olio notification
 * source characteristic on the local GATT server, ANCS notification-source changes seen by the
 * GATT client, and pending rows in the requests content provider. attemptNewRun is the scheduler.
 * It keeps a watchdog on the running request, re-queues it on timeout or failure, drops it after
 * too many tries, and reports connection status and received messages through the deferred
 * returned by handleRequests. Around that it raises the connection priority to high while work is
 * queued, lowers it after 30 s, and sends a keep-alive ping every 8 minutes. Call initialize
 * before handleRequests; cancel or destroy tear everything down.
 */
package com.galteria.bluetooth.ble.promise.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.server.ReceiveWriteRequests;
import com.galteria.bluetooth.profiles.gatt.GattClientConnection;
import com.galteria.communication.actions.IosAMSAction;
import com.galteria.communication.actions.IosANCSAction;
import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.bluetooth.channel_messages.OlioNotification;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.messages.files.ChunkRequest;
import com.galteria.controller.app.IosAmsManager;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.analytics.AnalyticsPayload;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.server.request.RequestProvider;
import com.galteria.server.request.RequestsContract;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.RecoveryTimer;
import com.galteria.util.SharedUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Apart from objectCount(), fields are read and written from handler runnables, promise callbacks
 * and listener callbacks without locking. The queue itself is a PriorityBlockingQueue, so adding
 * to it from any of these is thread-safe.
 */
public class BleRequestManager {

    /**
     * After a BadData or AckResponseFailure result, attemptNewRun holds off starting any request
     * until this many milliseconds have passed since cooldownRequiredTrippedTime.
     */
    private static final long COOL_DOWN_TIMEOUT = 10000L;
    /**
     * Every request start, progress and completion restarts the low-power timer with this delay
     * while priority is high. The link therefore falls back to low power only after 30 s without
     * request activity.
     */
    private static final long SET_CONNECTION_PARAMETERS_LOW_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    /**
     * Connection parameters are requested at most once per 10 s. setConnectionPriorityHigh delays
     * a high request by the remainder; for example, if the last request was 4 s ago, it fires
     * after 6 s.
     */
    private static final long MIN_CONNECTION_PARAMETERS_SET_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    /**
     * The ping timer is restarted each time a non-ANCS request starts. The keep-alive ping
     * therefore goes out only after 8 minutes without such a request.
     */
    private static final long FIRE_PING_TIMEOUT = TimeUnit.MINUTES.toMillis(8);
    /**
     * Used after a request is dropped for too many retries, so the watch is pinged sooner with the
     * disconnected flag.
     */
    private static final long FIRE_PING_TIMEOUT_SHORT = TimeUnit.SECONDS.toMillis(30);
    /**
     * Watchdog window in milliseconds. If the running request neither starts nor reports progress
     * within it, the request is re-queued with its retry count raised and then cancelled.
     */
    private static final int RECOVERY_TIMEOUT = 8000;
    /**
     * elapsedRealtime of the last connection-parameter request. Starting at 0 lets the first high
     * request go straight through unless the device booted less than 10 s ago.
     */
    private long lastTimeConnectionParametersSet = 0;
    private ContentResolver contentResolver;
    private Context context;
    /**
     * Requests low power unconditionally and records the time, so it also counts toward the 10 s
     * spacing rule. currentConnectionPriority is updated after the client call.
     */
    final Runnable setConnectionParametersLowRunnable = new Runnable() {
        @Override public void run() {
            ALog.d("BleRequestManager connectionParameters: setConnectionParametersLowRunnable called");
            lastTimeConnectionParametersSet = SystemClock.elapsedRealtime();
            client.requestConnectionParameters(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
            currentConnectionPriority = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
        }
    };

    /**
     * The request taken from the queue and not yet finished. After a timeout it can be both
     * current and back in the queue, which is why each re-queue path first checks
     * requests.contains. The always callback and the drop path set it back to null.
     */
    private BleRetryRequest currentBleRequest = null;

    /**
     * Deferred form of setConnectionPriorityHigh. It does nothing if priority is already high;
     * otherwise it requests high priority and arms the 30 s timer that lowers it again.
     */
    final Runnable setConnectionParametersHighRunnable = new Runnable() {
        @Override public void run() {
            ALog.d("BleRequestManager connectionParameters: setConnectionParametersHighRunnable called");
            if (currentConnectionPriority != BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                ALog.d("BleRequestManager connectionParameters: setConnectionParametersHighRunnable, setting the connection parameters");
                lastTimeConnectionParametersSet = SystemClock.elapsedRealtime();
                currentConnectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                client.requestConnectionParameters(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // The timer is null before handleRequests and after unregister's posted clean-up,
                // so this runnable can fire outside a run without crashing.
                if(setConnectionParametersLowTimer != null) {
                    setConnectionParametersLowTimer.startOrRestart(SET_CONNECTION_PARAMETERS_LOW_TIMEOUT, setConnectionParametersLowRunnable);
                }
                else {
                    ALog.e("setConnectionParametersLowTimer is NULL - TRACK THIS DOWN!");
                }
            }
        }
    };

    /**
     * Keep-alive ping. It resolves the paired device on first use, builds a three-byte payload and
     * sends it as a notification on the keep-alive characteristic through the GATT server. Every
     * return path re-arms itself for another 8 minutes when the timer still exists.
     */
    final Runnable firePingRunnable = new Runnable() {
        @Override public void run() {
            ALog.d("BleRequestManager: firePingRunnable called");
            // Once a device has been found it is kept in the field and reused for later pings;
            // only the first successful lookup reads the pairing record.
            if (device == null) {
                PairingProgress pairingProgress =
                        PairingProgress.pairingProgress(contentResolver);

                // With no paired address there is nothing to ping, so it just tries again after
                // the normal 8-minute delay.
                if (pairingProgress.getPairedBleDeviceAddress() == null) {
                    ALog.w("BleRequestManager: firePingRunnable not paired, so no device. "
                               + "Returning...");
                    if(firePingTimer != null) {
                        firePingTimer.startOrRestart(FIRE_PING_TIMEOUT, firePingRunnable);
                    }
                    else {
                        ALog.e("FirePingTimer is NULL - TRACK THIS DOWN!");
                    }
                    return;
                }

                // The adapter builds the remote device object from the stored address; a null
                // result is handled below the same way as no pairing.
                device =
                        BluetoothAdapter.getDefaultAdapter()
                                        .getRemoteDevice(pairingProgress.getPairedBleDeviceAddress());

                if (device == null) {
                    ALog.w("BleRequestManager: firePingRunnable unable to find device. Returning..." );
                    if(firePingTimer != null) {
                        firePingTimer.startOrRestart(FIRE_PING_TIMEOUT, firePingRunnable);
                    }
                    else {
                        ALog.e("FirePingTimer is NULL - TRACK THIS DOWN!");
                    }
                    return;
                }
            }

            // Fire ping
            ByteBuffer bb = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN );
            // Payload layout: byte 0 is 0 when the watch shows connected and 1 when it does not,
            // byte 1 is the battery status and byte 2 the battery percentage. A new buffer
            // starts zeroed, so without a context bytes 1 and 2 stay 0.
            boolean isConnected = BluetoothStatus.isBluetoothConnected(contentResolver,
                                                                        BluetoothNotificationObserver.Platform.WATCH);

            if (isConnected) {
                ALog.d("BleRequestManager, firePingRunnable firing ping, showing connected, do not fire message");
                bb.put((byte) 0);
            }
            else {
                ALog.d("BleRequestManager, firePingRunnable firing ping, showing disconnected, do fire message");
                bb.put((byte) 1);
            }

            // Default used when a context exists but no battery intent comes back; bytes 1 and 2
            // are then 1 and 0.
            int batteryStatusInt = 1; /*Unknown charger status.*/
            int batteryPercentage = 0;
            if(context != null) {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registering a null receiver for ACTION_BATTERY_CHANGED just returns the current
                // sticky battery intent without keeping a registration.
                Intent batteryStatus = context.registerReceiver(null, ifilter);
                if(batteryStatus != null) {
                    batteryPercentage = SharedUtils.batteryPercentage(batteryStatus);
                    // When EXTRA_STATUS is missing, the -1 default is cast to the byte 0xFF below.
                    batteryStatusInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                }

                // The casts keep only the low 8 bits, which is enough for a 0..100 percentage and
                // the small BatteryManager status values.
                bb.put((byte) batteryStatusInt);
                bb.put((byte) batteryPercentage);
            }

            // Only bytes written so far carry data. The array is always three bytes long, with
            // unwritten positions left at zero.
            BleDeferredServer.getInstance().notify(device, BleDefinedUUIDs.Service.WATCH_SERVICE,
                                                   BleDefinedUUIDs.Characteristic.KEEP_ALIVE_PING_CHARACTERISTIC, bb.array());

            if(firePingTimer != null) {
                firePingTimer.startOrRestart(FIRE_PING_TIMEOUT, firePingRunnable);
            }
            else {
                ALog.e("FirePingTimer is NULL - TRACK THIS DOWN!");
            }
        }
    };

    private BluetoothDevice device;
    /**
     * Last status reported through the deferred. handleRequests sets it from its argument, the
     * drop path sets NOT_CONNECTED, and the first successful non-ANCS request sets CONNECTED. The
     * database observer only queues work while it is CONNECTED.
     */
    private GattClientConnection.Status currentStatus;

    /**
     * Lower numbers run first, because compareTo orders ascending and the queue head is its
     * smallest element. Control writes, including the initial empty message and AMS commands, run
     * before ANCS control actions, then notifications, chunk requests and analytics.
     */
    private static final int PRIORITY_OLIO_CONTROL_WRITE = 0;
    private static final int PRIORITY_ANCS_CONTROL_REQUEST = 1;
    private static final int PRIORITY_OLIO_NOTIFICATION = 2;
    private static final int PRIORITY_ANCS_NOTIFICATION = 3;
    private static final int PRIORITY_OLIO_CHUNK_REQUEST = 4;
    private static final int PRIORITY_OLIO_ANALYTICS = 5;

    // Counter to keep insertion order when the priorities are equal
    private long objectCount;

    /**
     * Post-increment hands out 0, 1, 2, … as a sequence number. synchronized keeps two callers
     * from getting the same value, so equal-priority requests keep arrival order.
     */
    private synchronized long objectCount() {
        return objectCount++;
    }

    /**
     * Marks requests backed by a row in the requests database. The id lets this class set that
     * row's status on success, on failure and when the queue is flushed.
     */
    interface RequestManagerNotifiable {
        long requestManagerId();
    }

    /**
     * Priority queue of pending requests.  The peek will return the highest priority
     * item (due to the comparator on the {@code BleRetryRequest}), and {@code remove()}
     * will take that object out of the queue.
     */

    private final PriorityBlockingQueue<BleRetryRequest> requests = new PriorityBlockingQueue<>();

    /**
     * Deferred of the current handleRequests run. Progress carries status updates and received
     * messages, destroy resolves it, and cancel rejects it. attemptNewRun does nothing once it is
     * no longer pending.
     */
    private Deferred<Void, BleDeferredException, GattClientConnection.GattClientUpdate> deferred;
    /**
     * Watchdog for the running request. It is initialised once in initialize, while the other
     * timers are rebuilt on each handleRequests call.
     */
    private final RecoveryTimer mTimer = new RecoveryTimer("BleRequestManager");
    /**
     * Fires once after connecting to remove notifications whose ANCS ids are no longer valid.
     */
    private RecoveryTimer clearOldANCSNotificationsTimer;
    private RecoveryTimer setConnectionParametersLowTimer = null;
    private RecoveryTimer setConnectionParametersHighTimer = null;
    private RecoveryTimer firePingTimer = null;
    /**
     * True from the moment a request starts until its always callback. attemptNewRun only takes a
     * new request while this is false, so at most one request is in flight.
     */
    private boolean running;
    /**
     * elapsedRealtime of the running request's last start or progress. The manual timeout check in
     * attemptNewRun compares against it.
     */
    private long lastUpdated;
    /**
     * Created on the main looper; every attemptNewRun call and all timers run through it.
     */
    private Handler mainHandler;

    private RequestDatabaseContentObserver contentObserver;

    /**
     * -1 means not yet known, so the first busy-queue check in attemptNewRun always asks for high
     * priority.
     */
    private int currentConnectionPriority = -1;

    @SuppressWarnings("ALL") private long connectionStartTime = 0;
    private BleClient client;
    private GattClientConnection gattClientConnection;
    /**
     * Saves AMS entity updates from the client and turns media events from the requests database
     * into AMS actions.
     */
    private IosAmsManager iosAmsManager;

    /**
     * Listener for writes to the Olio notification source characteristic.
     */
    private ReceiveWriteRequests.WriteRequestCharacteristicDescription writeListener;
    /**
     * Set by a BadData or AckResponseFailure result; attemptNewRun clears it once the 10 s
     * cooldown has passed.
     */
    private boolean cooldownRequired;
    private long cooldownRequiredTrippedTime;

    /**
     * The constructor needs no Context. client, mainHandler, contentResolver and context stay null
     * until initialize runs.
     */
    public BleRequestManager() {
        gattClientConnection = new GattClientConnection();
        iosAmsManager = new IosAmsManager();
        this.running = false;
        this.contentObserver = null;
        this.cooldownRequired = false;
        this.cooldownRequiredTrippedTime = -1;
        this.objectCount = 0;
        this.lastUpdated = 0;
    }

    /**
     * Initialize the RequestManager.
     *
     * @param client The BleClient used to talk to the underlying BLE objects.
     * @param context The android Context.  Used for registering and unregistering objects.
     */
    public void initialize(BleClient client, Context context) {
        // initialize must run before handleRequests. That method uses mainHandler, contentResolver
        // and context without null checks, and the timers need the context in init.
        this.client = client;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.contentResolver = context.getContentResolver();
        this.context = context;

        // Only the watchdog timer is initialised here. The clear-ANCS, connection-parameter and
        // ping timers are created per run in handleRequests.
        mTimer.init(context, mainHandler);
        gattClientConnection.initialize(context);
    }

    public void destroy() {
        // Resolving before unregistering means any attemptNewRun already posted to the main looper
        // finds the deferred no longer pending and does nothing.
        if (deferred != null && deferred.isPending()) {
            deferred.resolve(null);
        }

        unregister();
    }

    private void unregister() {
        // Reset the IDs for All Notifications.
        ANCSNotification.resetAllNotificationIds(contentResolver);

        // From here on the ping runnable, if it still fires before its timer is disposed, skips
        // the battery bytes.
        context = null;

        // Update the status of all queued requests that the RequestManager tracks
        for (BleRetryRequest request : requests) {
            if (request.request instanceof RequestManagerNotifiable) {
                long id = ((RequestManagerNotifiable) request.request).requestManagerId();
                RequestManager.updateStatusForRequest(id, RequestsContract.Requests.STATUS_FAILED, contentResolver);
            }
        }

        // If the client is still around, do the things that a client needs.
        if (client != null) {
            // The link is left at high priority while unregistering, and the listener for
            // characteristic changes is removed so no new ANCS or AMS work is queued.
            client.requestConnectionParameters(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            client.unregisterUpdateForCharacteristicChanges(this);
        }

        if (currentBleRequest != null) {
            // The cancelled request's fail and always callbacks may still run afterwards on the
            // main looper.
            currentBleRequest.request.cancel();
        }

        if (writeListener != null) {
            ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);
        }

        if (contentObserver != null) {
            if (contentResolver != null) {
                contentResolver.unregisterContentObserver(contentObserver);
            }
            contentObserver = null;
        }

        running = false;

        // Clean out the requests.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requests.clear();
                mTimer.dispose();
                if (clearOldANCSNotificationsTimer != null) {
                    clearOldANCSNotificationsTimer.dispose();
                }

                if (setConnectionParametersLowTimer != null){
                    setConnectionParametersLowTimer.dispose();
                    setConnectionParametersLowTimer = null;
                }

                if (setConnectionParametersHighTimer != null){
                    setConnectionParametersHighTimer.dispose();
                    setConnectionParametersHighTimer = null;
                }

                if (firePingTimer != null){
                    firePingTimer.dispose();
                    firePingTimer = null;
                }
            }
        });
    }

    /**
     * Cancel all the requests.  This will unregister existing callbacks, such as the registered
     * listeners and contentobservers.
     */
    public void cancel() {
        // Unlike destroy, the deferred is rejected with reason Cancelled rather than resolved, and
        // the reject is posted rather than done inline.
        ALog.d("RequestManager BleRequestManager: Cancelling RequestManager");

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deferred != null && deferred.isPending()) {
                        deferred.reject(
                                new BleDeferredException("RequestManager was cancelled",
                                        BleDeferredException.ExceptionReason.Cancelled));
                    }
                }
            });
        }

        unregister();
    }

    /**
     * Handle the requests to the phone.
     *
     * @return a Promise which will complete when the RequestManager is finished.
     */
    public Promise<Void, BleDeferredException, GattClientConnection.GattClientUpdate> handleRequests(
            GattClientConnection.Status currentStatus) {
        // A new deferred is made on every call, and its promise is what gets returned, even when
        // the call is refused below.
        final Deferred<Void, BleDeferredException, GattClientConnection.GattClientUpdate> newDeferred =
                new DeferredObject<>();
        Promise<Void, BleDeferredException, GattClientConnection.GattClientUpdate> promise =
                newDeferred.promise();
        ALog.d("RequestManager BleRequestManager: handleRequests called");

        // A run is already active, so the new promise is rejected on the main looper and the
        // current run's state is left untouched.
        if (deferred != null && deferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    newDeferred.reject(
                            new BleDeferredException("BleRequestManager is already running",
                                    BleDeferredException.ExceptionReason.CalledTwice));
                }
            });
        }
        else if (contentObserver != null) {
            // Reached when the earlier deferred is no longer pending but unregister has not yet
            // cleared contentObserver; nothing is set up for a new run in this branch.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deferred.reject(
                            new BleDeferredException(
                                    "BleRequestManager: The requests db contentobserver should be"
                                            + " null and it isn't",
                                    BleDeferredException.ExceptionReason.CalledTwice));
                }
            });
        }
        else {
            // Resets the per-run state. running starts false so the first request can be taken at
            // once, and the new deferred becomes the one attemptNewRun checks.
            this.currentStatus = currentStatus;
            running = false;
            deferred = newDeferred;

            connectionStartTime = System.currentTimeMillis();
            // Static fields on ANCSRequest are shared by every ANCSRequest created during this
            // connection.
            ANCSRequest.connectionStartTime = SystemClock.elapsedRealtime();

            // Load the Last Disconnect Time once on this connection
            ANCSNotification mostRecent = ANCSNotification.firstNotificationFromUri(
                    ANCSNotification.staticFactory().getRecordInstance().tableUri(), contentResolver);
            // Uses the ANCS date of the first notification read from the notification table, minus
            // LAST_DISCONNECT_TIME_FUZZ. With no stored notification the cached time is 0.
            if (mostRecent != null) {
                ANCSRequest.cachedLastDisconnectTime =
                        mostRecent.getANCSDate() - ANCSRequest.LAST_DISCONNECT_TIME_FUZZ;
            }
            else {
                ANCSRequest.cachedLastDisconnectTime = 0;
            }

            // Clear any still open notifications based on UID
            clearOldANCSNotificationsTimer = new RecoveryTimer("com.galteria.BleRequestManager.clearANCS");

            clearOldANCSNotificationsTimer.init(context, mainHandler);
            clearOldANCSNotificationsTimer.startOrRestart(
                    ANCSRequest.TIME_AFTER_CONNECT_TO_CLEAR_STALE_NOTIFICATIONS,
                    new Runnable() {
                        @Override
                        public void run() {
                            ANCSNotification.clearNotificationsWithInvalidIds(contentResolver);
                        }
                    });

            setConnectionParametersLowTimer =
                    new RecoveryTimer("com.galteria.BleRequestManager.setConnectionParametersLowTimer");
            setConnectionParametersLowTimer.init(context, mainHandler);

            setConnectionParametersHighTimer =
                    new RecoveryTimer("com.galteria.BleRequestManager.setConnectionParametersHighTimer");
            setConnectionParametersHighTimer.init(context, mainHandler);

            firePingTimer =
                new RecoveryTimer("com.galteria.BleRequestManager.firePingTimer");
            firePingTimer.init(context, mainHandler);

            // The observer delivers on the main handler, and it is registered with
            // notifyForDescendants true so changes to individual request rows reach
            // onChange(selfChange, uri).
            contentObserver = new RequestDatabaseContentObserver(mainHandler);

            contentResolver.registerContentObserver(RequestsContract.Requests.CONTENT_URI, true, contentObserver);

            // Handles writes from the watch to the Olio notification source characteristic on the
            // local GATT server, turning each Olio notification into an inbound message request.
            writeListener =
                    new ReceiveWriteRequests.WriteRequestCharacteristicDescription(
                            BleDefinedUUIDs.Service.WATCH_SERVICE,
                            BleDefinedUUIDs.Characteristic.OLIO_NOTIFICATION_SOURCE) {
                        @Override
                        public boolean handleWriteRequest(BluetoothGattServer gattServer,
                                ReceiveWriteRequests.WriteRequest writeRequest) {
                            // Writes whose bytes are not an Olio notification return false without
                            // queueing anything.
                            if (!OlioNotification.isOlioNotification(writeRequest.value)) {
                                return false;
                            }

                            ALog.d("RequestManager INBOUND BleRequestManager progress called "
                                + "for updateForCharacteristicChanges: OLIO_NOTIFICATION_SOURCE");

                            BleInboundMessageRequest request =
                                    new BleInboundMessageRequest(client, mainHandler,
                                            new OlioNotification(writeRequest.value)
                                                    .controlBytes());

                            // Each request starts with retry count 0 and a maximum of 3, so it can
                            // be attempted three times before the drop path removes it.
                            requests.add(
                                    new BleRetryRequest(0, request, 3, PRIORITY_OLIO_NOTIFICATION,
                                            objectCount()));

                            // Posting instead of calling attemptNewRun directly keeps the
                            // scheduler on the main looper, whichever thread delivered the write.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    attemptNewRun();
                                }
                            });

                            return false;
                        }
                    };

            ReceiveWriteRequests.getInstance().registerListener(writeListener, mainHandler);

            //
            // Register for events, waiting for ANCS and AMS packets.
            //
            client
                    .updateForCharacteristicChanges(this)
                    .progress(new ProgressCallback<BleClient.CharacteristicChange>() {
                        @Override
                        public void onProgress(BleClient.CharacteristicChange update) {

                            // This is an ANCS service, and will create a request to parse it.
                            if (update.characteristicUUID.equals(
                                    BleDefinedUUIDs.Characteristic.ANCS_NOTIFICATION_SOURCE)) {
                                ALog.d("RequestManager INBOUND BleRequestManager progress called "
                                    + "for updateForCharacteristicChanges: "
                                    + "ANCS_NOTIFICATION_SOURCE");
                                // The raw notification-source bytes are parsed into
                                // notificationUpdate, which the duplicate check below compares.
                                ANCSRequest request =
                                        new ANCSRequest(client, mainHandler, update.bytes,
                                                contentResolver);

                                // If there is a duplicate event type, don't bother making a second one.
                                for (BleRetryRequest previousRequest : requests) {
                                    // A queued ANCS request with the same notification id and the
                                    // same event type makes the new one redundant, so it is
                                    // discarded. Only the queue is scanned, not the request that
                                    // is running. An event of a different type for the same id is
                                    // still queued.
                                    if (previousRequest.request instanceof ANCSRequest) {
                                        ANCSRequest prevAncsRequest =
                                                (ANCSRequest) previousRequest.request;
                                        if (prevAncsRequest.notificationUpdate.getIDInteger().equals(
                                                request.notificationUpdate.getIDInteger())
                                                && (prevAncsRequest.notificationUpdate
                                                .getEventType()
                                                == request.notificationUpdate
                                                .getEventType())) {
                                            return;
                                        }
                                    }
                                }

                                // ANCS notifications sit below Olio control writes, ANCS control
                                // actions and Olio notifications, but above chunk and analytics
                                // requests.
                                requests.add(new BleRetryRequest(0, request, 3,
                                        PRIORITY_ANCS_NOTIFICATION, objectCount()));
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        attemptNewRun();
                                    }
                                });
                            }
                            else if (update.characteristicUUID.equals(BleDefinedUUIDs.Characteristic.AMS_ENTITY_UPDATE)){
                                ALog.v( "RequestManager",
                                       "INBOUND BleRequestManager progress called for " +
                                       "updateForCharacteristicChanges: AMS Entity Update" );
                                // The buffer only wraps the bytes for logging; the update itself
                                // is handed unchanged to saveMediaControl.
                                ByteBuffer bb =
                                        ByteBuffer.wrap(update.bytes)
                                                  .order(ByteOrder.LITTLE_ENDIAN);
                                ALog.d("AMS ENtity update Value: %s", bb.array().toString());
                                // AMS entity updates are stored directly and never go through the
                                // request queue.
                                iosAmsManager.saveMediaControl(update, contentResolver);
                            }
                        }
                    })
                    .fail(new FailCallback<BleDeferredException>() {
                        @Override
                        public void onFail(BleDeferredException result) {
                            ALog.e("Updates for characteristicChange failed");
                        }
                    })
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void result) {
                            ALog.d("UpdatesForAnyCharacteristicChange resolved");
                        }
                    });

            // The first ping is due 8 minutes after the run starts unless a non-ANCS request
            // restarts the timer first.
            firePingTimer.startOrRestart(FIRE_PING_TIMEOUT, firePingRunnable);

            // The empty outbound message is the first request of each run. Its success is what
            // first reports CONNECTED through the deferred.
            postEmptyMessage();
        }

        return promise;
    }

    /**
     * Message payload with no fields of its own, used for the empty message that opens each run.
     */
    private class BlankPayload extends MessagePayload {}

    /**
     * Passes -1 where database-backed outbound requests pass the id of their requests-table row.
     * It is queued at the top priority, so it runs before anything else waiting.
     */
    private void postEmptyMessage() {
        BleOutboundMessageRequest request =
                new BleOutboundMessageRequest(mainHandler, client,
                        new MessageBuilder().setDestination("phone").setPayload(new BlankPayload())
                                            .build(),
                        -1);

        requests.add(
                new BleRetryRequest(0, request, 3, PRIORITY_OLIO_CONTROL_WRITE, objectCount()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                attemptNewRun();
            }
        });
    }

    /**
     * Asks for high priority now, or later when the last request was under 10 s ago. In both cases
     * the 30 s fallback to low power is restarted.
     */
    private void setConnectionPriorityHigh() {
        ALog.d("BleRequestManager connectionParameters Setting connection priority to high");
        long timeSinceLastTimeSet = SystemClock.elapsedRealtime() - lastTimeConnectionParametersSet;

        // For example, last set at 100000 ms and now 103000 ms gives 3000 < 10000, so the high
        // runnable is scheduled 7000 ms from now. currentConnectionPriority stays unchanged until
        // it runs.
        if (timeSinceLastTimeSet < MIN_CONNECTION_PARAMETERS_SET_INTERVAL) {
            ALog.d("BleRequestManager connectionParameters timeSinceLastTimeSet < MIN_CONNECTION_PARAMETERS_SET_INTERVAL %d", timeSinceLastTimeSet);
            setConnectionParametersHighTimer.startOrRestart(
                    MIN_CONNECTION_PARAMETERS_SET_INTERVAL - timeSinceLastTimeSet,
                    setConnectionParametersHighRunnable);
        } else {
            ALog.d("BleRequestManager connectionParameters timeSinceLastTimeSet >= MIN_CONNECTION_PARAMETERS_SET_INTERVAL %d setting CONNECTION_PRIORITY_HIGH", timeSinceLastTimeSet);
            currentConnectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            client.requestConnectionParameters(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            lastTimeConnectionParametersSet = SystemClock.elapsedRealtime();
        }

        setConnectionParametersLowTimer.startOrRestart(SET_CONNECTION_PARAMETERS_LOW_TIMEOUT, setConnectionParametersLowRunnable);
    }

    /**
     * Scheduler, always run on the main looper. It waits out any cooldown, re-queues a stalled
     * request, raises priority when work piles up, then starts the head of the queue if nothing is
     * running. Completion of each request posts this again, so the queue drains one request at a
     * time.
     */
    private void attemptNewRun() {
        ALog.d(
                "RequestManager BleRequestManager - attemptNewRun() running: %b",
                running);
        // Every caller posts this after handleRequests has set deferred, so it is not null here.
        // Once destroy or cancel settles it, the method returns without doing anything.
        if (this.deferred.isPending()) {
            long currentTime = SystemClock.elapsedRealtime();

            ALog.d("RequestManager: current time: %d, cooldownTripped time: %d, difference: %d",
                    currentTime, cooldownRequiredTrippedTime, currentTime - cooldownRequiredTrippedTime);

             // wait for cooldown timer to expire
            if (cooldownRequired
                    && COOL_DOWN_TIMEOUT > Math.abs(currentTime - cooldownRequiredTrippedTime)) {
                ALog.d("RequestManager WatchTransfer: current time: %d", 
                       cooldownRequiredTrippedTime);
                // Re-runs when the cooldown ends. For example, tripped at 50000 ms and now 53000
                // ms gives a 10000 − 3000 = 7000 ms delay.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        attemptNewRun();
                    }
                }, COOL_DOWN_TIMEOUT - Math.abs(currentTime - cooldownRequiredTrippedTime));
                return;
            }

            // Reached only when no cooldown is set or 10 s have already passed, so the flag can be
            // dropped.
            cooldownRequired = false; // cool down is completed OR not needed

            //
            // Handle timeout scenarios.  Restart the BleRequest
            //
            if ((Math.abs(currentTime - lastUpdated) > RECOVERY_TIMEOUT)
                    && currentBleRequest != null && !requests.contains(currentBleRequest)) {
                ALog.d("RequestManager", "BleRequestManager: manual timeout check. Last updated is greater than 10000");

                // Same effect as restartRunnable: a request silent for over 8 s is re-queued with
                // one more retry and then cancelled. The contains check keeps it from being queued
                // twice.
                mTimer.cancel();
                currentBleRequest.retryCount++;
                requests.add(currentBleRequest);
                currentBleRequest.request.cancel();
            }

            // High priority is requested when two or more requests are waiting, or the head is a
            // chunk or analytics request, and priority is not already high. For example, a single
            // queued Olio notification does not trigger it, but a single chunk request does.
            if (( requests.size() >= 2
                  || (requests.peek() != null
                     &&(requests.peek().majorPriority == PRIORITY_OLIO_CHUNK_REQUEST
                        || requests.peek().majorPriority == PRIORITY_OLIO_ANALYTICS)))
                  && currentConnectionPriority != BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                setConnectionPriorityHigh();
            }

            // Try to grab a new request, return if there isn't one
            if (!running && requests.peek() != null) {
                ALog.d(
                        "RequestManager BleRequestManager - Running new request");

                // Takes the smallest element: lowest majorPriority first, and within it the lowest
                // sequence number.
                currentBleRequest = requests.remove();
                if (currentBleRequest == null) {
                    ALog.d(
                            "RequestManager BleRequestManager - currentBleRequest == true: %b", currentBleRequest == null);
                    return;
                }

                // If the request tried too many times, it is dropped
                if (currentBleRequest.retryCount >= currentBleRequest.maxRetryCount) {
                    // Records a different disconnect reason code for ANCS requests than for all
                    // others, and saves it to the Bluetooth status store.
                    if (currentBleRequest.request instanceof ANCSRequest) {
                        BluetoothStatus.setDisconnectReason(
                                -8, "", contentResolver)
                                       .save(contentResolver);
                    }
                    else {
                        BluetoothStatus.setDisconnectReason(
                                -9, "", contentResolver)
                                       .save(contentResolver);
                    }

                    ALog.e("RequestManager: Dropped message due to too many retries");

                    // When a request is dropped during an active run, the connection is treated as
                    // lost. NOT_CONNECTED is reported, the ping is brought forward to 30 s, and
                    // the queue is rebuilt.
                    if (this.deferred != null && this.deferred.isPending()) {
                        deferred.notify(new GattClientConnection
                                .GattClientUpdate(
                                GattClientConnection.Status.NOT_CONNECTED, null));
                        currentStatus = GattClientConnection.Status.NOT_CONNECTED;

                        firePingTimer.startOrRestart(FIRE_PING_TIMEOUT_SHORT, firePingRunnable);

                        // Save the ancsRequests, then repopulate them into the queue
                        LinkedList<BleRetryRequest> copiedRequests = new LinkedList<>();

                        // When the dropped request is not ANCS, queued ANCS requests are kept for
                        // later. Otherwise, database-backed requests have their rows marked
                        // failed. Anything else, including ANCS requests when the dropped one was
                        // itself ANCS, is discarded.
                        for (BleRetryRequest request : requests) {

                            if (request.request instanceof ANCSRequest &&
                                !(currentBleRequest.request instanceof ANCSRequest)) {
                                ALog.d("Connection err: copying over ancsRequest");
                                copiedRequests.add(request);
                            }
                            else if (request.request instanceof RequestManagerNotifiable) {
                                ALog.d("Connection err: not copying over ancsRequest");
                                long uid =
                                        ((RequestManagerNotifiable) request.request)
                                                .requestManagerId();
                                RequestManager.updateStatusForRequest(uid, RequestsContract.Requests.STATUS_FAILED, contentResolver);
                            }
                        }

                        // The dropped request's own row is written with status 0, while queued
                        // rows get STATUS_FAILED.
                        if (currentBleRequest.request instanceof RequestManagerNotifiable) {
                            RequestManager.updateStatusForRequest(
                                    ((RequestManagerNotifiable) currentBleRequest.request)
                                            .requestManagerId(), 0, contentResolver);
                        }

                        // Clearing and re-adding leaves only the kept ANCS requests, which stay in
                        // their priority order.
                        requests.clear();
                        requests.addAll(copiedRequests);
                        // Clearing the current request stops the manual timeout check from putting
                        // the dropped request back in the queue.
                        currentBleRequest = null;
                    }

                    // The next pass runs on the next loop turn, so kept requests, or anything
                    // queued meanwhile, still get processed.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            attemptNewRun();
                        }
                    });
                    return;
                }

                // This is the runnable that will time out the currentBleRequest.
                final Runnable restartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ALog.d("RequestManager BleRequestManager: " + "timeout: "
                                        + "restartRunnable called");
                        if (currentBleRequest != null && !requests.contains(currentBleRequest)) {
                            currentBleRequest.retryCount++;
                            requests.add(currentBleRequest);
                            currentBleRequest.request.cancel();
                        }
                    }
                };

                //
                // Run the request.
                //
                running = true;

                ALog.d("RequestManager BleRequestManager: restarting mTimer. "
                            + "lastUpdated %d",
                        lastUpdated);
                // The watchdog is armed before the request starts and rearmed on each progress, so
                // 8 s of silence triggers a re-queue.
                mTimer.startOrRestart(RECOVERY_TIMEOUT, restartRunnable);

                // Starting a request counts as activity, so the fall back to low power is pushed
                // 30 s further out.
                if (currentConnectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                    setConnectionParametersLowTimer.startOrRestart(
                            SET_CONNECTION_PARAMETERS_LOW_TIMEOUT,
                            setConnectionParametersLowRunnable);
                }

                // currentTime was taken at the top of this pass, and the always callback also uses
                // it to log how long the request took.
                lastUpdated = currentTime;

                // ANCS requests do not postpone the keep-alive ping; every other request type
                // does.
                if (!(currentBleRequest.request instanceof ANCSRequest)) {
                    firePingTimer.startOrRestart(FIRE_PING_TIMEOUT, firePingRunnable);
                }

                // makeRequest starts the work. Progress keeps the watchdog alive, done and fail
                // update status and retry state, and always frees the slot and schedules the next
                // pass.
                currentBleRequest.request.makeRequest().progress(new ProgressCallback<Void>() {
                            @Override
                            public void onProgress(Void progress) {
                                ALog.d("RequestManager BleRequestManager: restarting mTimer in "
                                        + "currentBleRequest makeRequest.progress. lastupdated %d ",
                                        lastUpdated);
                                mTimer.startOrRestart(RECOVERY_TIMEOUT, restartRunnable);

                                if (currentConnectionPriority
                                    == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                                    setConnectionParametersLowTimer.startOrRestart(
                                            SET_CONNECTION_PARAMETERS_LOW_TIMEOUT,
                                            setConnectionParametersLowRunnable);
                                }

                                // Refreshing lastUpdated keeps the manual timeout check in
                                // attemptNewRun from treating a request that is still reporting
                                // progress as stalled.
                                lastUpdated = SystemClock.elapsedRealtime();
                            }
                        })
                        .done(new DoneCallback<Message>() {
                            @Override
                            public void onDone(final Message message) {
                                ALog.d("RequestManager: BleRequestManager: makeRequest.done()");

                                // The first successful non-ANCS request while not CONNECTED
                                // reports CONNECTED at once. Any received message is posted for
                                // the next loop turn, so listeners see CONNECTED before
                                // MESSAGE_RECEIVED. After that, messages are reported directly.
                                if (deferred != null && deferred.isPending()) {
                                    ALog.d("MessageRequestManager: Inside the "
                                            + "BleRequestManager deferred check");

                                    if (currentStatus != GattClientConnection
                                            .Status.CONNECTED && !(currentBleRequest.request
                                             instanceof ANCSRequest)) {
                                        deferred.notify(new GattClientConnection
                                                .GattClientUpdate(
                                                GattClientConnection.Status.CONNECTED, null));
                                        currentStatus = GattClientConnection.Status.CONNECTED;


                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (deferred != null && deferred.isPending()
                                                        && message != null) {
                                                    deferred.notify(new GattClientConnection
                                                        .GattClientUpdate(
                                                            GattClientConnection.Status
                                                                         .MESSAGE_RECEIVED,
                                                            message));
                                                }
                                            }
                                        });
                                    }

                                    else if (message != null) {
                                        deferred.notify(new GattClientConnection.GattClientUpdate(
                                                            GattClientConnection.Status
                                                                    .MESSAGE_RECEIVED, message));
                                    }

                                    // Update the status of the request in the RequestManager
                                    if (currentBleRequest.request instanceof RequestManagerNotifiable) {
                                        long uid = ((RequestManagerNotifiable) currentBleRequest
                                                            .request).requestManagerId();
                                        ALog.d("MessageRequestManager: successfully " +
                                               "sent an instance of RequestManagerNotifiable, id: %d",
                                                uid);

                                        RequestManager.updateStatusForRequest(uid,
                                                4, contentResolver);
                                    }
                                }
                            }
                        })
                        .fail(new FailCallback<BleRequestException>() {
                            @Override
                            public void onFail(BleRequestException result) {
                                ALog.d("RequestManager BleRequestManager Failed making request",
                                       result);

                                // Data that is gone cannot be retried, so the count is set to the
                                // maximum. After the increment below it becomes, for example, 3 →
                                // 4, which is at least maxRetryCount, and the next pass drops it.
                                if (result.exceptionReason == BleRequestException.ExceptionReason
                                        .DataNoLongerAvailable) {
                                    ALog.d("RequestManager BleRequestManager Setting retry "
                                            + "count to maxRetryCount");
                                    currentBleRequest.retryCount =
                                            currentBleRequest.maxRetryCount;
                                }
                                else if (result.exceptionReason == BleRequestException
                                        .ExceptionReason
                                        .BadData
                                        || result.exceptionReason == BleRequestException
                                        .ExceptionReason
                                        .AckResponseFailure) {
                                    // The cooldown combines with the 3 s delayed repost in the
                                    // always callback. The next pass then finds about 7 s of
                                    // cooldown left and waits that long before starting anything.
                                    ALog.d("BadData found. Setting cooldownRequired timeout");
                                    cooldownRequired = true;
                                    cooldownRequiredTrippedTime = SystemClock.elapsedRealtime();
                                    ALog.d("WatchTransfer: cooldownTime: %d",
                                                     cooldownRequiredTrippedTime);
                                }
                                else if (result.exceptionReason
                                         == BleRequestException.ExceptionReason
                                         .WriteCharacteristicFailed) {
                                    ALog.d("BleRequestManager write characteristic failed");
                                    // For write failures the status from the wrapped
                                    // BleDeferredException is only logged; the request is retried
                                    // like any other failure.
                                    if (result.data != null && result.data.object() != null &&
                                        result.data.object() instanceof BleDeferredException &&
                                        ((BleDeferredException)result.data.object()).exceptionData
                                          != null) {
                                        ALog.d("BleRequestManager write characteristic failed. " +
                                               "Instanceof BleDeferredException. ");
                                        BleDeferredException deferredException =
                                                (BleDeferredException) result.data.object();
                                        int status = deferredException.exceptionData.arg1();
                                        ALog.e("RequestManager: " +
                                               "WriteCharacteristicFailed with status %d", status);
                                    }
                                }

                                ALog.d("RequestManager BleRequestManager: timeout: "
                                        + "restartRunnable called");

                                // Every failure re-queues the request with one more retry unless
                                // the watchdog already put it back.
                                if (currentBleRequest != null
                                        && !requests.contains(currentBleRequest)) {
                                    currentBleRequest.retryCount++;
                                    requests.add(currentBleRequest);
                                }
                                // Each failure is also written as a BLE error to the analytics
                                // log, with the exception reason as its detail.
                                AnalyticsLog.logBleError(System.currentTimeMillis(),
                                        CurrentDevice.getSoftwareVersion(),
                                        -7,
                                        result.exceptionReason
                                              .toString(),
                                        contentResolver);
                            }
                        })
                        .always(
                                new AlwaysCallback<Message, BleRequestException>() {
                                    // Runs after the done or fail callbacks. It stops the
                                    // watchdog, frees the running slot, clears the current request
                                    // and schedules the next pass: 3 s later after a failure, or
                                    // at once after success.
                                    @Override
                                    public void onAlways(Promise.State state, Message resolved,
                                                         BleRequestException rejected) {
                                        ALog.d("RequestManager BleRequestManager " +
                                               "currentBleRequest.makeRequest() 'always' " +
                                               "called");

                                        if (currentConnectionPriority
                                            == BluetoothGatt.CONNECTION_PRIORITY_HIGH) {
                                            setConnectionParametersLowTimer
                                                    .startOrRestart(
                                                            SET_CONNECTION_PARAMETERS_LOW_TIMEOUT,
                                                            setConnectionParametersLowRunnable);
                                        }

                                        mTimer.cancel();
                                        running = false;

                                        // Log analytics
                                        ALog.d("Analytics_new," + "major,ble_request,"
                                                    + "minor,%s,"
                                                    + "time,%d",
                                                (currentBleRequest != null
                                                        && currentBleRequest.request != null ?
                                                        currentBleRequest.request.getClass()
                                                                                 .getSimpleName() :
                                                        "unknown"),
                                                SystemClock.elapsedRealtime() - currentTime);

                                        // Cleared before the next pass so the manual timeout check
                                        // does not act on a request that has already finished.
                                        currentBleRequest = null;

                                        if (rejected != null) {
                                            ALog.d("RequestManager: rejected is not null, "
                                                            + "posting delayed");
                                            mainHandler.postDelayed(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            attemptNewRun();
                                                        }
                                                    },
                                                    TimeUnit.SECONDS.toMillis(3));
                                        }
                                        else {
                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    attemptNewRun();
                                                }
                                            });
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Watches the requests content provider while a run is active. It turns newly pending rows
     * into queued BLE requests and picks the request type and priority from the message payload.
     */
    private class RequestDatabaseContentObserver extends ContentObserver {
        public RequestDatabaseContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
        }

        /**
         * Only acts while currentStatus is CONNECTED and the URI matches code 2 of
         * RequestProvider.sUriMatcher; rows written at other times are not picked up here. Self
         * changes and rows not in STATUS_PENDING are ignored, as are messages addressed to
         * "watch". Each accepted payload type queues its own request and posts attemptNewRun.
         */
        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            if (currentStatus == GattClientConnection.Status.CONNECTED) {
                switch (RequestProvider.sUriMatcher.match(uri)) {
                    case 2:
                        // Skipping self changes keeps this observer from reacting to status
                        // updates written back from this process.
                        if (selfChange) {
                            return;
                        }

                        RequestsContract.Requests.MessageStatus messageStatus =
                                RequestsContract.Requests.getMessage(contentResolver, uri);

                        if (messageStatus.status == RequestsContract.Requests.STATUS_PENDING) {
                            Message messageToSend = messageStatus.message;

                            if (messageToSend == null) {
                                return;
                            }

                            // A null destination falls through, so ANCS, media and chunk payloads
                            // still go out. The generic branch at the end sends only messages
                            // addressed to "phone".
                            if (messageToSend.getDestination() == null) {
                            }

                            else if ("watch".equals(messageToSend.getDestination())) {
                                return;
                            }

                            if (messageToSend.getPayload() != null)
                                ALog.d("Analytics_msg, sending message of type: %s",
                                messageToSend.getPayload().getClass().getSimpleName());

                            // If it's an ANCSAction, then do those messages
                            if (messageToSend.getPayload() != null
                                    && messageToSend.getPayload() instanceof IosANCSAction) {

                                // Fills in the ANCS notification UID by finding the stored
                                // notification whose hashed id matches the action. If none
                                // matches, the action keeps whatever UID it already had.
                                final IosANCSAction ancsAction =
                                        (IosANCSAction) messageToSend.getPayload();

                                final List<ANCSNotification> allNotifications =
                                        ANCSNotification.notifications(contentResolver);

                                for (ANCSNotification ancsNotification : allNotifications) {
                                    if (ancsNotification.hashedId()
                                                        .equals(
                                                                ancsAction.getANCSNotificationHashedID())) {
                                        ancsAction.setNotificationUID(
                                                ancsNotification.getANCSId());
                                        break;
                                    }
                                }

                                ALog.d("RequestManager Taking action %x for notification with id: %s",
                                        ancsAction.getActionID(),
                                        Arrays.toString(ancsAction.getNotificationUID()));

                                // The encoded action is written to the ANCS control point, queued
                                // just after Olio control writes.
                                byte[] bytes = ancsAction.encodeForANCS();

                                ControlCharacteristicActionRequest request =
                                        new ControlCharacteristicActionRequest(
                                                new BleClient.CharacteristicChange(
                                                        BleDefinedUUIDs.Service.ANCS_SERVICE,
                                                        BleDefinedUUIDs.Characteristic.ANCS_CONTROL_POINT,
                                                        bytes), mainHandler, client);

                                requests.add(
                                        new BleRetryRequest(0, request, 3, PRIORITY_ANCS_CONTROL_REQUEST,
                                                objectCount()));

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        attemptNewRun();
                                    }
                                });
                                // Returns so the ANCS action is not also handled by the branches
                                // below.
                                return;
                            }
                            else if (messageToSend.getPayload() != null
                                && messageToSend.getPayload() instanceof MediaAction) {

                                MediaAction action =
                                        (MediaAction) messageToSend.getPayload();

                                // This local list shadows the queue field, which is why the loop
                                // below adds through BleRequestManager.this.requests.
                                ArrayList<IosAMSAction> requests =
                                        iosAmsManager.amsActionForEvent(action.getMediaEvent());

                                // Each AMS action for the media event becomes its own
                                // control-write request at the top priority, so one media event
                                // can queue several writes.
                                for(final IosAMSAction amsAction : requests){

                                    // Connect/disconnect write to the entity update characteristic,
                                    // all other events are sent as remote commands.
                                    if(amsAction.getEvent() == MediaAction.MediaEvent.CONNECT ||
                                            amsAction.getEvent() == MediaAction.MediaEvent.DISCONNECT){
                                        ALog.d("WRiting to AMS ENTITY UPDATE for Player Information");

                                        // Connect and disconnect send the action's request data to
                                        // the entity update characteristic.
                                        ControlCharacteristicActionRequest request =
                                                new ControlCharacteristicActionRequest(
                                                        new BleClient.CharacteristicChange(
                                                                BleDefinedUUIDs.Service.AMS_SERVICE,
                                                                BleDefinedUUIDs.Characteristic.AMS_ENTITY_UPDATE,
                                                                amsAction.getRequestData()),
                                                mainHandler, client);

                                        BleRequestManager.this.requests.add(
                                                new BleRetryRequest(0, request, 3, PRIORITY_OLIO_CONTROL_WRITE,
                                                        objectCount()));

                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                attemptNewRun();
                                            }
                                        });

                                    }
                                    else {
                                        ALog.d("Writing %s as an AMS Remote command",
                                                amsAction.getRequestData());

                                        // Other events send the action's command id to the remote
                                        // command characteristic.
                                        ControlCharacteristicActionRequest request =
                                                new ControlCharacteristicActionRequest(
                                                        new BleClient.CharacteristicChange(
                                                                BleDefinedUUIDs.Service.AMS_SERVICE,
                                                                BleDefinedUUIDs.Characteristic.AMS_REMOTE_COMMAND,
                                                                amsAction.getCommandID()),
                                                        mainHandler, client);

                                        BleRequestManager.this.requests.add(
                                                new BleRetryRequest(0, request, 3, PRIORITY_OLIO_CONTROL_WRITE,
                                                        objectCount()));

                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                attemptNewRun();
                                            }
                                        });
                                    }
                                }

                            }
                            else if (messageToSend.getPayload() != null
                                    && messageToSend.getPayload() instanceof ChunkRequest) {
                                // Chunk requests become inbound message requests built from the
                                // chunk's control bytes. Their priority alone is enough to make
                                // attemptNewRun ask for high connection priority.
                                ALog.d("RequestManager BleRequestmaanager message payload is an" +
                                       " instanceof ChunkRequest");
                                ChunkRequest chunkRequest =
                                        (ChunkRequest) messageToSend.getPayload();
                                byte[] controlBytes = chunkRequest.controlBytes();
                                BleInboundMessageRequest request = new BleInboundMessageRequest(
                                        client, mainHandler, controlBytes);

                                requests.add(
                                        new BleRetryRequest(0, request, 3, PRIORITY_OLIO_CHUNK_REQUEST,
                                                objectCount()));

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        attemptNewRun();
                                    }
                                });
                            }
                            else {
                                // Otherwise, assume we want to write a message.
                                if ("phone".equals(messageToSend.getDestination())) {
                                    // The try covers only the log line, so a payload that cannot
                                    // be described, such as a null payload, does not stop the
                                    // message being sent.
                                    try {
                                        ALog.d("RequestManager BleRequestManager Sending message of type: %s with value %s",
                                               messageToSend.getPayload().getClass().getSimpleName(),
                                               messageToSend.getPayload().toString());
                                    }
                                    catch (Exception e) {

                                    }
                                    // The row id from the URI ties the outbound request to its
                                    // database row, so its status can be updated on success or
                                    // failure.
                                    BleOutboundMessageRequest request = new BleOutboundMessageRequest(mainHandler, client, messageToSend,
                                            RequestsContract.Requests.idForUri(uri));

                                    int majorPriority;
                                    // And there's a chance the content is an analytics
                                    // payload. If that happens, lower the priority
                                    if(messageToSend.getPayload() instanceof AnalyticsPayload) {
                                    	// Analytics messages go to the back of the queue, and as
                                    	// the queue head they also trigger the switch to high
                                    	// priority.
                                    	majorPriority = PRIORITY_OLIO_ANALYTICS;
                                    } else {
                                    	majorPriority = PRIORITY_OLIO_CONTROL_WRITE;
                                    }

                                    requests.add(
                                            new BleRetryRequest(0, request, 3, majorPriority, objectCount()));

                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            attemptNewRun();
                                        }
                                    });
                                }
                            }
                        }
                        break;

                }
            }
        }
    }

    /**
     * Queue entry that pairs a request with its retry state and ordering keys. majorPriority
     * decides first; minorPriority, a sequence number from objectCount(), breaks ties in arrival
     * order. Every request in this class is created with retry 0 and maximum 3, so it can run at
     * most three times before being dropped.
     */
    private class BleRetryRequest implements Comparable<BleRetryRequest> {
        /**
         * Raised by the watchdog, the manual timeout check and the fail callback. Once it reaches
         * maxRetryCount, the next pass drops the request instead of running it.
         */
        public int retryCount;
        public BleRequest request;
        public int maxRetryCount;
        public int majorPriority;
        public long minorPriority;

        public BleRetryRequest(int retryCount, BleRequest request, int maxRetryCount, int majorPriority, long minorPriority) {
            this.retryCount = retryCount;
            this.request = request;
            this.maxRetryCount = maxRetryCount;
            this.majorPriority = majorPriority;
            this.minorPriority = minorPriority;
        }

        /**
         * Orders by majorPriority, then by minorPriority. For example, (2, 7) sorts before (2, 9),
         * and (0, 20) sorts before (3, 1), so a later control write still runs ahead of an earlier
         * ANCS notification.
         */
        @Override public int compareTo(BleRetryRequest another) {
            return this.majorPriority == another.majorPriority
                    ? Long.compare(this.minorPriority, another.minorPriority)
                    : Integer.compare(this.majorPriority, another.majorPriority);
        }
    }
}
