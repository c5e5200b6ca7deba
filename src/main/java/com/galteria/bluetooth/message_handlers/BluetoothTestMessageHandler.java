package com.galteria.bluetooth.message_handlers;

import android.content.Context;
import android.content.Intent;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.data.object.test.PingPong;
import com.galteria.util.ALog;

import java.io.Serializable;

/**
 * Receive a Bluetooth test message.  Signal to any subscribers
 * (such as Activities for UI changes) that there is a message ready for them to look at.
 * Does not send a return message to the phone.
 *
 */
public class BluetoothTestMessageHandler implements MessageHandler {


    /**
     * Receivers must register for this exact action string. MESSAGE_EXTRA is the key of the extra
     * that holds the message.
     */
    public static final String PING_PONG_RECEIVED_ACTION = "com.galteria.bluetoothancs.BluetoothTestMessage";
    public static final String MESSAGE_EXTRA = "message_extra";

    @Override
    public boolean canHandle(Message message) {
        // Rejects null messages and null payloads. A null payload would already fail the
        // instanceof.
        return message != null && message.getPayload() != null && message.getPayload() instanceof PingPong;
    }

    @Override
    public void handle(Context context, Message message) {
        ALog.vTag("BluetoothTestVerbose", "Sending BluetoothTestMessageHandler intent");
        Intent intent = new Intent(BluetoothTestMessageHandler.PING_PONG_RECEIVED_ACTION);
        // The whole Message is sent, not just the payload, so the cast throws ClassCastException
        // unless Message is Serializable.
        intent.putExtra(BluetoothTestMessageHandler.MESSAGE_EXTRA, (Serializable) message);
        context.sendBroadcast(intent);
    }

    @Override
    public void register() {
        // No-op
    }

    @Override
    public void unregister() {
        // No-op
    }
}
