/*
 * Asks the paired phone to send a message and reassembles it from the writes the phone then makes
 * to the data characteristic. makeRequest registers a write listener on OLIO_DATA_SOURCE and then
 * notifies the control bytes on OLIO_CONTROL_POINT. The listener reads a one-byte type and a
 * four-byte little-endian length from the first write, appends later writes into a buffer of that
 * length, and decodes the message once the buffer is full. postMessage resolves the deferred on
 * the main handler. notificationBytes and mMessageType carry reassembly state between writes and
 * are reset on completion, on error and on cancel. Only one request may be pending per instance.
 */
package com.galteria.bluetooth.ble.promise.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.os.Handler;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.ble.promise.BleClient;
import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.BleDeferredServer;
import com.galteria.bluetooth.ble.promise.server.ReceiveWriteRequests;
import com.galteria.communication.bluetooth.channel_messages.OlioNotification;
import com.galteria.communication.messages.Message;
import com.galteria.util.ALog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Used for notifying the watch of incoming data
 */
public class BleInboundMessageRequest implements BleRequest {

    /**
     * Upper bound on the length announced in the first packet; a larger value rejects the request
     * with BadData before any buffer is allocated.
     */
    private static final int MAX_DATA_LENGTH = 10000;
    private BleClient client;
    private Handler mainHandler;
    /**
     * Decoded result, set by the write listener just before postMessage, whose posted runnable
     * reads it later on the main handler.
     */
    Message message = null;
    /**
     * Payload notified on the control point to start the transfer; null makes makeRequest resolve
     * with null without sending anything.
     */
    private byte[] controlBytes;
    private Deferred<Message, BleRequestException, Void> deferred;
    /**
     * Created in makeRequest and kept so cancel and the error paths can unregister it.
     */
    ReceiveWriteRequests.WriteRequestCharacteristicDescription writeListener;

    public BleInboundMessageRequest(BleClient bleClient, Handler mainHandler, byte[] controlBytes) {
        this.client = bleClient;
        this.mainHandler = mainHandler;
        this.controlBytes = controlBytes;
    }

    /**
     * Reassembly buffer; null means the next write is taken as the header packet, otherwise each
     * write is appended to it.
     */
    private ByteBuffer notificationBytes;
    private OlioNotification notification;
    /**
     * Type byte from the header packet, passed to Message.decodeFromBle; reset to 0x0f whenever
     * reassembly ends.
     */
    private byte mMessageType = (byte) 0x0f;

    /**
     * Cancels any client characteristic write, unregisters the data listener, drops partial
     * reassembly state and rejects a pending deferred with Cancelled.
     */
    @Override
    public void cancel() {

        ALog.d("InboundRequest: Cancelling OlioRequest");

        client.cancelWriteCharacteristic();

        if (writeListener != null) {
            ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);
        }

        notificationBytes = null;
        mMessageType = (byte) 0x0f;

        if (deferred != null && deferred.isPending()) {
            ALog.d("InboundRequest: Rejecting the OlioRequest");
            if (deferred != null && deferred.isPending()) {
                deferred.reject(new BleRequestException("InboundRequest: OlioRequest cancelled", BleRequestException.ExceptionReason.Cancelled));
            }
        }
    }

    /**
     * Resolves with the decoded message on the main handler thread; if the deferred was settled in
     * between, the posted runnable only logs.
     */
    private void postMessage() {
        ALog.v("InboundRequest: Resolved the data characteristic for this notification");
        boolean successfullyPosted = mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (deferred != null && deferred.isPending()) {
                    ALog.d("InboundRequest: Resolving the deferred request");
                    deferred.resolve(message);
                } else {
                    ALog.d("InboundRequest: Deferred null or already resolved");
                }
            }
        });
        ALog.v("InboundRequest: Successfully posted: %b", successfullyPosted);
    }

    /**
     * Returns a new promise per call. While an earlier call is still pending, only the new promise
     * is rejected with CalledTwice on the main handler and the running transfer is untouched;
     * otherwise this call's deferred becomes the current one.
     */
    @Override
    public Promise<Message, BleRequestException, Void> makeRequest() {

        final Deferred<Message, BleRequestException, Void> deferredNew = new DeferredObject<>();
        Promise<Message, BleRequestException, Void> promise = deferredNew.promise();

        if (deferred != null && deferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if ((deferredNew != null && deferredNew.isPending())) {
                        deferredNew.reject(new BleRequestException("InboundRequest: An OlioRequest is already running", BleRequestException.ExceptionReason.CalledTwice));
                    }
                }
            });
        } else {
            deferred = deferredNew;

            final byte[] attributesToWrite = controlBytes;

            // With no control bytes there is nothing to ask for, so the promise resolves with null
            // and no listener is registered.
            if (attributesToWrite == null) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferredNew.isPending()) {
                            deferredNew.resolve(null);
                        }
                    }
                });

                return promise;
            }

            // Handles writes to OLIO_DATA_SOURCE of WATCH_SERVICE. Example: a 20-byte first write
            // announcing length 40 allocates 40 bytes and copies its 15 data bytes; a second
            // 20-byte write brings the position to 35, and a final 5-byte write brings it to 40,
            // which triggers decoding.
            writeListener = new ReceiveWriteRequests.WriteRequestCharacteristicDescription(BleDefinedUUIDs.Service.WATCH_SERVICE, BleDefinedUUIDs.Characteristic.OLIO_DATA_SOURCE) {
                @Override
                public boolean handleWriteRequest(BluetoothGattServer server, ReceiveWriteRequests.WriteRequest request) {
                    //We need to check for the first packet which contains the message, then we need to check the next packet and buffer all
                    //th bytes...
                    try {

                        if (notificationBytes == null) {
                            //This is the part that contains the message type and the size of all notification bytes
                            ByteBuffer tempBuffer = ByteBuffer.wrap(request.value).order(ByteOrder.LITTLE_ENDIAN);
                            // The header is one type byte followed by a little-endian int length;
                            // a write shorter than five bytes throws here and lands in the catch,
                            // which rejects with BadData.
                            mMessageType = tempBuffer.get();

                            int dataLength = tempBuffer.getInt();

                            ALog.d("InboundRequest: Trying to allocate buffer of size %d for the OlioRequest", dataLength);

                            if (dataLength > MAX_DATA_LENGTH) {

                                if (deferred != null && deferred.isPending()) {
                                    deferred.reject(new BleRequestException("Tried allocating a buffer thats too large", BleRequestException.ExceptionReason.BadData));
                                }
                                ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);
                                return false;
                            }

                            // Whatever follows the five header bytes is the first chunk of data. A
                            // negative length makes allocate throw, and a header write carrying
                            // more data than the length makes put overflow; both go to the catch.
                            notificationBytes = ByteBuffer.allocate(dataLength).order(ByteOrder.LITTLE_ENDIAN);
                            notificationBytes.put(tempBuffer);
                        } else {
                            // Writes whose total exceeds the announced length overflow the buffer
                            // and are rejected through the catch.
                            notificationBytes.put(request.value);
                            ALog.d("InboundRequest: Received %d bytes", notificationBytes.position());
                        }

                        // A zero length is complete as soon as the header arrives.
                        if (notificationBytes.position() >= notificationBytes.capacity()) { //The object is complete!

                            // array() returns the whole backing array, which is exactly the
                            // announced length because the buffer was allocated at that size.
                            message = Message.decodeFromBle("ios", mMessageType, notificationBytes.array());
                            notificationBytes = null;
                            mMessageType = (byte) 0x0f;

                            //Remove the write request listener
                            ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);

                            //Here we will notify the data arrived and send the arrived notification
                            // and post the data to any listeners that are listening for such a thing
                            postMessage();

                        } else {
                            // A partial transfer only sends an empty progress notification on the
                            // main handler; no byte count is reported.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (deferred.isPending()) {
                                        deferred.notify(null);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        ALog.e("InboundRequest: Something went wrong with this request. Chances are the iPhone and Watch are out of sync.", e);
                        // Any failure while parsing or decoding discards the partial buffer and
                        // the listener, so a later write is not appended to stale data, and then
                        // rejects with BadData.
                        notificationBytes = null;
                        mMessageType = (byte) 0x0f;
                        ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);

                        if (deferred != null && deferred.isPending()) {
                            deferred.reject(new BleRequestException("InboundRequest: OlioRequest cancelled", BleRequestException.ExceptionReason.BadData));
                        }
                    }
                    return false;
                }
            };

            // Registered before the control point is notified, so a data write arriving right
            // after the notification already has a handler.
            ReceiveWriteRequests.getInstance().registerListener(writeListener, mainHandler);

            BluetoothDevice device = client.getPairedBleDevice();

            // A missing paired device or a failed notify rejects with WriteCharacteristicFailed on
            // the main handler, attaching a BleDeferredException with NotifyFailed as data, and
            // then unregisters the listener.
            if (client.getPairedBleDevice() == null || ! BleDeferredServer.getInstance().notify(device, BleDefinedUUIDs.Service.WATCH_SERVICE, BleDefinedUUIDs.Characteristic.OLIO_CONTROL_POINT, attributesToWrite)) {
                ALog.e("InboundRequest: Error notifying the phone");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferred != null && deferred.isPending()) {
                            deferred.reject(new BleRequestException("InboundRequest: Unable to write the control characteristic", BleRequestException.ExceptionReason.WriteCharacteristicFailed, new BleRequestException.BleRequestExceptionData() {
                                @Override
                                public int status() {
                                    return 0;
                                }

                                @Override
                                public Object object() {
                                    return new BleDeferredException("Unable to notify", BleDeferredException.ExceptionReason.NotifyFailed, null);
                                }
                            }));
                            ReceiveWriteRequests.getInstance().unregisterListener(writeListener, mainHandler);
                        }
                    }
                });
            } else {
                //The notification successfully sent
                ALog.d("INBOUND Successfully notified control characteristic %s %s",  BleDefinedUUIDs.Service.WATCH_SERVICE, BleDefinedUUIDs.Characteristic.OLIO_OUTBOUND_DATA_NOTIFY);
            }
        }

        return promise;
    }
}
