/*
 * Decodes a raw notification record into event type, flag text, category, category count and a
 * four-byte ID. The constructor reads byte 0 through the static eventType map and byte 1 through
 * parseEventFlags with the masks in eventFlags. Byte 2 goes through NotificationFilters, byte 3 is
 * an unsigned count and bytes 4 to 7 are the ID. The instance fields are final and set once, so
 * the getters and toString only read them.
 */
package com.galteria.communication.bluetooth.channel_messages;

import com.galteria.communication.notifications.NotificationFilters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class ANCSNotificationUpdate {

    public enum EventType {
        added, removed, modified
    }

    public enum EventFlags {
        silent,
        important
    }

    /**
     * Byte codes map as 0 to added, 1 to modified and 2 to removed, which differs from the enum's
     * declaration order; any other code leaves the event type null.
     */
    private static HashMap<Byte, EventType> eventType = new HashMap<>();
    /**
     * Bit masks tested against the flags byte: 1 for silent, 2 for important.
     */
    private static HashMap<EventFlags, Byte> eventFlags = new HashMap<>();
    static {
        // Initialization type flags
        eventType.put(Byte.decode("0"), EventType.added);
        eventType.put(Byte.decode("1"), EventType.modified);
        eventType.put(Byte.decode("2"), EventType.removed);

        // Initialization Event flags
        eventFlags.put(EventFlags.silent, (byte)1);
        eventFlags.put(EventFlags.important, (byte)2);
    }

    private final byte[] mId;
    private final String mIdString;
    private final int mIdInteger;
    /**
     * The same four ID bytes read little-endian beside the big-endian mIdInteger; bytes 01 00 00
     * 00 give 16777216 big-endian and 1 little-endian.
     */
    private final Integer mLittleEndianIDInteger;
    private final String mEventFlags;
    private final NotificationFilters.Category mCategory;
    private final String mCategoryCount;
    private final EventType mEventType;

    @Override
    public String toString() {
        return String.format("ANCSNotificationUpdate %s: %s, %s, Category %s, Category Count %s", getIDString(), getEventType(), getEventFlags(), getCategory(), getCategoryCount());
    }

    public ANCSNotificationUpdate(byte[] rawNotification) {
        // An array of 4 to 7 bytes gets zero-filled ID bytes from copyOfRange, while fewer than 4
        // bytes throws.
        mId = Arrays.copyOfRange(rawNotification, 4, 8);
        mIdString = createIdString(mId);
        mIdInteger = ByteBuffer.wrap(mId).getInt();
        mLittleEndianIDInteger = ByteBuffer.wrap(mId).order(ByteOrder.LITTLE_ENDIAN).getInt();
        mEventType = eventType.get(rawNotification[0]);
        mEventFlags = parseEventFlags(rawNotification[1]);
        mCategory = NotificationFilters.fromANCSValue(rawNotification[2]);
        // The count byte is read as unsigned. For example, 0xC8 becomes
        // "200".
        Integer categoryCount = Integer.valueOf(rawNotification[3] & 0xFF); // Unsigned value of the count byte
        mCategoryCount = categoryCount.toString();
    }

    private String parseEventFlags(byte flags) {
        String parsedFlags;
        // Only the two mask bits are tested, so other bits are ignored: 0x03 gives "Silent and
        // Important" and 0x04 gives "No Flags".
        boolean silentFlag = (eventFlags.get(EventFlags.silent) & flags) != 0;
        boolean importantFlag = (eventFlags.get(EventFlags.important) & flags) != 0;

        if (silentFlag && !importantFlag) {
            parsedFlags = "Silent";
        } else if (silentFlag && importantFlag) {
            parsedFlags = "Silent and Important";
        } else if (!silentFlag && importantFlag) {
            parsedFlags = "Important";
        } else { // Neither flags set
            parsedFlags = "No Flags";
        }

        return parsedFlags;
    }

    private String createIdString(byte[] idArray) {
        StringBuilder sb = new StringBuilder(10);
        sb.append("x");
        // Each byte becomes two uppercase hex digits and a space after the "x" prefix, so 01 0A FF
        // 00 gives "x01 0A FF 00 " with a trailing space.
        for (byte b : idArray) sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    public EventType getEventType() {
        return mEventType;
    }

    public String getEventFlags() {
        return mEventFlags;
    }

    public NotificationFilters.Category getCategory() {
        return mCategory;
    }

    public String getCategoryCount() {
        return mCategoryCount;
    }

    public String getIDString() {
        return mIdString;
    }

    public Integer getIDInteger() {
        return mIdInteger;
    }

    public Integer getLittleEndianIDInteger() {
        return mLittleEndianIDInteger;
    }


    public byte[] getID() {
        return mId;
    }
}
