package com.galteria.communication.bluetooth.channel_messages;

/**
 * Implemented by messages that are answered by writing bytes to the control channel.
 */
public interface ControlWriteable {

    /**
     * @return The byte array to send to the control channel to "handle" or "consume" this object
     */
    byte[] controlBytes();
}
