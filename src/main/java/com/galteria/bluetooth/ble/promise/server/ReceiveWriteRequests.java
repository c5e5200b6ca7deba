/*
 * Dispatches incoming GATT server characteristic write requests to registered handlers and answers
 * any request that none of them take. Handlers are WriteRequestCharacteristicDescription
 * subclasses kept in one shared set. Registration, removal and clearing are posted to a
 * caller-supplied Handler, so they take effect only when that handler runs them.
 * handleWriteRequest walks the set and stops at the first handler that reports the request
 * handled; if none does, a default success response is sent.
 */
package com.galteria.bluetooth.ble.promise.server;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.framework.CharacteristicDescription;
import com.galteria.util.ALog;

import java.util.HashSet;
import java.util.Objects;
import java.util.UUID;

public class ReceiveWriteRequests {
    /**
     * A HashSet keeps one entry per equal description and gives no defined iteration order, so
     * which of several matching handlers runs first is not fixed.
     */
    private HashSet<WriteRequestCharacteristicDescription> listenerCache;
    private static ReceiveWriteRequests ourInstance = new ReceiveWriteRequests();

    public static ReceiveWriteRequests getInstance() {
        return ourInstance;
    }

    private ReceiveWriteRequests() {
        listenerCache = new HashSet<>();
    }
    public static class WriteRequest {
        /**
         * Fields mirror the parameters of
         * BluetoothGattServerCallback.onCharacteristicWriteRequest, so a request can be passed to
         * handlers as one object.
         */
        public WriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            this.device = device;
            this.requestId = requestId;
            this.characteristic = characteristic;
            this.preparedWrite = preparedWrite;
            this.responseNeeded = responseNeeded;
            this.offset = offset;
            this.value = value;
        }

        public BluetoothDevice device;
        public int requestId;
        public BluetoothGattCharacteristic characteristic;
        public boolean preparedWrite;
        public boolean responseNeeded;
        public int offset;
        public byte[] value;
    }

    public static class WriteResponse {

        public WriteResponse(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            this.device = device;
            this.characteristic = characteristic;
            this.confirm = confirm;
        }

        BluetoothDevice device;
        BluetoothGattCharacteristic characteristic;
        boolean confirm;
    }

    public void registerListener (final WriteRequestCharacteristicDescription listener, Handler handler) {
        // The cache is modified on the handler's thread
        ALog.d("ReceiveWriteRequests: registerListener called");
        // Because the add is posted, a write request handled right after this call may still miss
        // the new listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerCache) {
                    listenerCache.add(listener);
                }
            }
        });

    }

    public void unregisterListener (final WriteRequestCharacteristicDescription listener, Handler handler) {
        // The cache is modified on the handler's thread
        ALog.d("ReceiveWriteRequests: unregisterListener called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerCache) {
                    listenerCache.remove(listener);
                }
            }
        });
    }

    public void resetCache(Handler handler) {
        // The cache is modified on the handler's thread
        ALog.d("ReceiveWriteRequests: resetCache called");
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerCache) {
                    listenerCache.clear();
                }
            }
        });

    }

    public void handleWriteRequest(BluetoothGattServer gattServer, WriteRequest request) {
        try {
            // Stays false unless some handler returns true; if it stays false, the fallback
            // response below is sent.
            boolean resolved = false;
            ALog.d("ReceiveWriteRequests: This many listeners: %d", listenerCache.size());
            for (WriteRequestCharacteristicDescription listener : listenerCache) {
                // The first handler that returns true ends the loop, so later handlers never see
                // the request.
                if(listener.passWriteRequestIfMatches(gattServer, request)) {
                    resolved = true;
                    break;
                }
            }
            if(!resolved) {
                // Fallback reply: GATT_SUCCESS at offset 0, echoing the written bytes back, so an
                // unclaimed write still gets a success response.
                gattServer.sendResponse(request.device, request.requestId, BluetoothGatt.GATT_SUCCESS, 0, request.value);
            }
        } catch (Exception e) {
            ALog.e("ReceiveWriteRequests: HandleWriteRequest threw an exception when responding. Most likely due to bluetooth turning off ", e);
        }
    }

    public static abstract class WriteRequestCharacteristicDescription extends CharacteristicDescription {

        public WriteRequestCharacteristicDescription(UUID serviceUUID, UUID characteristicUUID) {
            super(serviceUUID, characteristicUUID);
        }

        /**
         * Override this function to handle a write request that matched this description.
         * @param gattServer
         * @param request
         * @return true if the request was handled
         */
        public abstract boolean handleWriteRequest(BluetoothGattServer gattServer, WriteRequest request);

        /**
         * Returns the handler's own result when the handler is called, and false when the
         * description does not apply to the request.
         */
        private boolean passWriteRequestIfMatches(BluetoothGattServer gattServer, WriteRequest request) {
            boolean handled = false;
            // The log line dereferences the request characteristic's service, so the
            // characteristic must belong to a service; otherwise the exception leaves this method
            // and is caught in handleWriteRequest, and no response is sent.
            ALog.d("ReceiveWriteRequests: testing if matched: registered char: %s : %s, incoming char: %s : %s", String.valueOf(serviceUUID), String.valueOf(characteristicUUID), request.characteristic.getService().getUuid().toString(), request.characteristic.getUuid().toString());
            if(Objects.equals(serviceUUID, request.characteristic.getService().getUuid()) &&
               Objects.equals(characteristicUUID, request.characteristic.getUuid())) {
                ALog.d("ReceiveWriteRequests: matched, calling handle");
                handled = handleWriteRequest(gattServer, request);
            } else if(serviceUUID == null || characteristicUUID == null) {
                ALog.d("ReceiveWriteRequests: somethings null so calling handle");
                handled = handleWriteRequest(gattServer, request);
            }

            return handled;
        }
    }
}
