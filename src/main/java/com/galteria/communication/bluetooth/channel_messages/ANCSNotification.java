/*
 * Models one notification that arrives as a byte reply and is stored in the ancs_notifications
 * table through a ContentResolver. getNotificationAttributes and
 * getPartialRequestNotificationAttributes build the request for a notification UID. receivedData
 * buffers the reply bytes, uses hasCompleteAttributeSet to check whether the expected number of
 * attributes has arrived, and then has parseStoredMessage fill the fields. encode writes the
 * fields back in the same layout. A static list of record fields maps each property to a column,
 * and the static query, upsert and delete helpers rely on the projection and conversions it
 * provides. The setters keep the 4-byte id and its integer form in step.
 */
package com.galteria.communication.bluetooth.channel_messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.Utilities;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ANCSNotification implements DatabaseRecord, Serializable {

    /**
     * Number of attribute specifiers that getNotificationAttributes appends after the UID. It is
     * the expected attribute count when a full reply is checked and parsed.
     */
    private static final int COMMAND_COUNT = 8;
    /**
     * Number of attribute specifiers that getPartialRequestNotificationAttributes appends (message
     * size and date). It is the expected count for replies that are not full.
     */
    private static final int PARTIAL_REQUEST_COMMAND_COUNT = 2;

    private static final long serialVersionUID = 289456093L;

    /**
     * Request fragments that the two request builders concatenate in a fixed order. The first is
     * the command prefix and the rest are per-attribute specifiers.
     */
    private static final byte[] COMMAND_ID_ARRAY = Utilities.hexStringToByteArray("00");
    private static final byte[] APP_IDENTIFIER_ARRAY = Utilities.hexStringToByteArray("00");
    private static final byte[] TITLE_ARRAY = Utilities.hexStringToByteArray("01ffff");
    private static final byte[] SUBTITLE_ARRAY = Utilities.hexStringToByteArray("02ffff");
    private static final byte[] MESSAGE_ARRAY = Utilities.hexStringToByteArray("03ffff");
    private static final byte[] MESSAGE_SIZE_ARRAY = Utilities.hexStringToByteArray("04");
    private static final byte[] DATE_ARRAY = Utilities.hexStringToByteArray("05");
    private static final byte[] POSITIVE_ACTION_LABEL_ARRAY = Utilities.hexStringToByteArray("06");
    private static final byte[] NEGATIVE_ACTION_LABEL_ARRAY = Utilities.hexStringToByteArray("07");

    /**
     * encode writes this as byte 0. parseStoredMessage never reads byte 0 and takes the id from
     * bytes 1 to 4.
     */
    static final byte COMMAND_NOTIFICATION_ATTRIBUTES_ID = 0;
    static final byte COMMAND_APP_ATTRIBUTES_ID = 1;

    /**
     * Wire ids of the attributes, boxed as Byte so they can key notificationAttributesMap. They
     * are unboxed when passed to encodedANCSArrayForAttributeAndValue.
     */
    final static Byte APP_IDENTIFIER_ID = 0;
    final static Byte TITLE_ID = 1;
    final static Byte SUBTITLE_ID = 2;
    final static Byte MESSAGE_ID = 3;
    final static Byte MESSAGE_SIZE_ID = 4;
    final static Byte DATE_ID = 5;
    final static Byte POSITIVE_ACTION_LABEL_ID = 6;
    final static Byte NEGATIVE_ACTION_LABEL_ID = 7;

    /**
     * Maps a wire attribute id to its enum. parseField gets null for any byte not put here, and
     * parseStoredMessage then counts that attribute but does not apply it.
     */
    final static Map<Byte,NotificationAttributeId> notificationAttributesMap = new HashMap<>();

    static {
        notificationAttributesMap.put(APP_IDENTIFIER_ID, NotificationAttributeId.AppIdentifier);
        notificationAttributesMap.put(TITLE_ID, NotificationAttributeId.Title);
        notificationAttributesMap.put(SUBTITLE_ID, NotificationAttributeId.Subtitle);
        notificationAttributesMap.put(MESSAGE_ID, NotificationAttributeId.Message);
        notificationAttributesMap.put(MESSAGE_SIZE_ID, NotificationAttributeId.MessageSize);
        notificationAttributesMap.put(DATE_ID, NotificationAttributeId.Date);
        notificationAttributesMap.put(POSITIVE_ACTION_LABEL_ID, NotificationAttributeId.PositiveActionLabel);
        notificationAttributesMap.put(NEGATIVE_ACTION_LABEL_ID, NotificationAttributeId.NegativeActionLabel);
    }

    /**
     * Produces blank instances for the DatabaseRecordMixins helpers in this class, which fill them
     * from cursor rows. staticFactory and factory both return this single instance.
     */
    private static DatabaseRecordFactory databaseRecordFactory = new DatabaseRecordFactory() {
        @Override
        public DatabaseRecord getRecordInstance() {
            return new ANCSNotification();
        }
    };

    enum CommandId {
        Notification,
        App
    }

    enum NotificationAttributeId {
        AppIdentifier,
        Title,
        Subtitle,
        Message,
        MessageSize,
        Date,
        PositiveActionLabel,
        NegativeActionLabel
    }
    enum AppCategory {
        UNKNOWN
    }

    /**
     * Visibility state that setNotificationCenterStatus sets from update events. It stays null
     * until then, it is not a column, and it takes part in equals and hashCode.
     */
    public static enum AppleNotificationCenterStatus{
        visible,
        removed
    }

    public ANCSNotification() {

    }

    /**
     * The id bytes are read as a little-endian int. Calling setIdInteger after setANCSId rewrites
     * ancsId as exactly four bytes, so a longer input keeps only its first four. Example:
     * {0x01,0,0,0} gives idInteger 1. A null id leaves ancsId unset, getANCSId then yields four
     * zero bytes, and idInteger becomes 0.
     */
    public ANCSNotification(byte[] id){
        setANCSId(id);
        setIdInteger(ByteBuffer.wrap(getANCSId()).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /**
     * added and modified both mean visible, and removed means removed. Any other value, including
     * null, leaves mANCStatus unchanged.
     */
    public void setNotificationCenterStatus(ANCSNotificationUpdate.EventType eventType){
        if(eventType == ANCSNotificationUpdate.EventType.added){
            mANCStatus = AppleNotificationCenterStatus.visible;
        }
        else if(eventType == ANCSNotificationUpdate.EventType.modified){
            mANCStatus = AppleNotificationCenterStatus.visible;
        }
        else if(eventType == ANCSNotificationUpdate.EventType.removed){
            mANCStatus = AppleNotificationCenterStatus.removed;
        }
    }

    /**
     * One attribute located in the buffered bytes. mStart is the first value byte, and mEnd is one
     * past the last value byte, which is also where the next attribute header starts.
     * mNotificationAttribute is null for an id missing from notificationAttributesMap.
     */
    private class NotificationField {
        public NotificationField(NotificationAttributeId notificationAttribute, int start, int end) {
            mNotificationAttribute = notificationAttribute;
            mStart = start;
            mEnd = end;
        }
        public NotificationAttributeId mNotificationAttribute;
        public int mStart;
        public int mEnd;
    }

    /**
     * Milliseconds since the epoch, as parsed from the date attribute. It is 0 when parsing
     * returned null.
     */
    private long ancsDate;
    private String appIdentifier;
    private String title;
    private String subtitle;
    private String message;
    private String messageSize;
    private NotificationFilters.Category category;
    /**
     * Little-endian int form of ancsId. The static helpers use -1 as a marker for rows whose id
     * has not been confirmed.
     */
    private int idInteger;
    private String positiveActionLabel;
    private String negativeActionLabel;
    public static String APP_IDENTIFIER = "app_identifier";
    public static String TITLE = "title";
    public static String SUBTITLE = "subtitle";
    public static String MESSAGE = "message";
    public static String MESSAGE_SIZE = "message_size";
    public static String ANCS_ID = "ancs_id";
    public static String DATE = "date";
    public static String CATEGORY = "category";
    public static String ID_INTEGER = "id_integer";
    public static String POSITIVE_ACTION_LABEL = "positive_action_label";
    public static String NEGATIVE_ACTION_LABEL = "negative_action_label";
    public static final String TABLE_NAME = "ancs_notifications";
    private byte[] ancsId;

    private AppleNotificationCenterStatus mANCStatus;

    /**
     * Value of the _id column. It is filled only when the object is read from a cursor and is
     * never written back.
     */
    private int databaseId;
    /**
     * Reply bytes accumulated by receivedData. It starts empty so the first call has nothing
     * before it. It is excluded from equals and hashCode.
     */
    private byte[] mCompleteMessage = new byte[0];

    /**
     * The order of this list fixes the order of columnProjection and of columns(). Each entry
     * converts one property between a cursor column and ContentValues.
     */
    private static final List<RecordField> recordFields;
    private static String[] columnProjection;

    static {
        recordFields = new LinkedList<>();

        // The app identifier is stored as TEXT. On reading, setAppName turns a null column into an
        // empty string, which the other text setters do not do.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return APP_IDENTIFIER;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setAppName(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getAppName());
            }
        });

        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return TITLE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setTitle(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getTitle());
            }
        });

        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return SUBTITLE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setSubtitle(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getSubtitle());
            }
        });

        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return MESSAGE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setMessage(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getMessage());
            }
        });

        // Message size is kept as the text it arrived as. updateId matches on it together with the
        // date.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return MESSAGE_SIZE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setMessageSize(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getMessageSize());
            }
        });

        // Stored as an INTEGER of milliseconds. An unparsable date attribute arrives here as 0.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return DATE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setANCSDate(cursor.getLong(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getANCSDate());
            }
        });

        // The raw id bytes are stored as a BLOB. Reading them back through setANCSId also sets
        // idInteger. When fields are applied in list order, as in
        // findLastNotificationsForCategory, the ID_INTEGER entry below then overwrites both id
        // forms.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return ANCS_ID;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setANCSId(cursor.getBlob(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getANCSId());
            }
        });

        // Stored as the category's integer ANCSValue and mapped back with
        // NotificationFilters.fromANCSValue. A null object logs an error and writes the OTHER
        // category value.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return CATEGORY;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setCategory(NotificationFilters.fromANCSValue(cursor.getInt(column)));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                if (object == null ) {
                    ALog.e("NULL message this: %s\nvalues: %s", this, values);
                    values.put(columnName(), NotificationFilters.Category.OTHER.ANCSValue);
                } else
                    values.put(columnName(), object.getCategory().ANCSValue);
            }
        });

        // Reading this column goes through setIdInteger, which also regenerates ancsId as four
        // little-endian bytes. After that, the two id forms always agree.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return ID_INTEGER;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setIdInteger(cursor.getInt(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getIdInteger());
            }
        });

        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return POSITIVE_ACTION_LABEL;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setPositiveActionLabel(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getPositiveActionLabel());
            }
        });

        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return NEGATIVE_ACTION_LABEL;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setNegativeActionLabel(cursor.getString(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                values.put(columnName(), object.getNegativeActionLabel());
            }
        });

        // Read into databaseId only. Writing nothing leaves the database to assign the key on
        // insert.
        recordFields.add(new RecordFieldSet<ANCSNotification>() {
            @Override
            public String columnName() {
                return "_id";
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(ANCSNotification object, Cursor cursor, int column) {
                object.setDatabaseId(cursor.getInt(column));
            }

            @Override
            public void writeToContentValues(ANCSNotification object, ContentValues values) {
                // Do nothing with the _id column of the Database. Database handles increments.
            }
        });

        // Built once from the list above, so its column order matches the list.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    }

    /**
     * Sums each unsigned byte shifted left by 8 bits per position, which reads the array as
     * little-endian. Example: {0x01,0x02} gives 1 + (2 << 8) = 513. An empty array gives 0.
     */
    public static Integer notificationIdForDataResponse(byte[] message) {
        Integer val = 0;
        for (int i = 0; i < message.length; i++) {
            int byteAsInt = byteToUnsignedInt(message[i]) << i * 8;
            val += byteAsInt;
        }

        return val;
    }

    /**
     * The request is the command prefix, then the UID bytes as given, then specifiers for app
     * identifier, title, subtitle, message, message size, date and both action labels in that
     * order. The reply is checked against COMMAND_COUNT attributes.
     */
    public static byte[] getNotificationAttributes(byte[] ancsNotificationUID) {
        return Utilities.concatenateArrays(COMMAND_ID_ARRAY, ancsNotificationUID, APP_IDENTIFIER_ARRAY,
            TITLE_ARRAY, SUBTITLE_ARRAY, MESSAGE_ARRAY, MESSAGE_SIZE_ARRAY, DATE_ARRAY,
            POSITIVE_ACTION_LABEL_ARRAY, NEGATIVE_ACTION_LABEL_ARRAY);
    }

    /**
     * Same layout, but only the message-size and date specifiers follow the UID. This matches
     * PARTIAL_REQUEST_COMMAND_COUNT.
     */
    public static byte[] getPartialRequestNotificationAttributes(byte[] ancsNotificationUID) {
        return Utilities.concatenateArrays(COMMAND_ID_ARRAY, ancsNotificationUID, MESSAGE_SIZE_ARRAY, DATE_ARRAY);
    }

    public NotificationFilters.Category getCategory() {
        return category;
    }

    public void setCategory(NotificationFilters.Category mCategory) {
        this.category = mCategory;
    }

    // Appends the received bytes and parses the stored message once a complete attribute set has arrived.
    // The set may still be incomplete if only the first bytes of the data have been received.
    public void receivedData(byte[] message, boolean hasReceivedFullNotification) {
        // Each call appends to the bytes kept from earlier calls, so a reply split across several
        // chunks is checked and parsed as one buffer.
        mCompleteMessage = Utilities.concatenateArrays(mCompleteMessage, message);
        // The flag chooses the expected count: eight attributes for a full reply, two otherwise.
        // While that count has not been reached, nothing is parsed and the bytes stay buffered for
        // the next call.
        if (hasReceivedFullNotification && hasCompleteAttributeSet(mCompleteMessage)) {
            parseStoredMessage(COMMAND_COUNT);
        } else if(!hasReceivedFullNotification && hasCompletePartialRequestAttributeSet(mCompleteMessage)){
            parseStoredMessage(PARTIAL_REQUEST_COMMAND_COUNT);
        }
    }

    /**
     * Masks away sign extension, so byte -1 becomes 255 rather than -1.
     */
    public static int byteToUnsignedInt(byte data) {
        return ((int)data) & 0xFF;
    }
    /**
     * Instance forms that check the bytes buffered so far by receivedData.
     */
    public boolean hasCompleteAttributeSet(){
        return hasCompleteAttributeSet(mCompleteMessage);
    }
    public boolean hasCompletePartialRequestAttributeSet(){
        return hasCompletePartialRequestAttributeSet(mCompleteMessage);
    }
    public static boolean hasCompleteAttributeSet(byte[] message) {
        return hasCompleteAttributeSet(message, COMMAND_COUNT);
    }
    public static boolean hasCompletePartialRequestAttributeSet(byte[] message) {
        return hasCompleteAttributeSet(message, PARTIAL_REQUEST_COMMAND_COUNT);
    }

    /**
     * Walks attribute headers starting at index 5, after the command byte and the 4-byte id. Each
     * header is an id byte followed by a little-endian 16-bit length, and the next header begins
     * at i + length + 3. Example with 2 expected and a 17-byte array: length 2 at index 5 ends at
     * 10, and length 4 at index 10 ends at 17. Since 17 <= 17 and the count is 2, the result is
     * true. With only 15 bytes, the second end of 17 overshoots, so the result is false.
     */
    private static boolean hasCompleteAttributeSet(byte[] message, int numberOfExpectedCommands){
        byte mostSignficantBits;
        byte leastSignificantBits;
        int i;
        boolean hasEnd = false;
        int messageLength = 0;
        i = 5;
        int commandCount = 0;
        // A header needs both length bytes at i+1 and i+2. If they are not yet buffered, the loop
        // ends with hasEnd still false.
        while (i + 2 < message.length) {
            mostSignficantBits = message[i+2];
            leastSignificantBits = message[i+1];

            int mostSignificaActualInt = byteToUnsignedInt(mostSignficantBits) << 8;
            int leastSignificantActualInt = byteToUnsignedInt(leastSignificantBits);
            int actualInt = mostSignificaActualInt + leastSignificantActualInt;
            messageLength = i + actualInt + 3;

            i = messageLength;
            commandCount++;
            // Keeps walking only while bytes remain and more attributes are expected. Otherwise it
            // decides once: too few attributes, or a last value cut short, gives false.
            if (messageLength < message.length && commandCount < numberOfExpectedCommands) {
                continue;
            }
            else
            {
                hasEnd = (messageLength <= message.length && commandCount == numberOfExpectedCommands);
                break;
            }
        }
        return hasEnd;
    }

    /**
     * Reads the header at i without bounds checks, so the caller must make sure i + 3 fits. The
     * length is little-endian: bytes 0x05, 0x01 after the id give 5 + 256 = 261, so the value
     * spans i+3 up to, but not including, i+264.
     */
    private NotificationField parseField(byte[] message, int i) {
        byte mostSignficantBits;
        byte leastSignificantBits;
        byte attributeId;


        attributeId = message[i];
        mostSignficantBits = message[i+2];
        leastSignificantBits = message[i+1];

        int mostSignificaActualInt = byteToUnsignedInt(mostSignficantBits) << 8;
        int leastSignificantActualInt = byteToUnsignedInt(leastSignificantBits);

        int actualInt = mostSignificaActualInt + leastSignificantActualInt;

        // Autoboxing message[i] gives a Byte equal to the map keys, so lookup works by value. Ids
        // outside 0 to 7 give null.
        NotificationAttributeId notificationAttributeId = notificationAttributesMap.get(attributeId);

        int startIndex = i+3;
        int endIndex = i + actualInt + 3;

        NotificationField field = new NotificationField(notificationAttributeId, startIndex, endIndex);
        return field;
    }


    /**
     * Fills fields from the buffered bytes. Bytes 1 to 4 become the id, then attributes from index
     * 5 are decoded until the buffer ends or commandCount attributes have been counted. Fields
     * absent from the buffer keep their earlier values, and a buffer shorter than 5 bytes changes
     * nothing.
     */
    public void parseStoredMessage(int commandCount) {
        if (mCompleteMessage.length < 5) {
            return;
        }
        // setANCSId also derives idInteger from these four bytes, little-endian.
        final byte[] ancsIdArr = Arrays.copyOfRange(mCompleteMessage, 1, 5);
        setANCSId(ancsIdArr);
        int currentIndex = 5;
        NotificationField notificationField;
        int foundCount = 0;
        do {
            // Stops when the next three-byte header is not fully buffered.
            if (currentIndex + 3 > mCompleteMessage.length) {
                break;
            }
            notificationField = parseField(mCompleteMessage, currentIndex);
            currentIndex = notificationField.mEnd;
            // A value that runs past the buffer is neither applied nor counted.
            if (notificationField.mEnd > mCompleteMessage.length) {
                break;
            }
            // Decoded with the platform default charset, the same one encode uses through
            // String.getBytes.
            String attributeValue = new String(Arrays.copyOfRange(mCompleteMessage, notificationField.mStart, notificationField.mEnd));

            // Unknown ids still count toward commandCount. In a do-while, continue jumps to the
            // loop condition, so the end and count checks still apply.
            if (notificationField.mNotificationAttribute == null) {
                foundCount++;
                continue;
            }

            switch(notificationField.mNotificationAttribute) {
                case AppIdentifier: {
                     setAppName(attributeValue);
                    break;
                }
                case Title:
                    setTitle(attributeValue);
                    break;
                case Subtitle:
                    setSubtitle(attributeValue);
                    break;
                case Message:
                    setMessage(attributeValue);
                    break;
                case MessageSize:
                    setMessageSize(attributeValue);
                    break;
                case Date :{
                    // A date that Utilities.parseANCSDate cannot parse is stored as 0.
                    final Date ancsDate = Utilities.parseANCSDate(attributeValue);
                    setANCSDate((ancsDate != null)? ancsDate.getTime(): 0 );

                    break;
                }   case PositiveActionLabel:
                    setPositiveActionLabel(attributeValue);
                    break;
                case NegativeActionLabel:
                    setNegativeActionLabel(attributeValue);
                    break;
                default:
                    break;
            }
            foundCount++;
        } while (notificationField.mEnd < mCompleteMessage.length && foundCount < commandCount);
    }

    /**
     * Little-endian, so 261 becomes {0x05,0x01}, the order in which parseField reads the length.
     */
    private static byte[] byteArrayFromShort(short value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        return buffer.array();
    }

    /**
     * Emits the id byte, two length bytes, then the value bytes. The length counts bytes, not
     * characters, so a multibyte character adds more than one. The outer buffer's default byte
     * order does not matter here because the length arrives already ordered.
     */
    private static byte[] encodedANCSArrayForAttributeAndValue(byte fieldID, String value) {
        byte[] valueArray = value.getBytes();

        ByteBuffer buffer = ByteBuffer.allocate(valueArray.length + 3);


        buffer.put(fieldID);
        buffer.put(byteArrayFromShort((short) valueArray.length));
        buffer.put(valueArray);
        return buffer.array();
    }

    public byte[] encode() {


        // The layout mirrors what parseStoredMessage reads: command byte, a 4-byte little-endian
        // id at index 1, then each attribute from index 5. The returned array is the whole
        // 2048-byte backing array, so bytes after the last attribute are zero.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(COMMAND_NOTIFICATION_ATTRIBUTES_ID);
        // Little-endian because of the order set above, so these bytes equal what getANCSId
        // returns after setIdInteger.
        buffer.putInt((getIdInteger()));

        // The text getters used here return "" instead of null, so getBytes always has a string.
        // Message size is guarded inline because its getter does not substitute.
        byte[] toAdd = encodedANCSArrayForAttributeAndValue(APP_IDENTIFIER_ID, getAppName());
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(TITLE_ID, getTitle());
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(SUBTITLE_ID, getSubtitle());
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(MESSAGE_ID, getMessage());
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(MESSAGE_SIZE_ID, (getMessageSize() == null) ? "" : getMessageSize());
        buffer.put(toAdd);

        // The stored milliseconds are turned back into date text by Utilities.formatANCSDate. With
        // no date set, that is the epoch.
        toAdd = encodedANCSArrayForAttributeAndValue(DATE_ID, Utilities.formatANCSDate(new Date(getANCSDate())));
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(POSITIVE_ACTION_LABEL_ID, getPositiveActionLabel());
        buffer.put(toAdd);

        toAdd = encodedANCSArrayForAttributeAndValue(NEGATIVE_ACTION_LABEL_ID, getNegativeActionLabel());
        buffer.put(toAdd);

        return buffer.array();
    }

    /**
     * MD5 over the raw fields joined with no separator, hex-encoded in lower case (32 characters).
     * Null fields take part as the text "null", so a null title and an empty title give different
     * hashes. clearNotificationsWithInvalidIds passes this value to
     * NotificationContract.Notifications.delete.
     */
    public String hashedId() {
        String toHash = appIdentifier + title + subtitle + message + ancsDate;
        return new String(Hex.encodeHex(DigestUtils.md5(toHash)));
    }

    public AppleNotificationCenterStatus getANCSStatus(){
        return mANCStatus;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("ANCSNotification{");
        builder.append("ancsDate=");
        builder.append(ancsDate);
        builder.append(", appIdentifier='");
        builder.append(appIdentifier);
        builder.append('\'');
        builder.append(", title='");
        builder.append(title);
        builder.append('\'');
        builder.append(", subtitle='");
        builder.append(subtitle);
        builder.append('\'');
        builder.append(", message='");
        builder.append(message);
        builder.append('\'');
        builder.append(", category=");
        builder.append(category);
        builder.append(", idInteger=");
        builder.append(idInteger);
        builder.append(", positiveActionLabel='");
        builder.append(positiveActionLabel);
        builder.append('\'');
        builder.append(", negativeActionLabel='");
        builder.append(negativeActionLabel);
        builder.append('\'');
        builder.append(", databaseId=");
        builder.append(databaseId);
        builder.append(", mCompleteMessage=");
        builder.append(Arrays.toString(mCompleteMessage));
        builder.append(", mANCStatus=");
        builder.append(mANCStatus);
        builder.append('}');
        return builder.toString();
    }

    public Integer getIdInteger() {
        return idInteger;
    }

    /**
     * Keeps ancsId in step with the integer: 1 becomes {0x01,0,0,0}. A null Integer fails on
     * unboxing.
     */
    public void setIdInteger(Integer id) {
        this.idInteger = id;
        this.ancsId = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(id).array();
    }

    public byte[] getANCSId() {
        // With no id set, returns four zero bytes rather than null.
        return (ancsId == null) ? ByteBuffer.wrap(new byte[4]).putInt(0).array() : ancsId;
    }

    /**
     * Copies the array so later changes by the caller do not reach this object. The integer form
     * reads the first four bytes little-endian. A shorter array makes getInt throw
     * BufferUnderflowException after ancsId has already been replaced. Null is ignored.
     */
    public void setANCSId(byte[] id) {
        if (id != null) {
            this.ancsId = Arrays.copyOf(id, id.length);
            this.idInteger = ByteBuffer.wrap(id).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    public String getAppName() {
        return (appIdentifier == null) ? "" : appIdentifier;
    }

    /**
     * Null is stored as "", unlike the other text setters, which keep null and leave their getters
     * to substitute "".
     */
    public void setAppName(String appName) {
        this.appIdentifier = (appName == null) ? "" : appName;
    }

    public String getTitle() {
        return (title == null) ? "" : title;
    }

    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    public String getSubtitle() {
        return (subtitle == null) ? "" : subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getMessage() {
        return (message == null) ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The only text getter here that can return null. updateId and encode both check for this.
     */
    public String getMessageSize() {
        return messageSize;
    }

    public void setMessageSize(String messageSize) {
        this.messageSize = messageSize;
    }

    public String getPositiveActionLabel() {
        return (positiveActionLabel == null) ? "" : positiveActionLabel;
    }

    public void setPositiveActionLabel(String mPositiveActionLabel) {
        this.positiveActionLabel = mPositiveActionLabel;
    }

    public String getNegativeActionLabel() {
        return (negativeActionLabel == null) ? "" : negativeActionLabel;
    }

    public void setNegativeActionLabel(String mNegativeActionLabel) {
        this.negativeActionLabel = mNegativeActionLabel;
    }

    public long getANCSDate() {
        return ancsDate;
    }

    public void setANCSDate(long dateMilis) {
        this.ancsDate = dateMilis;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * Text fields are compared raw, so null and "" differ, except the two action labels, whose
     * getters turn null into "". The ancsId bytes, databaseId and buffered bytes are not compared,
     * and idInteger already reflects the id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ANCSNotification that = (ANCSNotification) o;

        return new EqualsBuilder()
                .append(idInteger, that.idInteger)
                .append(appIdentifier, that.appIdentifier)
                .append(title, that.title)
                .append(subtitle, that.subtitle)
                .append(message, that.message)
                .append(messageSize, that.messageSize)
                .append(ancsDate, that.ancsDate)
                .append(category, that.category)
                .append(getPositiveActionLabel(), that.getPositiveActionLabel())
                .append(getNegativeActionLabel(), that.getNegativeActionLabel())
                .append(mANCStatus, that.mANCStatus)
                .isEquals();
    }

    /**
     * Uses the same fields and the same label normalisation as equals, so equal objects hash
     * equally.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(appIdentifier)
                .append(title)
                .append(subtitle)
                .append(message)
                .append(messageSize)
                .append(ancsDate)
                .append(category)
                .append(idInteger)
                .append(getPositiveActionLabel())
                .append(getNegativeActionLabel())
                .append(mANCStatus)
                .toHashCode();
    }

    /**
     * Sets ID_INTEGER to -1 on every row, since no selection means all rows. updateId replaces the
     * marker on rows it matches, and clearNotificationsWithInvalidIds deletes rows that still hold
     * it.
     */
    public static void resetAllNotificationIds(ContentResolver contentResolver) {
       ContentValues updateParameters = new ContentValues();
       updateParameters.put(ANCSNotification.ID_INTEGER, -1);
       contentResolver.update(DatabaseRecordMixins.baseUriForTable(staticFactory()), updateParameters, null, null);
   }

    /**
     * Reads the marked rows first because hashedId needs their text fields to delete the matching
     * NotificationContract entries. Only after the cursor is closed are the rows removed from this
     * table.
     */
    public static void clearNotificationsWithInvalidIds(ContentResolver contentResolver) {

       Cursor cursor = null;
       try {
           Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
           cursor = contentResolver.query(baseUri,
                                            staticColumnProjection(),
                                            ANCSNotification.ID_INTEGER + " = ? ",
                                            new String[]{"-1"}, null);
           List<ANCSNotification> notifications = DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());

           // the update could not happen, delete notification so we don't have an orphan
           for (ANCSNotification notification : notifications) {
               NotificationContract.Notifications.delete(contentResolver, notification.hashedId());
           }
       } finally {
           if (cursor != null)
               cursor.close();
       }

       contentResolver.delete(DatabaseRecordMixins.baseUriForTable(staticFactory()),
                   ANCSNotification.ID_INTEGER + " = ? ", new String[] {"-1"});
   }


   public static boolean updateId(ANCSNotification ancsNotification, ContentResolver contentResolver) {
       ALog.d("RequestManager ANCSRequests: updateID called. Values: %s, %s", ancsNotification.getANCSDate(), ancsNotification.getMessageSize());
       Cursor cursor = null;

       // Without a message size there is nothing to match on, and this counts as success.
       if (ancsNotification.getMessageSize() == null) {
           ALog.e("RequestManager ANCSRequests: the messageSize is null");
           return true;
       }
       try {
           Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
           // Matches on date and message size only. The update goes ahead only when exactly one
           // row matches, so zero or several matches fall through to return false.
           cursor = contentResolver.query(baseUri, new String[]{"_id"}, DATE + " = ? AND " + MESSAGE_SIZE + " = ? ", new String[]{Long.toString(ancsNotification.getANCSDate()), ancsNotification.getMessageSize()}, null, null);
           if (cursor != null && cursor.getCount() == 1) {
               cursor.moveToFirst();
               int rowId = cursor.getInt(0);
               ContentValues toWrite = new ContentValues();
               // Writes both id forms so the ANCS_ID and ID_INTEGER columns agree.
               toWrite.put(ANCSNotification.ANCS_ID, ancsNotification.getANCSId());
               toWrite.put(ANCSNotification.ID_INTEGER, ancsNotification.getIdInteger());
               int rowsUpdated = contentResolver.update(baseUri, toWrite, "_id = ?", new String[]{Integer.toString(rowId)});

               if (rowsUpdated == 1) {
                   ALog.d("Successfully updated one row");
                   return true;
               }
               ALog.e("Updated rows: %d, only should have updated one row", rowsUpdated);
               return false;
           } else {
               ALog.d("RequestManager ANCSRequests: cursor is null, count is zero or count is greater than one");


           }
       } finally {
           if (cursor != null)
               cursor.close();
       }

       return false;
   }

   /**
    * Update-then-insert keyed on app identifier, date, title, subtitle and message. If no row
    * matches, the values are inserted as a new row. If several match, all are overwritten and an
    * error is logged. The getters supply "" for null fields, so every selection argument is
    * non-null.
    */
   public static void conditionalAddANCSNotification(ANCSNotification notification, ContentResolver contentResolver) {
       Cursor cursor = null;
       try {
           Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
           String selectors = APP_IDENTIFIER + " = ? AND "
                   + DATE + " = ? AND "
                   + TITLE + " = ? AND "
                   + SUBTITLE + " = ? AND "
                   + MESSAGE + " = ? ";

           String[] selectorArgs = new String[] { notification.getAppName(),
                   String.valueOf(notification.getANCSDate()),
                   notification.getTitle(),
                   notification.getSubtitle(),
                   notification.getMessage() };


           final ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(notification);

           int rowsUpdated = contentResolver.update(baseUri,
                          contentValues,
                          selectors,
                          selectorArgs);
           if (rowsUpdated == 0) {
               contentResolver.insert(baseUri, contentValues);
           }

           if (rowsUpdated > 1) {
               ALog.e("ANCSNotification found %s rows with same values for APP_IDENTIFIER(%s) DATE(%s) TITLE(%s) SUBTITLE(%s) MESSAGE(%s)",
                       rowsUpdated,
                       notification.getAppName(),
                       String.valueOf(notification.getANCSDate()),
                       notification.getTitle(),
                       notification.getSubtitle(),
                       notification.getMessage());
           }
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
   }

    /**
     * Deletes every row with the given integer id and logs the count. A null id does nothing.
     */
    public static void removeNotification(Integer ancsId, ContentResolver contentResolver) {
        if (ancsId != null) {
            int numRowsDeleted = contentResolver.delete(DatabaseRecordMixins.baseUriForTable(staticFactory()),
                    ANCSNotification.ID_INTEGER + " = ?",
                    new String[]{Integer.toString(ancsId)});
            ALog.d("ANCSNotification, removeNotification deleted %d rows", numRowsDeleted);
        }
    }

   /**
    * Matches on the four text fields but not the date, so every stored row with the same text is
    * removed, whatever its date.
    */
   public static void conditionalRemoveNotification(ANCSNotification notification, ContentResolver contentResolver) {
       contentResolver.delete(DatabaseRecordMixins.baseUriForTable(staticFactory()), APP_IDENTIFIER + " = ? AND "
               + TITLE + " = ? AND "
               + SUBTITLE + " = ? AND "
               + MESSAGE + " = ? ",
               new String[] { notification.getAppName(), notification.getTitle(), notification.getSubtitle(), notification.getMessage()});
   }

   /**
    * Takes the table URI from a fresh instance, which is the same URI baseUriForTable gives
    * elsewhere in this class.
    */
   public static List<ANCSNotification> notifications(ContentResolver contentResolver) {
       final DatabaseRecordFactory staticFactory = staticFactory();
       final DatabaseRecord instance = staticFactory.getRecordInstance();
       Uri tableUri = instance.tableUri();
       return DatabaseRecordMixins.allRecordsFromUri(tableUri, staticFactory, contentResolver);
   }

   public static ANCSNotification firstNotificationFromUri(Uri uri, ContentResolver contentResolver) {
       return (ANCSNotification) DatabaseRecordMixins.firstRecordFromUri(uri, staticFactory(), contentResolver);
   }

   /**
    * The cursor is closed in finally, after recordsFromCursor has built its list.
    */
   public static List<ANCSNotification> notificationsForANCSId(int ANCSId, android.content.ContentResolver contentResolver) {
       Cursor cursor = null;
       try {
           cursor = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()),
                   staticColumnProjection(),
                   ANCSNotification.ID_INTEGER + " = ? ",
                   new String[] {Integer.toString(ANCSId)}, null);
           return DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
   }

   // The returned cursor may be null.
   // The caller should call close on the cursor after they are done with it.
   public static Cursor cursorForCategory(android.content.ContentResolver contentResolver, NotificationFilters.Category category) {
       // The projection holds only ID_INTEGER, so that is column 0. Rows come newest first by
       // date.
       final DatabaseRecordFactory databaseRecordFactory = staticFactory();
       return contentResolver.query(
               DatabaseRecordMixins.baseUriForTable(databaseRecordFactory),
               new String[]{ID_INTEGER},
               ANCSNotification.CATEGORY + " = ? ",
               new String[]{Integer.toString(category.ANCSValue)},
               DATE + " DESC");
   }

   /**
    * Returns the newest row in the category, or null if there is no row or the cursor is null. The
    * object is filled by applying every record field, in list order, to the first row. The cursor
    * is closed in finally even after a return.
    */
   public static ANCSNotification findLastNotificationsForCategory(android.content.ContentResolver contentResolver, NotificationFilters.Category category) {
       Cursor cursor = null;
       try {
           final DatabaseRecordFactory databaseRecordFactory = staticFactory();
           cursor = contentResolver.query(DatabaseRecordMixins.baseUriForTable(databaseRecordFactory), staticColumnProjection(), ANCSNotification.CATEGORY + " = ? ", new String[]{Integer.toString(category.ANCSValue)}, ANCSNotification.DATE +  " DESC");
           if (cursor != null && cursor.getCount() > 0) {
               cursor.moveToFirst();
               try {
                   ANCSNotification object = new ANCSNotification();
                   for (RecordField<ANCSNotification> column : recordFields) {
                       column.assignFromCursor(object, cursor);
                   }
                   return object;
               } catch (ClassCastException e) {
                   // A converter casting to the wrong type yields null rather than a partly filled
                   // object.
                   ALog.e("Attempting to cast to the wrong object type", e);
                   return null;
               } 
           }
           return null;
       }
       finally {
           if (cursor != null)
               cursor.close();
       }
   }


   @Override
   public String defaultOrderBy() {
       // Newest first by stored milliseconds.
       return DATE + " DESC ";
   }

   @Override
   public String tableName() {
        return TABLE_NAME;
   }

   @Override
   public Uri tableUri() {
       return DatabaseRecordMixins.baseUriForTable(staticFactory());
   }

   @Override
   public List<RecordField> recordFields() {
       return recordFields;
   }


    /**
     * Keeps the recordFields order. Requested names that match no column are ignored.
     */
    public List<RecordField> columns(Set<String> columnNames) {
        LinkedList<RecordField> outFields = new LinkedList<>();
        for (RecordField recordField : recordFields()) {
            if (columnNames.contains(recordField.columnName()))
                outFields.add(recordField);
        }
        return outFields;
    }

   public static DatabaseRecordFactory staticFactory() {
      return databaseRecordFactory;
   }

   public DatabaseRecordFactory factory() {
      return staticFactory();
   }

   /**
    * Always null.
    */
   public Cursor handleCustomUriQuery(Uri uri,
           String[] projection,
           String where,
           String[] whereArgs,
           String sortOrder) {
       return null;
   }

   @Override
    public String indexColumn() {
        return "_id";
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    /**
     * Built once in the static block and shared by the instance and static projection methods.
     */
    public static String[] staticColumnProjection() {
        return columnProjection;
    }
}
