package com.galteria.communication.bluetooth.channel_messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OlioNotification implements ControlWriteable{

    public static final byte OLIO_NOTIFICATION_INDICATOR_BYTE = 0x00;

    /**
     * Determines whether a byte array represents an Olio Notification
     * @return true if these bytes could be an OlioNotification, false otherwise.
     */
    public static boolean isOlioNotification(byte[] answerBytes) {
        // The 8-byte minimum matches the constructor, which reads the ID from bytes 4 to 7.
        if (answerBytes.length >= 8) {
            ByteBuffer answerBuffer = ByteBuffer.wrap(answerBytes).order(ByteOrder.LITTLE_ENDIAN);
            byte rootByte = answerBuffer.get();
            return (rootByte == OLIO_NOTIFICATION_INDICATOR_BYTE);
        } else {
            return false;
        }
    }

    private int mNotificationId;

    public OlioNotification(byte[] answerBytes) {
        // Absolute read of the little-endian int at offset 4. An array shorter than 8 bytes throws
        // IndexOutOfBoundsException.
        mNotificationId = ByteBuffer.wrap(answerBytes).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    public byte[] controlBytes() {
        // Six bytes: indicator, ID in little-endian, then a zero byte. For example, ID 258 gives
        // 00 02 01 00 00 00.
        ByteBuffer ancsNotification = ByteBuffer.allocate(1 + 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
        ancsNotification.put(OLIO_NOTIFICATION_INDICATOR_BYTE); // Olio Notification flag byte
        ancsNotification.putInt(mNotificationId); // Notification ID
        ancsNotification.put((byte) 0);
        return ancsNotification.array();
    }

}
