package com.galteria.communication.bluetooth;

import com.galteria.communication.messages.Message;

/**
 * Receives what the Bluetooth links report: link state changes, bytes written to and read from
 * the RFCOMM link, and whole messages received over GATT.
 */
public interface BluetoothMessageListener {

    void connectionChanged(int connectionState);

    void wroteBytes(byte[] bytes);

    void readBytes(byte[] bytes);

    void messageReceived(Message message);
}
