/*
 * Sends an encoded message to the phone as a series of notifications on OLIO_OUTBOUND_DATA_NOTIFY
 * and completes when the phone writes an ack to OLIO_NOTIFICATION_SOURCE. makeRequest encodes the
 * message, registers the ack listener, splits the bytes into PACKET_SIZE chunks held in packets,
 * and starts writeBytes. writeBytes sends one chunk and reposts itself on the main handler until
 * the queue is empty. The ack listener then resolves or rejects the shared deferred depending on
 * the ack's response code. A notify failure clears packets, which stops the chain, and cancel
 * tears down the deferred and the listener.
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
import com.galteria.communication.messages.Message;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.util.ALog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Sends an encoded message to the phone in packets and waits for its ack.
 */
public class BleOutboundMessageRequest implements BleRequest, BleRequestManager.RequestManagerNotifiable {

    //****PUBLIC CONSTANTS****
    public static final int PACKET_SIZE = 20;

    //****FIELDS****
    private Message action;
    private Handler mainHandler;
    private BleClient client;
    /**
     * Chunks still to send, in order; set to null once a notify fails, which makes any later
     * writeBytes call return immediately.
     */
    private LinkedList<byte[]> packets;
    private Deferred<Message, BleRequestException, Void> deferred;
    /**
     * Chunk count at split time, used as the denominator of the progress log.
     */
    private int originalNumPackets;
    private ReceiveWriteRequests.WriteRequestCharacteristicDescription listener;
    /**
     * Identifier supplied by the request manager and returned unchanged by requestManagerId.
     */
    private long requestManagerId;

    public BleOutboundMessageRequest(Handler mainHandler, BleClient client, Message action, long requestManagerId) {
        this.mainHandler = mainHandler;
        this.client = client;
        this.action = action;
        this.requestManagerId = requestManagerId;
    }

    @Override
    public long requestManagerId() {
        return this.requestManagerId;
    }

    /**
     * Rejects a pending deferred with Cancelled, cancels a pending single read on the server,
     * stops characteristic-change updates for this request and unregisters the ack listener.
     * packets is left in place, but writeBytes stops once it sees the deferred is no longer
     * pending.
     */
    @Override
    public void cancel() {
        //Cancel a write request
        if (deferred != null && deferred.isPending()) {
            deferred.reject(new BleRequestException("Cancel Called", BleRequestException.ExceptionReason.Cancelled));
        }
        BleDeferredServer.getInstance().cancelAcceptSingleReadRequest();

        if (client != null) {
            client.unregisterUpdateForCharacteristicChanges(this);
        }

        if (listener != null) {
            ReceiveWriteRequests.getInstance().unregisterListener(listener, mainHandler);
        }
    }

    /**
     * A second call while the first is pending gets its own promise rejected with CalledTwice on
     * the main handler. The payload class name is logged for every call, including rejected ones,
     * so action must not be null.
     */
    @Override
    public Promise<Message, BleRequestException, Void> makeRequest() {

        ALog.d("DataActionRequest: MakeRequest called");
        final Deferred<Message, BleRequestException, Void> deferredNew = new DeferredObject<>();
        Promise<Message, BleRequestException, Void> promise = deferredNew.promise();

        DumpsysBatteryStatsHelper.getInstance().log("bt_update=msg_send bt_msg=%s",
                action.getPayload() != null ? action.getPayload().getClass().getSimpleName() : "null");

        if (deferred != null && deferred.isPending()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deferredNew.isPending()) {
                        deferredNew.reject(new BleRequestException("A DataActionRequest is already running", BleRequestException.ExceptionReason.CalledTwice));
                    }
                }
            });
        } else {
            deferred = deferredNew;

            //Divide up this notification into n packts of data to write and queue them up.
            packets = new LinkedList<byte[]>();

            //Encode the action for BLE
            final byte[] actionBytes = action.encodeForBle();

            //Make the write listener for the final characteristic ACK
            listener = new ReceiveWriteRequests.WriteRequestCharacteristicDescription(
                    BleDefinedUUIDs.Service.WATCH_SERVICE,
                    BleDefinedUUIDs.Characteristic.OLIO_NOTIFICATION_SOURCE) {

                // Only values that BleAck recognizes as an ack are handled; other writes are
                // ignored and the listener stays registered. On an ack the listener is removed at
                // once. Response code 0 resolves the deferred with null, and any other code
                // rejects it with AckResponseFailure, both on the main handler.
                @Override
                public boolean handleWriteRequest(BluetoothGattServer server, ReceiveWriteRequests.WriteRequest request) {
                    if (BleAck.isOlioAck(request.value)) {
                        ALog.d("OUTBOUND: We think this is an ack!");
                        //Remove the listener
                        ReceiveWriteRequests.getInstance().unregisterListener(listener, mainHandler);
                        if (request.value != null) {
                            BleAck ack = new BleAck(request.value);
                            ALog.d("OUTBOUND: Characteristic change bytes %s", Arrays.toString(request.value));
                            //Handle the resposne code here
                            if (ack.getResponseCode() == 0) {
                                ALog.d("OUTBOUND: Ack write success.");

                                //Resolve me
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (deferred.isPending()) {
                                            ALog.d("OUTBOUND: Resolving Acknowledgement with RequestId: %d", requestManagerId);
                                            deferred.resolve(null);
                                        }
                                    }
                                });
                            } else {
                                //REJECT ME
                                ALog.d("OUTBOUND: Ack write failed");
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (deferred.isPending()) {
                                            ALog.d("OUTBOUND: Ack respoding with Failure");
                                            deferred.reject(new BleRequestException("Ack responded with failure", BleRequestException.ExceptionReason.AckResponseFailure));
                                        }
                                    }
                                });
                            }
                        }


                    }
                    return false;
                }
            };

            // Registered before any chunk is sent, so an ack written right after the last chunk is
            // not missed.
            ReceiveWriteRequests.getInstance().registerListener(listener, mainHandler);

            try {
                // Messages under 30 encoded bytes are rejected with MalformedRequest before
                // anything is sent.
                if (actionBytes.length < 30) {
                    //It's too small a message and iOS will not know what to do with it
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferred != null && deferred.isPending()) {
                                deferred.reject(new BleRequestException("This request is too small to send to iOS", BleRequestException.ExceptionReason.MalformedRequest));
                            }
                        }
                    });

                    return promise;
                }

                ByteBuffer buffer = ByteBuffer.wrap(actionBytes);

                //Split the bytes into packets, the last one may be shorter
                while (buffer.hasRemaining()) {
                    // Example: 45 encoded bytes give chunks of 20, 20 and 5; the last chunk is
                    // sized to whatever remains.
                    byte[] toLink = new byte[buffer.remaining() < PACKET_SIZE ? buffer.remaining() : PACKET_SIZE];
                    buffer.get(toLink);
                    packets.addLast(toLink);
                }

                //Remember the packet count for the progress
                this.originalNumPackets = packets.size();

                // Starts the send chain; exceptions thrown synchronously here or while splitting
                // are caught below and reject with MalformedRequest.
                writeBytes();

            } catch (Exception e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferred != null && deferred.isPending()) {
                            deferred.reject(new BleRequestException("There's been an exception. probably a threading issue.", BleRequestException.ExceptionReason.MalformedRequest));
                        }
                    }
                });
            }
        }
        return promise;
    }

    /**
     * Sends the head of packets and, once notify reports success, posts itself on the main handler
     * to send the next one, so chunks go out in order, one per handler turn. An empty queue ends
     * the chain and leaves completion to the ack listener.
     */
    private void writeBytes() {
        if (packets == null) {
            ALog.e("DataActionRequest: Packets is null");
            return;
        }

        ALog.d("DataActionRequest: writeBytes called");

        if (packets.isEmpty()) {
            //We're done.. wait for feedback data from the notification reader
            ALog.d("DataActionRequest: packets.isEmpty() is true");
        } else {
            //Write the first packet
            if (deferred.isPending()) {

                // Progress is the share still to send, taken before the head is removed: with 3
                // chunks it logs 100, then 66, then 33. The value is only logged; the deferred
                // gets an empty notification.
                int progress = packets.size() * 100 / originalNumPackets;
                ALog.d("DataActionRequest:  Progress writing DataActionRequest: %d", progress);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deferred.isPending()) {
                            deferred.notify(null);
                        }
                    }
                });

                BluetoothDevice device = client.getPairedBleDevice();

                // The head is removed only when a paired device exists, because the short-circuit
                // skips evaluating the notify call otherwise.
                if (client.getPairedBleDevice() != null && BleDeferredServer.getInstance().notify(device, BleDefinedUUIDs.Service.WATCH_SERVICE, BleDefinedUUIDs.Characteristic.OLIO_OUTBOUND_DATA_NOTIFY, packets.removeFirst())) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ALog.d("DataActionRequest: Successfully notified a characteristic");
                            writeBytes();
                        }
                    });
                } else {
                    //The notification failed
                    ALog.e("InboundRequest: Error notifying the phone");
                    // Clearing packets stops any further writeBytes call; the rejection uses
                    // NotifyFailed and attaches a BleDeferredException with NotifyFailed as data.
                    packets = null;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deferred != null && deferred.isPending()) {
                                ALog.d("DataActionRequest: Failed writing a characteristic");
                                deferred.reject(new BleRequestException("InboundRequest: Unable to write the control characteristic", BleRequestException.ExceptionReason.NotifyFailed, new BleRequestException.BleRequestExceptionData() {
                                    @Override
                                    public int status() {
                                        return 0;
                                    }

                                    @Override
                                    public Object object() {
                                        return new BleDeferredException("Unable to notify", BleDeferredException.ExceptionReason.NotifyFailed, null);
                                    }
                                }));
                            }
                        }
                    });
                }
            } else {
                // Reached once the deferred was settled elsewhere, for example by cancel; the
                // remaining chunks are not sent.
                ALog.e("DataActionRequest: Something's gone wrong. We're writing bytes while the deferred is not pending. stopping the writes");
            }
        }
    }

}
