/*
 * Wraps Android's callback-based GATT client in jdeferred promises so that callers can connect,
 * discover services, write characteristics, enable notifications and watch connection and
 * characteristic events. Each request method reuses its action object while that object is still
 * pending, and otherwise creates and initializes a new one. The action object then posts the
 * actual BluetoothGatt call onto gattHandler. The GattCallback built in connect receives the
 * stack's answers and settles the pending action or pushes updates to registered listeners. All of
 * these share one bluetoothGatt field, so connect must succeed before discovery, writes or
 * notification setup can find a GATT client. initialize must run first because every action and
 * listener is built with its context and handler.
 */
package com.galteria.bluetooth.ble.promise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.ListenerObject;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.data.object.analytics.ConnectionTransferAnalytics;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class BleClient {

    /**
     * Set by initialize and cleared by destroy; used for connectGatt, for analytics saving and for
     * reading the paired address.
     */
    private Context context;
    /**
     * Every GATT operation is posted to this handler, so connect, discovery, writes and descriptor
     * setup run one after another on its thread rather than on the caller's thread.
     */
    private Handler gattHandler;
    /**
     * Byte counters for the current connection; replaced on each STATE_CONNECTED and read by the
     * write and change callbacks only when non-null.
     */
    ConnectionTransferAnalytics analytics;
    /**
     * The live GATT client: assigned by connectGatt and refreshed from the gatt argument of most
     * callbacks. It stays null until a connect attempt has run on the handler, and each operation
     * rejects while it is null.
     */
    BluetoothGatt bluetoothGatt = null;
    private BleConnectPromiseObject connectionPromise = null;
    private BleMonitorConnectionsObject monitorConnectionsObject;
    private DiscoverServicesObject discoverServicesObject;
    SingleCharacteristicChangeListener singleCharacteristicChangeListener;
    private WriteCharacteristicObject writeCharacteristicObject;
    EnableCharacteristicNotificationObject enableCharacteristicNotificationObject;
    public BleClient() {}

    /**
     * Must run before any request method, since the action and listener objects are created with
     * the context and handler stored here.
     */
    public void initialize(Context context, Handler gattHandler) {
        ALog.d("BluetoothConnection BleClient Create");
        this.context = context;
        this.gattHandler = gattHandler;
    }

    /**
     * Client was recycled, clean up loose ends.
     */
    public void destroy() {
        // The handler and context are dropped first, then every pending action and listener is
        // cancelled, and only after that is the GATT client closed and forgotten, so no object is
        // left waiting on a client that no longer exists.
        ALog.d("BluetoothConnection BleClient destroy");
        this.context = null;
        this.gattHandler = null;
        if (connectionPromise != null) {
            connectionPromise.cancel();
        }
        if (monitorConnectionsObject != null) {
            monitorConnectionsObject.cancelListener();
        }
        if (discoverServicesObject != null) {
            discoverServicesObject.cancel();
        }
        if (singleCharacteristicChangeListener != null) {
            singleCharacteristicChangeListener.cancelListener();
        }
        if (writeCharacteristicObject != null) {
            writeCharacteristicObject.cancel();
        }
        if (enableCharacteristicNotificationObject != null) {
            enableCharacteristicNotificationObject.cancel();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Looks up the device from the address stored by PairingProgress. getRemoteDevice throws
     * IllegalArgumentException when the stored string is not a valid Bluetooth address.
     */
    public BluetoothDevice getPairedBleDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getRemoteDevice(PairingProgress.pairingProgress(context.getContentResolver()).getPairedBleDeviceAddress());
    }

    /**
     * Asks an existing client to reconnect to its device. It returns false when connect has never
     * produced a client or destroy has closed it.
     */
    public boolean reconnect() {
        if (bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        else {
            return false;
        }
    }

    /**
     * Takes one of the BluetoothGatt CONNECTION_PRIORITY constants, for example
     * CONNECTION_PRIORITY_HIGH, and returns the stack's acceptance, or false when there is no
     * client yet.
     */
    public boolean requestConnectionParameters(int connectionPriority) {
        if (bluetoothGatt != null) {
            return bluetoothGatt.requestConnectionPriority(connectionPriority);
        } else
            return false;
    }

    /**
     * Carries connect's arguments to BleConnectPromiseObject; shouldConnect is passed as the
     * autoConnect argument of connectGatt.
     */
    private class BleClientOptions {
        public BluetoothDevice device;
        public boolean shouldConnect;

        public BleClientOptions(BluetoothDevice device, boolean shouldConnect) {
            this.device = device;
            this.shouldConnect = shouldConnect;
        }
    }

    /**
     * Connect to a gatt device.
     *
     * A promise is kicked off to handle the connection api callbacks.
     *
     * @param  device  BluetoothDevice to connect to
     * @param  shouldAutoconnect  Set 'true' for Gatt to automatically connect when the device is seen, 'false' to immediately attempt a connection.
     * @return      Promise for notifying of Gatt connection updates or the error that prevented the connection
     *
     * @see BluetoothDevice
     */
    public Promise<DeviceGattStatus, BleDeferredException, DeviceGattStatus> connect(BluetoothDevice device, boolean shouldAutoconnect) {
        // The device must be non-null, because its address is logged before anything else happens.
        ALog.d("BluetoothConnection BleClient connect: " + device.getAddress() + " shouldAutoconnect: " + shouldAutoconnect);
        // A still-pending connect object is kept and asked again instead of being replaced. A
        // settled or missing one is swapped for a fresh object, so each new attempt gets its own
        // promise.
        if (connectionPromise == null || !connectionPromise.isPending()) {
            connectionPromise = new BleConnectPromiseObject();
            connectionPromise.initialize(context);
        }

        return connectionPromise.promise(new BleClientOptions(device, shouldAutoconnect));
    }

    /**
     * Snapshot of one connection-state callback: status is the GATT status code and state is a
     * BluetoothProfile state such as STATE_CONNECTED or STATE_DISCONNECTED.
     */
    public class DeviceGattStatus {
        public BluetoothGatt gatt;
        public int status;
        public BluetoothDevice device;
        public int state;

        public DeviceGattStatus(BluetoothGatt gatt, int status, int state, BluetoothDevice device) {
            this.gatt = gatt;
            this.status = status;
            this.device = device;
            this.state = state;
        }
    }

    /**
     * A single shared listener object serves every caller. Each listenerReference registers
     * separately and must be passed again to cancelMonitorConnections to stop its updates; it must
     * be non-null because it is logged.
     */
    public Promise<Void, BleDeferredException, DeviceGattStatus> monitorConnections(Object listenerReference) {
        ALog.d("BluetoothConnection BleClient monitorConnections " + listenerReference.toString());
        if (monitorConnectionsObject == null) {
            monitorConnectionsObject = new BleMonitorConnectionsObject();
            monitorConnectionsObject.initialize(gattHandler, context);
        }

        return monitorConnectionsObject.registerListener(listenerReference);
    }

    public void cancelMonitorConnections(Object listenerReference) {
        ALog.d("BluetoothConnection BleClient cancelMonitorConnections" + listenerReference.toString());
        if (monitorConnectionsObject != null) {
            monitorConnectionsObject.unregisterListener(listenerReference);
        }
    }

    /**
     * The promise resolves with the services once onServicesDiscovered reports GATT_SUCCESS. It
     * rejects if no client exists, if the start call fails, or if the callback reports another
     * status.
     */
    public Promise<GattServiceList, BleDeferredException, Void> discoverServices() {
        ALog.d("BluetoothConnection BleClient discoverServices");
        if (discoverServicesObject == null || !discoverServicesObject.isPending()) {
            discoverServicesObject = new DiscoverServicesObject();
            discoverServicesObject.initialize(context);
        }

        // There are no extras for discovery, so null is passed as the Void argument.
        return discoverServicesObject.promise(null);
    }

    public void cancelDiscoverServices() {
        if (discoverServicesObject != null) {
            discoverServicesObject.cancel();
        }
    }

    /**
     * Listeners receive every characteristic change from the device with no filtering by UUID, so
     * each caller must check serviceUUID and characteristicUUID itself.
     */
    public Promise<Void, BleDeferredException, CharacteristicChange> updateForCharacteristicChanges(Object listenerReference) {
        if (singleCharacteristicChangeListener == null) {
            singleCharacteristicChangeListener = new SingleCharacteristicChangeListener();
            singleCharacteristicChangeListener.initialize(gattHandler, context);
        }

        return singleCharacteristicChangeListener.registerListener(listenerReference);
    }

    public void unregisterUpdateForCharacteristicChanges(Object listenerReference) {
        if (singleCharacteristicChangeListener != null) {
            singleCharacteristicChangeListener.unregisterListener(listenerReference);
        }
    }

    /**
     * The change and both of its UUIDs must be non-null here, because the log line calls toString
     * on them. The promise resolves with a copy of the written value once onCharacteristicWrite
     * reports GATT_SUCCESS.
     */
    public Promise<CharacteristicChange, BleDeferredException, Void> writeCharacteristic(CharacteristicChange characteristicChange) {
        ALog.d("BluetoothConnection BleClient writeCharacteristic "+characteristicChange.serviceUUID.toString()+" "+characteristicChange.characteristicUUID.toString());
        if (writeCharacteristicObject == null || !writeCharacteristicObject.isPending()) {
            writeCharacteristicObject = new WriteCharacteristicObject();
            writeCharacteristicObject.initialize(context);
        }

        return writeCharacteristicObject.promise(characteristicChange);
    }

    public void cancelWriteCharacteristic() {
        ALog.d("BluetoothConnection cancelWriteCharacteristic");
        if (writeCharacteristicObject != null) {
            writeCharacteristicObject.cancel();
        }
    }

    /**
     * Passed to EnableCharacteristicNotificationObject; shouldNotify takes priority over
     * shouldIndicate when both are set.
     */
    public static class EnableCharacteristicNotificationExtra {
        public EnableCharacteristicNotificationExtra(BleClientCharacteristic bleClientCharacteristic,
            boolean shouldNotify,
            boolean shouldIndicate) {
            this.bleClientCharacteristic = bleClientCharacteristic;
            this.shouldIndicate = shouldIndicate;
            this.shouldNotify = shouldNotify;
        }
        public BleClientCharacteristic bleClientCharacteristic;
        public boolean shouldIndicate;
        public boolean shouldNotify;
    }

    /**
     * Resolves with the descriptor once onDescriptorWrite reports success. Turning on local
     * delivery is not enough: the promise settles only after the descriptor write callback
     * arrives.
     */
    public Promise<BluetoothGattDescriptor, BleDeferredException, Void> enableCharacteristicNotification(UUID serviceUUID,
                                                                                                         UUID characteristicUUID,
                                                                                                         boolean shouldNotify,
                                                                                                         boolean shouldIndicate) {
        ALog.d("BluetoothConnection BleClient enableCharacteristicNotification: "+serviceUUID.toString()+" "+characteristicUUID.toString());
        if (enableCharacteristicNotificationObject == null || !enableCharacteristicNotificationObject.isPending()) {
            enableCharacteristicNotificationObject = new EnableCharacteristicNotificationObject();
            enableCharacteristicNotificationObject.initialize(context);
        }

        // The UUIDs are packed in characteristic-then-service order to match the
        // BleClientCharacteristic constructor.
        return enableCharacteristicNotificationObject.promise(new EnableCharacteristicNotificationExtra(new BleClientCharacteristic(characteristicUUID, serviceUUID),
                shouldNotify,
                shouldIndicate));
    }

    public void cancelEnableCharacteristicNotification() {
        if (enableCharacteristicNotificationObject != null) {
            enableCharacteristicNotificationObject.cancel();
        }
    }

    /**
     * One callback is created per connectGatt call. It routes each GATT event to whichever action
     * or listener object is currently stored in the BleClient fields, so a replaced object no
     * longer hears about later events.
     */
    private class GattCallback extends BluetoothGattCallback {
        private BluetoothDevice device;

        public GattCallback(BluetoothDevice device) {
            this.device = device;

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Counts the incoming payload length toward this connection's received-byte total;
            // before the first STATE_CONNECTED analytics is null and nothing is counted.
            if (analytics != null) {
                analytics.incrementBytesReceived(characteristic.getValue().length);
            }
            bluetoothGatt = gatt;
            if (singleCharacteristicChangeListener != null) {
                // The change wraps the characteristic's value array as returned, with no copy, and
                // is handed to every registered listener.
                singleCharacteristicChangeListener.update(new CharacteristicChange(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue()));
            }
        }

        /**
         * Reads, descriptor reads, RSSI and reliable-write results are not routed to any promise;
         * these overrides only defer to the base class.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            if (analytics != null) {
                analytics.incrementBytesSent(characteristic.getValue().length);
            }
            bluetoothGatt = gatt;
            ALog.d("BluetoothConnection Received an onCharacteristicWrite callback: characteristic %s, status %d", characteristic.getUuid().toString(), status);
            // The value is copied so that a later setValue on the same characteristic cannot alter
            // the change already handed to the write promise.
            CharacteristicChange characteristicChange = new CharacteristicChange(characteristic.getService().getUuid(), characteristic.getUuid(), Arrays.copyOf(characteristic.getValue(), characteristic.getValue().length));
            // Success resolves the write promise at once. Any other status rejects it, carrying
            // the status as arg1 and the characteristic as the object, so a caller can read the
            // raw code.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeCharacteristicObject.resolveActionNoDelay(characteristicChange);
            } else {
                writeCharacteristicObject.rejectAction(new BleDeferredException("BluetoothConnection characteristic write failed for characteristic " +
                        characteristic.getUuid().toString() + " with status: " + status, BleDeferredException.ExceptionReason.WriteCharacteristicFailedWithStatus, new BleDeferredException.BleDeferredExceptionData() {
                    @Override
                    public int arg1() {
                        return status;
                    }
                    @Override
                    public Object object() {
                        return characteristic;
                    }
                }));
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt,
                                            final int status,
                                            int newState) {
            // Transfer counters restart with each connection and are saved when it drops.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A new analytics object starts counting from zero for this connection.
                analytics = new ConnectionTransferAnalytics();
                analytics.initializeTransferAnalytics();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && analytics != null) {
                analytics.saveTransferAnalytics(context);
            }
            // Both the connect promise and the monitors get the same snapshot, including the GATT
            // status, so a disconnect with an error status can be told apart from a clean one.
            DeviceGattStatus statusObject = new DeviceGattStatus(gatt, status, newState, gatt.getDevice());
            // Connection changes only notify progress and never resolve the connect promise, so it
            // stays pending across connects and disconnects until it is cancelled or rejected.
            if (connectionPromise != null && connectionPromise.isPending()) {
                connectionPromise.notifyActionNoDelay(statusObject);
            }
            // Monitors are updated on every state change whether or not a connect promise is
            // pending.
            if (monitorConnectionsObject != null) {
                monitorConnectionsObject.update(statusObject);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {
            // All descriptor writes started through this client come from
            // EnableCharacteristicNotificationObject, so the result is routed to it.
            bluetoothGatt = gatt;
            // A failed status rejects with the status and descriptor attached; success resolves
            // with the descriptor that was written.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BleDeferredException.BleDeferredExceptionData data = new BleDeferredException.BleDeferredExceptionData() {
                    @Override
                    public int arg1() {
                        return status;
                    }

                    @Override
                    public Object object() {
                        return descriptor;
                    }
                };
                enableCharacteristicNotificationObject.rejectAction(new BleDeferredException("BluetoothConnection Error writing descriptor, status: "+ status,
                        BleDeferredException.ExceptionReason.DescriptorWriteFailedWithStatus, data));
            } else {
                enableCharacteristicNotificationObject.resolveActionNoDelay(descriptor);
            }        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt,
                                     int rssi,
                                     int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt,
                                         final int status) {
            ALog.d("BluetoothConnection BleClient Callback: onServicesDiscovered ");
            bluetoothGatt = gatt;
            // When no discovery is pending the result is dropped, for example after
            // cancelDiscoverServices or after the stack discovers services on its own.
            if (discoverServicesObject != null && discoverServicesObject.isPending()) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Failure carries the status as arg1 and no object.
                    discoverServicesObject.rejectAction(new BleDeferredException("BluetoothConnection Unable to discover services", BleDeferredException.ExceptionReason.DiscoverServicesFailedWithReason,
                            new BleDeferredException.BleDeferredExceptionData() {
                                @Override
                                public int arg1() {
                                    return status;
                                }

                                @Override
                                public Object object() {
                                    return null;
                                }
                            }));
                } else {
                    // The service list comes from the client passed to this callback, and the
                    // client is included in the result so that callers can use it directly.
                    List<BluetoothGattService> list = gatt.getServices();
                    discoverServicesObject.resolveActionNoDelay(new GattServiceList(gatt, list));
                }
            }
        }
    }

    /**
     * Starts a connection and then leaves the promise pending; it never resolves here, and later
     * progress arrives only through onConnectionStateChange.
     */
    private class BleConnectPromiseObject extends BleClientSingleAction<DeviceGattStatus, DeviceGattStatus, BleClientOptions> {

        @Override
        protected void additionalPromise(final Deferred<DeviceGattStatus, BleDeferredException, DeviceGattStatus> deferredObject,
                                         Promise<DeviceGattStatus, BleDeferredException, DeviceGattStatus> promise,
                                         final BleClientOptions options) {
            BleClient.this.gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    // connectGatt runs on the handler thread. The returned client replaces any
                    // previous one in bluetoothGatt, and a new GattCallback is bound to it.
                    bluetoothGatt = options.device.connectGatt(BleClient.this.context, options.shouldConnect, new GattCallback(options.device));
                    // A null client means the stack did not start the connection at all, so the
                    // promise is rejected right away with CouldNotStartGatt.
                    if (bluetoothGatt == null) {
                        rejectAction(new BleDeferredException("BluetoothConnection bluetoothgatt is null", BleDeferredException.ExceptionReason.CouldNotStartGatt));
                    }
                }
            });

        }
    }

    public static class CharacteristicChange {
        public CharacteristicChange(UUID serviceUUID, UUID characteristicUUID, byte[] bytes) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
            this.bytes = bytes;
        }

        public UUID serviceUUID;
        public UUID characteristicUUID;
        public byte[] bytes;
    }

    private class BleClientCharacteristic {
        public UUID characteristicUUID;
        public UUID serviceUUID;

        public BleClientCharacteristic(UUID characteristicUUID, UUID serviceUUID) {
            this.characteristicUUID = characteristicUUID;
            this.serviceUUID = serviceUUID;
        }
    }

    /**
     * Nothing is needed when a listener registers; updates are pushed from onCharacteristicChanged
     * through update.
     */
    private class SingleCharacteristicChangeListener extends BleClientListenerObject<Void, CharacteristicChange> {
        @Override
        public void onRegisterListener(Deferred<Void, BleDeferredException, CharacteristicChange> deferredObject) {}

    }

    /**
     * The first type argument is not used by ListenerObject, which is parameterized only by the
     * error, progress and reference types; listeners receive DeviceGattStatus progress on a Void
     * promise.
     */
    private class BleMonitorConnectionsObject extends BleClientListenerObject<DeviceGattStatus, DeviceGattStatus> {
        @Override
        public void onRegisterListener(Deferred<Void, BleDeferredException, DeviceGattStatus> deferredObject) {}

    }

    public class GattServiceList {
        public GattServiceList(BluetoothGatt gatt, List<BluetoothGattService> services) {
            this.gatt = gatt;
            this.services = services;
        }
        public List<BluetoothGattService> services;
        public BluetoothGatt gatt;
    }

    /**
     * Only starts discovery; the result arrives through onServicesDiscovered.
     */
    private class DiscoverServicesObject extends BleClientSingleAction<GattServiceList, Void, Void> {
        @Override
        protected void additionalPromise(Deferred<GattServiceList, BleDeferredException, Void> deferredObject,
                                         Promise<GattServiceList, BleDeferredException, Void> promise, Void extras) {
            BleClient.this.gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing client or a false return from discoverServices means no callback
                    // will come, so the promise is rejected here instead of being left waiting.
                    if (bluetoothGatt == null || !bluetoothGatt.discoverServices()) {
                        rejectAction(new BleDeferredException("BluetoothConnection Failed to start discoverServices", BleDeferredException.ExceptionReason.CouldNotStartDiscoverServices));
                    }
                }
            });
        }
    }

    /**
     * Resolves or rejects later through onCharacteristicWrite; each check below rejects early when
     * the write cannot be issued.
     */
    private class WriteCharacteristicObject extends BleClientSingleAction<CharacteristicChange, Void, CharacteristicChange> {
        @Override
        protected void additionalPromise(final Deferred<CharacteristicChange, BleDeferredException, Void> deferredObject,
                                         Promise<CharacteristicChange, BleDeferredException, Void> promise,
                                         final CharacteristicChange characteristicChange) {
            ALog.d("BluetoothConnection WriteCharacteristic: additionalPromise called successfully");
            BleClient.this.gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Input and client are checked on the handler thread, since bluetoothGatt may
                    // change between the request and the moment the posted task runs.
                    if (characteristicChange.bytes == null ||
                            characteristicChange.characteristicUUID == null ||
                            characteristicChange.serviceUUID == null ||
                            bluetoothGatt == null) {
                        rejectAction(new BleDeferredException("BluetoothConnection Bytes for this characteristic are null. " +
                                "or The UUIDs are null or bluetoothgatt is null", BleDeferredException.ExceptionReason.WriteCharacteristicInvalidCharacteristicChange));
                    } else {
                        // getService and getCharacteristic return null until services have been
                        // discovered or when the device lacks them, so discoverServices must have
                        // succeeded first.
                        BluetoothGattService service = bluetoothGatt.getService(characteristicChange.serviceUUID);
                        if (service == null) {
                            rejectAction(new BleDeferredException("BluetoothConnection Unable to find service to write", BleDeferredException.ExceptionReason.WriteCharacteristicUnableToFindService));
                        } else {
                            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicChange.characteristicUUID);
                            if (characteristic == null) {
                                rejectAction(new BleDeferredException("BluetoothConnection Unable to get characteristic to write", BleDeferredException.ExceptionReason.WriteCharacteristicUnableToFindCharacteristic));
                            } else {
                                if (characteristic.setValue(characteristicChange.bytes)) {
                                    byte[] value = characteristic.getValue();
                                    if (value == null) {
                                        rejectAction(new BleDeferredException("BluetoothConnection trying to write null characteristic value", BleDeferredException.ExceptionReason.WriteCharacteristicInvalidCharacteristicChange));
                                    }

                                    // writeCharacteristic returns false when the stack does not
                                    // accept the write, for example while another GATT operation
                                    // is still outstanding.
                                    if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(characteristic)) {
                                        rejectAction(new BleDeferredException("BluetoothConnection Unable to write to the characteristic", BleDeferredException.ExceptionReason.WriteCharacteristicFailed));
                                    }
                                } else {
                                    rejectAction(new BleDeferredException("BluetoothConnection Unable to set value on the writeable characteristic.", BleDeferredException.ExceptionReason.WriteCharacteristicUnableToWriteCharacteristic));
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns on local delivery of changes for one characteristic and then writes its configuration
     * descriptor. The promise settles in onDescriptorWrite, or here when a step cannot start.
     */
    private class EnableCharacteristicNotificationObject extends BleClientSingleAction<BluetoothGattDescriptor, Void, EnableCharacteristicNotificationExtra> {
        @Override
        protected void additionalPromise(Deferred<BluetoothGattDescriptor, BleDeferredException, Void> deferredObject,
                                         Promise<BluetoothGattDescriptor, BleDeferredException, Void> promise,
                                         final EnableCharacteristicNotificationExtra extras) {
            BleClient.this.gattHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing client is treated the same as a missing service.
                    BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(extras.bleClientCharacteristic.serviceUUID);
                    if (service == null) {
                        rejectAction(new BleDeferredException("BluetoothConnection Unable to find service to write",
                                BleDeferredException.ExceptionReason.EnableNotificationUnableToFindService));
                        return;
                    }
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(extras.bleClientCharacteristic.characteristicUUID);
                    if (characteristic == null) {
                        rejectAction(new BleDeferredException("BluetoothConnection Unable to get characteristic to write",
                                BleDeferredException.ExceptionReason.EnableNotificationUnableToFindCharacteristic));
                        return;
                    }
                    // Local delivery is always requested with true; the flags only choose the
                    // value written to the descriptor.
                    if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor: descriptors) {
                            // Client Characteristic Configuration descriptor (0x2902)
                            if ((descriptor.getUuid().getMostSignificantBits() & 0x0000ffff00000000l) == 0x0000290200000000l) {
                                // Two zero bytes are written when neither flag is set, which turns
                                // off both notifications and indications on the device.
                                byte[] valueToWrite = new byte[]{0x00, 0x00};
                                if (extras.shouldNotify) {
                                    valueToWrite = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                } else if (extras.shouldIndicate){
                                    valueToWrite = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                }
                                descriptor.setValue(valueToWrite);
                                if (!bluetoothGatt.writeDescriptor(descriptor)) {
                                    rejectAction(new BleDeferredException("BluetoothConnection writeDescriptor(descriptor) returned false",
                                            BleDeferredException.ExceptionReason.EnableNotificationWriteDescriptorFailed));
                                }
                                // Only the first matching descriptor is written. Whether or not
                                // the write started, the loop ends here, so the not-found
                                // rejection below applies only when no descriptor matched.
                                return;
                            }
                        }
                        rejectAction(new BleDeferredException("BluetoothConnection Unable to find the appropriate service or characteristic on this device",
                                BleDeferredException.ExceptionReason.EnableNotificationUnableToFindDescriptor));
                    } else {
                        rejectAction(new BleDeferredException("BluetoothConnection setCharacteristicNotification(characteristic, true) returned false",
                                BleDeferredException.ExceptionReason.EnableNotificationFailed));
                    }
                }
            });
        }
    }

    /**
     * Fixes the error type to BleDeferredException and supplies the errors for cancellation and
     * repeated use. The pass-through overrides redeclare the settle methods inside this package,
     * which lets GattCallback call them on the action objects.
     */
    private abstract class BleClientSingleAction<D, P, E> extends SingleActionObject<D, BleDeferredException, P, E> {

        @Override
        protected BleDeferredException calledTwiceRejection() {
            // The CalledTwice error carries the concrete subclass name, for example
            // WriteCharacteristicObject, so the log shows which operation was repeated.
            return new BleDeferredException("BluetoothConnection Tried instantiating " + getClass().getSimpleName() + " twice", BleDeferredException.ExceptionReason.CalledTwice);
        }

        @Override
        protected void rejectAction(BleDeferredException fail) {
            super.rejectAction(fail);
        }

        @Override
        protected void resolveActionNoDelay(D done) {
            super.resolveActionNoDelay(done);
        }

        @Override
        protected void resolveActionDelayed(D done) {
            super.resolveActionDelayed(done);
        }

        @Override
        protected void notifyActionNoDelay(P progress) {
            super.notifyActionNoDelay(progress);
        }

        @Override
        protected void notifyActionDelayed(P progress) {
            super.notifyActionDelayed(progress);
        }

        /**
         * No extra work is done on settling; these hooks are left empty.
         */
        @Override
        protected void onReject() {}

        @Override
        protected void onResolve() {}

        @Override
        protected BleDeferredException cancelledError() {
            // Cancellation rejects with the Cancelled reason and the subclass name, which is what
            // destroy and the cancel methods produce for pending callers.
            return new BleDeferredException("BluetoothConnection Cancelled: " + getClass().getSimpleName(), BleDeferredException.ExceptionReason.Cancelled);
        }
    }

    /**
     * Shared error factory for the listener objects. Both errors use the Cancelled reason, so
     * callers cannot tell a duplicate registration from a cancellation by reason alone.
     */
    private abstract class BleClientListenerObject<D, P> extends ListenerObject<BleDeferredException, P, Object> {
        @Override
        protected BleDeferredException doubleListenError() {
            return new BleDeferredException("BluetoothConnection Tried instantiating " + getClass().getSimpleName() + "twice",
                    BleDeferredException.ExceptionReason.Cancelled);
        }

        @Override
        protected BleDeferredException cancelError() {
            return new BleDeferredException("BluetoothConnection Cancelled " + getClass().getSimpleName(), BleDeferredException.ExceptionReason.Cancelled);
        }
    }
}
