package com.galteria.bluetooth.ble.promise.communication;

import com.galteria.communication.messages.Message;

import org.jdeferred.Promise;

/**
 * An interface for BLE requests
 */
public interface BleRequest {

    /**
     * Cancels the Ble request
     */
    void cancel();

    /**
     * Makes the request
     *
     * @return a promise for the result of the request
     */
    Promise<Message, BleRequestException, Void> makeRequest();
}
