package com.galteria.bluetooth;

/**
 * Holds shared constants. MESSAGE_VERSION marks the message wire format revision.
 */
public class BluetoothConstants {
    /* Increment this number if we require a wire format change. */
    public static final int MESSAGE_VERSION = 2;
}
