/*
 * Callback contract through which a decoded Message is handed to its receiver.
 */
package com.galteria.bluetooth.bluetooth3;

import com.galteria.communication.messages.Message;

public interface NotificationListener {
    public void messageReceived(Message message);
}
