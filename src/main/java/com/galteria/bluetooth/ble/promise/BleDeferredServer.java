/*
 * Wraps Android's BLE peripheral role, a GATT server plus LE advertising, in one shared singleton
 * whose operations return jdeferred promises. initialize must run first to capture the context,
 * adapter, manager and a main-looper Handler. After that, startGatt opens the server after a
 * delay. addService, startAdvertising, acceptConnections and acceptASingleReadRequest each keep
 * one pending Deferred in a field and reject a second concurrent call with CalledTwice. The inner
 * server and advertise callbacks are driven by the Bluetooth stack and settle or notify those same
 * fields, many of them by posting onto the main handler. stopGatt, resetDeferredServer and the
 * cancel methods reject what is pending with Cancelled and drop the references.
 */
package com.galteria.bluetooth.ble.promise;

import static com.galteria.bluetooth.ble.promise.BleDeferredException.ExceptionReason.CalledTwice;
import static com.galteria.bluetooth.ble.promise.BleDeferredException.ExceptionReason.Cancelled;
import static com.galteria.bluetooth.ble.promise.BleDeferredException.ExceptionReason.CouldNotAddService;
import static com.galteria.bluetooth.ble.promise.BleDeferredException.ExceptionReason.CouldNotStartAdvertising;
import static com.galteria.bluetooth.ble.promise.BleDeferredException.ExceptionReason.CouldNotStartGatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.BleUtil;
import com.galteria.bluetooth.ble.promise.server.ReceiveWriteRequests;
import com.galteria.util.ALog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Provides a BLE server service implementation using Promises and Deferreds.
 */

public class BleDeferredServer {
    /**
     * The only instance. The private constructor forces callers through getInstance, so every user
     * of the class shares all the state below.
     */
    private static final BleDeferredServer BLE_DEFERRED_SERVER = new BleDeferredServer();
    /**
     * The first initialize call sets this to true and nothing here resets it, so later calls
     * cannot swap in another Context.
     */
    private static Boolean isInitialized = false;

    /**
     * Listener registered by acceptConnections. Each connection-state change reaches it as
     * progress. This class only ever rejects it and never resolves it.
     */
    Deferred<DeviceConnectionStatus, BleDeferredException, DeviceConnectionStatus> deviceConnectionDeferred;
    /**
     * Pending startAdvertising request. BleAdvertiseCallback settles it, a null advertiser rejects
     * it, and it is rejected on cancel.
     */
    Deferred<Void, BleDeferredException, Void> advertisingDeferred = null;
    /**
     * Pending addService request. onServiceAdded resolves it with the service the stack reports
     * back.
     */
    Deferred<BluetoothGattService, BleDeferredException, Void> addServiceDeferred = null;
    /**
     * Armed by acceptASingleReadRequest. While it is pending, reads on singleReadCharacteristic
     * are answered with cannedResponse's status and resolve it. Clearing it leaves the next two
     * fields in place, but they are only read while it is pending.
     */
    private Deferred<CharacteristicReadRequest, BleDeferredException, Void> singleReadDeferred = null;
    private UUID singleReadCharacteristic = null;
    private SingleReadRequestResponse cannedResponse = null;

    /**
     * Callback object of the latest startGatt. The delayed open compares itself against it, and
     * stopGatt nulls it to abort an open that has not run yet.
     */
    DeferredBleServerCallback serverCallbacks;
    /**
     * Null until the delayed open in startGatt succeeds, and null again after stopGatt or
     * resetDeferredServer. disconnect, indicate and respondToReadRequest dereference it without a
     * null check.
     */
    BluetoothGattServer gattServer;

    Context context;
    /**
     * Handler on the main looper. Many promise settlements are posted here, so those deferred
     * fields change on that one thread.
     */
    Handler mainHandler;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Set as soon as an advertising start is attempted. It is cleared by a start failure, a null
     * advertiser or resetDeferredServer. stopAdvertising passes it to the advertiser to identify
     * which advertising to stop.
     */
    BleAdvertiseCallback advertiseCallback;

    /**
     * Pending startGatt request. It resolves once the server opens, or earlier through
     * resolveGattDeferred.
     */
    private Deferred<Void, BleDeferredException, Void> gattDeferred;

    /**
     * Last status seen while a listener exists, used to drop repeated reports of the same
     * newState. It is cleared whenever the listener is cleared.
     */
    private DeviceConnectionStatus oldStatus = null;

    private BleDeferredServer() {
    }

    public static BleDeferredServer getInstance() {
        return BLE_DEFERRED_SERVER;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Must run before any other method, because it creates mainHandler and fetches
     * bluetoothManager. Only the first call has any effect.
     */
    public void initialize(Context context) {
        if (!isInitialized) {
            isInitialized = true;
            this.context = context;

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mainHandler = new Handler(context.getMainLooper());

            bluetoothManager = (BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE);
        }
    }

    /**
     * Resolves a pending startGatt promise instead of rejecting it. resetDeferredServer calls this
     * so a caller waiting on startGatt is released.
     */
    public void resolveGattDeferred() {
        if(gattDeferred != null && gattDeferred.isPending())
            gattDeferred.resolve(null);
    }

    /**
     * Returns at once and opens the server on the main thread 2000 ms later with a fresh
     * DeferredBleServerCallback, closing any previous server first. A call made while an earlier
     * start is still pending gets a CalledTwice rejection and leaves the earlier start untouched.
     * A call made after that start settled replaces serverCallbacks, so an older delayed open that
     * has not fired yet is skipped.
     */
    public Promise<Void, BleDeferredException, Void> startGatt() {
        ALog.d("BleDeferredServer calling startGatt");
        // make a new task for return value
        final Deferred<Void, BleDeferredException, Void> deferredNew = new DeferredObject<>();
        final Promise<Void, BleDeferredException, Void> promise = deferredNew.promise();

        if (gattDeferred != null && gattDeferred.isPending()) {
            // post task to rejection
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deferredNew.reject(new BleDeferredException("Trying to startGatt twice",
                            CalledTwice));
                }
            });

        } else {
            // assign the new deferred task
            gattDeferred = deferredNew;
            // A new callback object per start lets the delayed task tell by identity whether it is
            // still the current one.
            final DeferredBleServerCallback callbacks = new DeferredBleServerCallback();
            serverCallbacks = callbacks;

            // open the gattserver
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Skipped if stopGatt or a later start replaced the callbacks in the meantime.
                    if (serverCallbacks != callbacks)
                        return;
                    ALog.d("Reassigning gattServer");
                    if (gattServer != null)
                        gattServer.close();
                    // A null result rejects the promise with CouldNotStartGatt. A non-null one
                    // resolves it. Each branch first checks the deferred is still pending, because
                    // resetDeferredServer may already have resolved it.
                    gattServer = bluetoothManager.openGattServer(context, callbacks);
                    if (gattServer != null) {
                        if (gattDeferred != null && gattDeferred.isPending())
                            gattDeferred.resolve(null);
                    } else {
                        if (gattDeferred != null && gattDeferred.isPending())
                            gattDeferred.reject(new BleDeferredException(
                                    "Unable to get the gattServer", CouldNotStartGatt));
                    }
                }


            }, 2000);
        }

        return promise;
    }

    /**
     * Reset the _deferred_ part of the deferred server.
     */
    public void resetDeferredServer() {
        // Stops any advertising started through advertiseCallback and releases a pending startGatt
        // by resolving it. cancelActiveCallbacks then rejects every other pending request, and the
        // server reference is dropped. The server is not closed here; stopGatt closes it before
        // calling this.
        ALog.d("resetDeferredServer");

        if (advertiseCallback != null) {
            ALog.d("Stop Advertising called");
            BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            if (advertiser != null)
                advertiser.stopAdvertising(advertiseCallback);
            advertiseCallback = null;
        }

        // Runs before cancelActiveCallbacks, which does not touch gattDeferred, so a waiting
        // startGatt caller is not left pending forever.
        resolveGattDeferred();
        cancelActiveCallbacks();

        gattServer = null;
    }

    /**
     * Disconnect a connected device.
     */
    public void disconnect(BluetoothDevice device) {
        ALog.d("Attempting to disconnect");
        // Requires a server opened by startGatt, because gattServer is used without a null check.
        gattServer.cancelConnection(device);
    }

    /**
     * Stop the gatt server. If you stop gatt, you must call startGatt before issuing commands.
     */
    public void stopGatt() {
        // clearServices and close sit in separate try blocks so that a failure in the first still
        // lets the server close. The reference is nulled either way.
        ALog.d("Calling stopGatt in BleDeferredServer");
        if (gattServer != null) {
            try {
                gattServer.clearServices();
            } catch (Exception e) {
                ALog.e("Exception in stopGatt, gattServer.clearServices()");
            }
            try {
                gattServer.close();
            } catch (Exception e) {
                ALog.e("Exception in stopGatt, gattServer.close()");
            }
            gattServer = null;
        }
        // Nulling the callbacks makes a delayed open from startGatt that has not yet run return
        // without opening a server.
        serverCallbacks = null;
        resetDeferredServer();
    }

    public void cancelActiveCallbacks() {
        // Rejects the pending add-service, connection, advertising and single-read requests with
        // Cancelled and nulls each one, so new calls to those methods are accepted again.
        // oldStatus is cleared so the next listener's first report always gets through.
        ALog.v("DeferredServer: cancelActiveCallbacks");

        if (addServiceDeferred != null && addServiceDeferred.isPending())
            addServiceDeferred.reject(new BleDeferredException("disconnect", Cancelled));
        addServiceDeferred = null;

        if (deviceConnectionDeferred != null && deviceConnectionDeferred.isPending())
            deviceConnectionDeferred.reject(new BleDeferredException("disconnect", Cancelled));
        deviceConnectionDeferred = null;
        oldStatus = null;

        if (advertisingDeferred != null && advertisingDeferred.isPending())
            advertisingDeferred.reject(new BleDeferredException("disconnect", Cancelled));
        advertisingDeferred = null;

        cancelAcceptSingleReadRequest();
    }

    /**
     * Add a service to the gatt server, the {@link #startGatt()} must be called before it can be
     * added to the gatt server.
     */
    public Promise<BluetoothGattService, BleDeferredException, Void> addService(
            final BluetoothGattService gattService) {
        // Resolves only later, from onServiceAdded. A failed or impossible add is rejected with
        // CouldNotAddService through a task posted to the main handler.
        ALog.d("DeferredServer: Calling addService");
        // make a new task for return value
        final Deferred<BluetoothGattService, BleDeferredException, Void> addServiceDeferredNew = new DeferredObject<>();
        final Promise<BluetoothGattService, BleDeferredException, Void> promise = addServiceDeferredNew
                .promise();

        // An earlier add still waiting for onServiceAdded blocks this one. The rejection is posted
        // so it arrives after this method has returned.
        if (addServiceDeferred != null && addServiceDeferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (addServiceDeferredNew.isPending()) {
                        addServiceDeferredNew.reject(new BleDeferredException(
                                "Tried adding the same service twice before service write completed",
                                CalledTwice));
                    }
                }
            });

        } else {
            // assign the new deferred task
            addServiceDeferred = addServiceDeferredNew;
            // The boolean result is ignored, so the add goes ahead even when the reflection call
            // fails.
            setAdvertisePreferred(gattService);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null server counts as a failed add, the same as a false return.
                        // Calling this before startGatt has resolved therefore rejects the promise
                        // instead of throwing.
                        boolean didAdd = gattServer != null && gattServer.addService(gattService);

                        if (!didAdd) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The rejection checks the field rather than the local
                                    // deferred, so a cancel that already cleared the field turns
                                    // this into a no-op.
                                    if (addServiceDeferred != null && addServiceDeferred.isPending()) {
                                        addServiceDeferred.reject(new BleDeferredException(
                                                "Could not add BluetoothGattService: "
                                                        + gattService.getUuid().toString(),
                                            CouldNotAddService));
                                    }
                                }
                            });

                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException thrown by the stack call becomes the same
                        // CouldNotAddService rejection.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (addServiceDeferred != null && addServiceDeferred.isPending()) {
                                    addServiceDeferred.reject(new BleDeferredException(
                                            "Could not add BluetoothGattService: "
                                                    + gattService.getUuid().toString(),
                                        CouldNotAddService));
                                }
                            }

                        });
                    }

                }
            });
        }

        return promise;
    }

    /**
     * Set public boolean setAdvertisePreferred(boolean advertisePreferred) through reflection to
     * make the service be included in advertising.
     */
    public boolean setAdvertisePreferred(BluetoothGattService service) {
        // Returns true only when the invocation succeeded. Each reflection failure is logged and
        // yields false.
        boolean result = true;
        ALog.d("Setting advertise preferred on service: %s.", service.getUuid().toString());
        try {
            // Looks up a public method of the service's runtime class by name, taking a single
            // boolean parameter.
            Method setAdvertisePreferred = service.getClass().getMethod("setAdvertisePreferred",
                    new Class[] {boolean.class});
            setAdvertisePreferred.invoke(service, true);
        } catch (NoSuchMethodException e) {
            ALog.e("Could not find setAdvertisePreferred method.", e);
            result = false;
        } catch (IllegalAccessException e) {
            ALog.e("Could not access setAdvertisePreferred method", e);
            result = false;
        } catch (InvocationTargetException e) {
            ALog.e("Could not invoke setAdvertisePreferred method", e);
            result = false;

        } catch (NullPointerException e) {
            ALog.e("BluetoothGattService is null.", e);
            result = false;
        }
        return result;
    }

    /**
     * Cancel a pending device connection request.
     */
    public void cancelAcceptConnections() {
        // After this, acceptConnections can register a new listener. oldStatus is reset so that
        // listener's first report is not suppressed.
        if (deviceConnectionDeferred != null && deviceConnectionDeferred.isPending())
            deviceConnectionDeferred.reject(new BleDeferredException("cancel", Cancelled));
        deviceConnectionDeferred = null;
        oldStatus = null;

    }

    /**
     * Listen for device connections. Each change of the connection state is reported as progress
     * with a device status (eg. connected, disconnected).
     */
    public Promise<DeviceConnectionStatus, BleDeferredException, DeviceConnectionStatus> acceptConnections() {
        // Registers the listener synchronously, so a state change arriving right after the call is
        // already delivered as progress. Nothing in this class resolves the promise.
        ALog.d("BleDeferredServer Calling acceptConnections");
        // make a new task for return value
        final Deferred<DeviceConnectionStatus, BleDeferredException, DeviceConnectionStatus> deviceConnectionDeferredNew = new DeferredObject<>();
        final Promise<DeviceConnectionStatus, BleDeferredException, DeviceConnectionStatus> promise = deviceConnectionDeferredNew
                .promise();

        if (deviceConnectionDeferred != null && deviceConnectionDeferred.isPending()) {
            // already have a bluetooth connection callback
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceConnectionDeferredNew
                            .reject(new BleDeferredException(
                                    "Already listening for device connections", CalledTwice));
                }
            });

        } else {
            deviceConnectionDeferred = deviceConnectionDeferredNew;
        }

        return promise;
    }

    /**
     * Start advertising, with manufacturer data set in the scan data.
     */
    public Promise<Void, BleDeferredException, Void> startAdvertising() {
        // The promise settles later, from BleAdvertiseCallback, or from the main-thread task when
        // no advertiser is available or a NullPointerException occurs.
        ALog.d("BleDeferredServer calling startAdvertising");
        // make a new task for return value
        final Deferred<Void, BleDeferredException, Void> advertisingDeferredNew = new DeferredObject<>();
        final Promise<Void, BleDeferredException, Void> promise = advertisingDeferredNew.promise();

        if (advertisingDeferred != null && advertisingDeferred.isPending()) {
            // post task to dispatch thread, we already have an outstanding
            // advertising request,
            // leave the other task pending, but reject the current request
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    advertisingDeferredNew.reject(new BleDeferredException(
                            "Already trying to advertise", CalledTwice));
                }
            });

        } else {
            // assign the new deferred task
            advertisingDeferred = advertisingDeferredNew;

            // Only logged. The start is still attempted. advertiseCallback is set while advertising.
            if(advertiseCallback != null) {
                ALog.d("Already advertising, probably means there will be an error");
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    ALog.d("Creating a new advertiseCallback");
                    // A new callback for every attempt, so onStartFailure can tell whether it is
                    // still the current one.
                    advertiseCallback = new BleAdvertiseCallback();

                    // The payload is six bytes, and the first is the low byte of company_id:
                    // casting 0xa1b1 to byte keeps 0xB1. The id itself is passed separately to
                    // addManufacturerData.
                    int company_id = 0xa1b1;
                    byte[] manu_data = new byte[] {
                            (byte)company_id, (byte)0xA1, (byte)0xAA, (byte)0xBB, (byte)0xCC, (byte)0xDD };

                    try{
                        // The advertiser is null while the adapter is off, which counts as a failed start.
                        BluetoothLeAdvertiser advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                        if (advertiser != null) {
                            // Connectable, so centrals can connect to the GATT server. The
                            // advertisement carries the manufacturer bytes and the WATCH_SERVICE
                            // UUID.
                            advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                                    new AdvertiseData.Builder().addManufacturerData(company_id, manu_data)
                                            .addServiceUuid(new ParcelUuid(BleDefinedUUIDs.Service.WATCH_SERVICE)).build(),
                                    advertiseCallback);
                            // The promise settles from advertiseCallback once the start succeeds or fails.
                        } else {
                            ALog.d("Setting advertiseCallback null");
                            advertiseCallback = null;
                            if (advertisingDeferred.isPending())
                                advertisingDeferred.reject(new BleDeferredException(
                                        "Unable to start advertising", CouldNotStartAdvertising));
                        }

                    }catch(NullPointerException npe){
                        // Clears the callback and rejects like the null-advertiser case, so a
                        // later start is not logged as already advertising.
                        ALog.e("Unable to setManufacturer data when advertising", npe);
                        advertiseCallback = null;
                        if (advertisingDeferred != null && advertisingDeferred.isPending())
                            advertisingDeferred.reject(new BleDeferredException(
                                    "Unable to start advertising", CouldNotStartAdvertising));
                    }
                }
            });
        }

        return promise;
    }

    /**
     * Stop advertising.
     */
    public void stopAdvertising() {
        // Reads the default adapter directly rather than the stored field. It leaves
        // advertiseCallback set and advertisingDeferred untouched; resetDeferredServer clears the
        // callback. Without a callback it does nothing.
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        if (advertiseCallback != null && advertiser != null)
            advertiser.stopAdvertising(advertiseCallback);
    }

    /**
     * Connect to a device through the gatt server.
     */
    public void connect(BluetoothDevice device) {
        if (gattServer != null) {
            // Passes true as the autoConnect flag. A null server only logs a warning.
            gattServer.connect(device, true);
        } else {
            ALog.w("BluetoothConnection Gatt server is null");
        }
    }

    /**
     * Notify a characteristic. Notification does not require the central to acknowledge it (See
     * {@link #indicate}). Returns true if the notification was sent, false if the device is not
     * connected, the characteristic is missing or sending failed.
     */
    public boolean notify(BluetoothDevice device, UUID service, UUID characteristic,
            byte[] notifyValue) {
        // Returns false without touching the server when BleUtil's manager reports the device as
        // not connected to the GATT server.
        boolean result = false;
        if (BleUtil.getManager(context).getConnectionState(device, BluetoothGatt.GATT_SERVER) != BluetoothProfile.STATE_CONNECTED) {
            ALog.e("BluetoothConnection BleDeferredServer: GATT_SERVER not connected to this device when trying to notify");
        } else {
            ALog.d("BluetoothConnection BleDeferredServer: GATT_SERVER is connected when trying to notify");
            // The service and characteristic lookups are both null-checked.
            BluetoothGattService gattService = gattServer.getService(service);
            BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null
                    : gattService.getCharacteristic(characteristic);
            if (gattCharacteristic != null) {
                // The value is stored on the characteristic first, because
                // notifyCharacteristicChanged sends the characteristic's current value. false
                // selects a notification, which needs no acknowledgement.
                gattCharacteristic.setValue(notifyValue);
                result = gattServer.notifyCharacteristicChanged(device, gattCharacteristic, false);
            }
        }
        return result;
    }

    /**
     * Indicate a characteristic. Indication requires the central to acknowledge it. Returns true
     * if the indication was sent, false otherwise.
     */
    public boolean indicate(BluetoothDevice device, UUID service, UUID characteristic,
            byte[] indicationValue) {
        // Requires an open server that holds both the service and the characteristic; otherwise a
        // NullPointerException is thrown. The connection state is not checked. true selects an
        // indication.
        BluetoothGattCharacteristic gattCharacteristic = gattServer.getService(service)
                .getCharacteristic(characteristic);
        gattCharacteristic.setValue(indicationValue);
        return gattServer.notifyCharacteristicChanged(device, gattCharacteristic, true);
    }

    // SINGLE read requests.

    /**
     * @param status value such as SUCCESS or FAILURE from BluetoothGatt.WRITE_STATUS_SUCCESS or
     *        BluetoothGatt.GATT_FAILURE
     * @param offset offset of the response
     * @param value must be non-null even if you're going to return an error. Value of the read data
     * @param requiresBond RESERVED FOR FUTURE USE, instruction for bonding procedure
     */
    public static class SingleReadRequestResponse {
        /**
         * Of these fields, onCharacteristicReadRequest reads only status. The reply always uses
         * offset 0 and the single byte {0}, whatever offset and value hold.
         */
        public int status;
        public int offset;
        public byte[] value;
        public boolean requiresBond;

        public SingleReadRequestResponse(int status, int offset, byte[] value, boolean requiresBond) {
            this.status = status;
            this.offset = offset;
            this.value = value;
            this.requiresBond = requiresBond;
        }
    }

    /**
     * An inner, non-static class, so instances need an enclosing BleDeferredServer. device and
     * requestId are what respondToReadRequest needs to address a reply.
     */
    public class CharacteristicReadRequest {
        public BluetoothDevice device;
        public int requestId;
        public int offset;
        public BluetoothGattCharacteristic characteristic;

        public CharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattCharacteristic characteristic) {
            this.device = device;
            this.requestId = requestId;
            this.offset = offset;
            this.characteristic = characteristic;
        }
    }

    /**
     * Cancel the pending waiting for a single value read request.
     */
    public void cancelAcceptSingleReadRequest() {
        // Leaves singleReadCharacteristic and cannedResponse as they are. The next successful
        // acceptASingleReadRequest overwrites them.
        if (singleReadDeferred != null && singleReadDeferred.isPending())
            singleReadDeferred.reject(new BleDeferredException("CancelAcceptSingleReadRequest called", Cancelled));
        singleReadDeferred = null;
    }

    /**
     * Wait to receive a single read request on the given characteristic. The read request is
     * answered with the status of the given SingleReadRequestResponse, and the promise resolves
     * with the CharacteristicReadRequest, which contains the device, the characteristic read, and
     * the offset. Only one single read request can be awaited at a time.
     */
    public Promise<CharacteristicReadRequest, BleDeferredException, Void> acceptASingleReadRequest(
            UUID characteristicUUID, SingleReadRequestResponse response) {
        // The UUID must not be null, because the read callback calls equals on it. A null response
        // makes matched reads answer with status 0.
        ALog.v("DeferredServer - acceptASingleReadRequest");

        // make a new task for return value
        final Deferred<CharacteristicReadRequest, BleDeferredException, Void> singleReadDeferredNew = new DeferredObject<>();
        final Promise<CharacteristicReadRequest, BleDeferredException, Void> promise = singleReadDeferredNew
                .promise();

        if (singleReadDeferred != null && singleReadDeferred.isPending()) {
            ALog.d("There's currently an active singleReadDeferred. Rejecting...");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    singleReadDeferredNew
                            .reject(new BleDeferredException(
                                    "Tried to wait for multiple single "
                                            +
                                            "reads at the same time. Not supported.", CalledTwice));
                }
            });

        } else {
            // The three fields are set together, and only when no single read is pending, so the
            // callback never sees a new characteristic paired with an old deferred.
            this.cannedResponse = response;
            singleReadCharacteristic = characteristicUUID;
            singleReadDeferred = singleReadDeferredNew;
        }

        return promise;
    }

    /**
     * Respond to any read request coming in regardless of what characteristic it is.
     */
    public void respondToReadRequest(CharacteristicReadRequest request, int status,
            int offset, byte[] value) {
        ALog.d("deferredServer: respondToReadRequest with status %d, offset %d, value %s", status,
                offset, Arrays.toString(value));
        // requestId must be the one from the incoming request so the stack can match the reply.
        // gattServer must be non-null.
        gattServer.sendResponse(request.device, request.requestId, status, offset, value);
    }

    // hide this Gatt server callback from the API
    private class DeferredBleServerCallback extends BluetoothGattServerCallback {

        public DeferredBleServerCallback() {
        }

        @Override
        public void onConnectionStateChange(final BluetoothDevice device, final int status,
                final int newState) {
            super.onConnectionStateChange(device, status, newState);
            ALog.d("BleDeferredServer - onConnectionStateChange, newState: " + newState);

            // The listener field is read on the Bluetooth callback thread, not on the main
            // handler. A change that arrives with no listener is logged, and oldStatus is not
            // updated.
            if (deviceConnectionDeferred == null) {
                ALog.d("Connection state changed but there was no listener registered");

            } else {
                DeviceConnectionStatus connectionStatus = new DeviceConnectionStatus(device, status,
                        newState);
                // Suppresses repeats. The sequence newState 2, 2, 0 gives two notifications, 2 and
                // 0. The first report after registration always passes because oldStatus is null.
                if ((oldStatus == null) || (oldStatus.newState != newState)) {
                    // Locked as jdeferred's reject is, so a cancel can't settle it between check and notify.
                    Deferred<DeviceConnectionStatus, BleDeferredException, DeviceConnectionStatus> listener = deviceConnectionDeferred;
                    if (listener != null) {
                        synchronized (listener) {
                            if (listener.isPending())
                                listener.notify(connectionStatus);
                        }
                    }
                }
                // Updated even when the notification was skipped, so the comparison is always
                // against the last report.
                oldStatus = connectionStatus;
            }
        }

        @Override
        public void onServiceAdded(final int status, final BluetoothGattService service) {
            super.onServiceAdded(status, service);
            ALog.d("Service Added");

            // Posted so the resolve happens on the main thread, where addService sets the field. A
            // cancel that runs first leaves nothing to resolve.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (addServiceDeferred != null && addServiceDeferred.isPending())
                        addServiceDeferred.resolve(service);
                }
            });
        }

        @Override
        public void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId,
                final int offset, final BluetoothGattCharacteristic characteristic) {
            // Each branch answers the request right away on the callback thread, so the central
            // gets a response whether or not a single read is armed.
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            ALog.d("onCharacteristicReadRequest callback received");

            // if single read request callback, use it.
            if (singleReadDeferred != null && singleReadDeferred.isPending()) {
                if (singleReadCharacteristic.equals(characteristic.getUuid())) {
                    if(cannedResponse != null) {
                        ALog.d("Received a characteristic read request that we expected. "
                                + "Characteristic: " + characteristic.getUuid().toString()
                                + " device address: " + device.getAddress() + " Responding with: "
                                + "gattresponse: " + cannedResponse.status);
                        // Uses the canned status but always sends offset 0 and one zero byte,
                        // regardless of the request's offset.
                        respondToReadRequest(
                                new CharacteristicReadRequest(device, requestId, offset,
                                        characteristic), cannedResponse.status, 0, new byte[] {0});
                    } else {
                        ALog.d("Received a characteristic read request that we expected. No cannedResponse specified: "
                                + characteristic.getUuid().toString()
                                + " device address: " + device.getAddress() + " Responding with: "
                                + "gattresponse: " + "0");
                        respondToReadRequest(
                                new CharacteristicReadRequest(device, requestId, offset,
                                        characteristic), 0, 0, new byte[] {0});

                    }
                    // The resolve is posted and rechecked, so a cancel in between wins. Nulling
                    // the field afterwards lets the next accept proceed. A second matching read
                    // that arrives before this task runs is still answered; its own posted task
                    // then finds nothing pending and does nothing.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (singleReadDeferred != null && singleReadDeferred.isPending()) {
                                singleReadDeferred.resolve(new CharacteristicReadRequest(device,
                                        requestId, offset, characteristic));
                                singleReadDeferred = null;
                            }
                        }
                    });
                } else {
                    // A read of another characteristic gets status 0 and one zero byte, and the
                    // single read stays armed.
                    respondToReadRequest(
                            new CharacteristicReadRequest(device, requestId, offset, characteristic),
                            0, 0, new byte[] {0});
                }
            } else {
                ALog.d("Received a characteristic read request, but no handler defined");
                respondToReadRequest(
                        new CharacteristicReadRequest(device, requestId, offset, characteristic), 0,
                        0, new byte[] {0});
            }
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId,
                final BluetoothGattCharacteristic characteristic, final boolean preparedWrite,
                final boolean responseNeeded, final int offset, final byte[] value) {

            // Forwarded to the ReceiveWriteRequests singleton on the main thread. The server
            // passed along is read when the task runs, not when the request arrived.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // put on main
                    ReceiveWriteRequests.WriteRequest request = new ReceiveWriteRequests.WriteRequest(device,
                            requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                    ReceiveWriteRequests.getInstance().handleWriteRequest(
                            gattServer, request);

                }
            });
        }

        @Override
        public void onDescriptorReadRequest(final BluetoothDevice device, final int requestId,
                final int offset, final BluetoothGattDescriptor descriptor) {
            // Only delegates to the base callback. Nothing here calls sendResponse for descriptor
            // reads.
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
                int offset, byte[] value) {
            // Only delegates to the base callback. Nothing here calls sendResponse for descriptor
            // writes.
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
                    responseNeeded, offset, value);
        }

        @Override
        public void onExecuteWrite(final BluetoothDevice device, final int requestId,
                final boolean execute) {
            // Only delegates to the base callback. Queued prepared writes are not executed or
            // answered in this class.
            super.onExecuteWrite(device, requestId, execute);
        }
    }

    /**
     * Notification of device connection state change. newState is 2 when connected.
     */
    public class DeviceConnectionStatus {
        /**
         * newState holds BluetoothProfile state values, and status is the GATT status passed to
         * onConnectionStateChange.
         */
        public BluetoothDevice device;
        public int status;
        public int newState;

        public DeviceConnectionStatus(BluetoothDevice device, int status, int newState) {
            this.device = device;
            this.status = status;
            this.newState = newState;
        }
    }

    /**
     * Hide BleAdvertiseCallback
     */
    private class BleAdvertiseCallback extends AdvertiseCallback {

        BleAdvertiseCallback() {
            super();
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // The resolve is posted to the main thread. advertiseCallback stays set so
            // stopAdvertising can still stop this advertising.
            ALog.d("Started advertising");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (advertisingDeferred != null && advertisingDeferred.isPending())
                        advertisingDeferred.resolve(null);
                }
            });
        }

        @Override
        public void onStartFailure(int errorCode) {
            ALog.d("Failed to start advertising: %d", errorCode);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The identity check keeps a failure from an older callback from clearing a
                    // newer one set by a later startAdvertising.
                    if (advertiseCallback == BleAdvertiseCallback.this)
                        advertiseCallback = null;
                    if (advertisingDeferred != null && advertisingDeferred.isPending())
                        advertisingDeferred.reject(new BleDeferredException(
                                "Unable to start advertising", CouldNotStartAdvertising));
                }
            });
        }
    }

    /**
     * A checked exception with an optional message. As an inner class, it needs an enclosing
     * BleDeferredServer to be created.
     */
    public class IgnoredServerRequestException extends Exception {

        public IgnoredServerRequestException() {
        }

        public IgnoredServerRequestException(String detailMessage) {
            super(detailMessage);
        }

    }

}
