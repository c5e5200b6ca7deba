/*
 * Keeps the state of one phone call (number, call state code, profile connection code, a decline
 * message and a list of action messages) as a row in a content-provider table, and builds action
 * messages addressed to "watch". The static recordFields list ties each field to a column, its SQL
 * type and its cursor and ContentValues conversion, and the column projection is built from that
 * list. save() updates the table and inserts only when no row was updated. phoneCallStatus() reads
 * the first row back, or returns a default status when there is none.
 */
package com.galteria.data.object.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.actions.PhoneCallActionBuilder;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.Utilities;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**Holds the current status of a phone call and saves it
 * to the database*/
public class PhoneCallStatus implements DatabaseRecord {

    public static final String PHONE_NUMBER = "phone_number";
    public static final String CALL_STATE = "call_state";
    public static final String PROFILE_CONNECTION_STATUS = "profile_connection_status";
    public static final String DECLINE_ACTION_MESSAGE = "decline_action_message";
    public static final String ACTIONS_MESSAGES = "actions_messages";

    public static final int PHONE_PROFILE_CONNECTED = 0;
    public static final int PHONE_PROFILE_NOT_CONNECTED = 1;
    /**
     * Active, held and the voice-recognition codes share the callState field with the setup codes
     * below, and the ranges do not overlap: 0–1 here, 2–6 for setup and 16–17 for voice
     * recognition.
     */
    public static final int CALL_STATE_ACTIVE = 0;
    public static final int CALL_STATE_HELD = 1;
    public static final int CALL_STATE_VR_REQUESTED = 16;
    public static final int CALL_STATE_VR_LISTENING = 17;

    public static final String TABLE_NAME = "phone_call_status";

    public static final int CALL_SETUP_STATE_DIALING = 2;
    public static final int CALL_SETUP_STATE_ALERTING = 3;
    public static final int CALL_SETUP_STATE_INCOMING = 4;
    public static final int CALL_SETUP_STATE_WAITING = 5;
    public static final int CALL_SETUP_STATE_IDLE = 6;

    /**
     * Marker only: source retention discards it at compile time, and it declares no allowed
     * values, so setCallState accepts any int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CallState{}

    private String phoneNumber;
    /**See {@link CallState}. This describes which call state the call is in.*/
    private int callState;
    /**See PHONE_PROFILE_CONNECTED and PHONE_PROFILE_NOT_CONNECTED */
    private int profileConnectionStatus;
    private Message mDeclineActionMessage;
    private List<Message> mActionsMessages;

    /**
     * Shared by every instance and filled once by the static block below; recordFields() hands out
     * this same list.
     */
    private static final List<RecordField> recordFields = new LinkedList<>();

    static {
        recordFields.add(new RecordField<PhoneCallStatus>() {
            @Override
            public String columnName() {
                return PHONE_NUMBER;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(PhoneCallStatus object, Cursor cursor) {
                // Reads cursor position 0 rather than looking the column up by name, so this
                // assumes phone_number is the first column of the query.
                object.setPhoneNumber(cursor.getString(0));
            }

            @Override
            public void writeToContentValues(PhoneCallStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getPhoneNumber());
            }
        });
        recordFields.add(new RecordField<PhoneCallStatus>() {
            @Override
            public String columnName() {
                return CALL_STATE;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(PhoneCallStatus object, Cursor cursor) {
                // Fixed position 1, so call_state must be the second queried column.
                object.setCallState(cursor.getInt(1));
            }

            @Override
            public void writeToContentValues(PhoneCallStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getCallState());
            }
        });
        recordFields.add(new RecordField<PhoneCallStatus>() {
            @Override
            public String columnName() {
                return PROFILE_CONNECTION_STATUS;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(PhoneCallStatus object, Cursor cursor) {
                // Fixed position 2, so profile_connection_status must be the third queried column.
                object.setProfileConnectionStatus(cursor.getInt(2));
            }

            @Override
            public void writeToContentValues(PhoneCallStatus object, ContentValues contentValues) {
                contentValues.put(columnName(), object.getProfileConnectionStatus());
            }
        });
        recordFields.add(new RecordField<PhoneCallStatus>() {
            @Override
            public String columnName() {
                return DECLINE_ACTION_MESSAGE;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursor(PhoneCallStatus object, Cursor cursor) {
                // Unlike the first three fields, the blob columns are found by name, so their
                // position in the query does not matter.
                byte[] serializedObjectData = cursor.getBlob(cursor.getColumnIndex(columnName()));
                // A null blob leaves the field untouched, so on a freshly created instance it
                // stays null.
                if(serializedObjectData != null) {
                    object.setDeclineActionMessage((Message) Utilities.decode(serializedObjectData));
                }
            }

            @Override
            public void writeToContentValues(PhoneCallStatus object, ContentValues contentValues) {
                if(object.getDeclineActionMessage() != null) {
                    contentValues.put(columnName(), Utilities.encodeWithSerialization(object.getDeclineActionMessage()));
                } else {
                    // An explicit null is written so that an update clears a previously stored
                    // message; if the key were left out of the ContentValues, update would keep
                    // the old blob.
                    contentValues.put(columnName(), (byte[])null);
                }
            }
        });
        recordFields.add(new RecordField<PhoneCallStatus>() {
            @Override
            public String columnName() {
                return ACTIONS_MESSAGES;
            }

            @Override
            public String createType() {
                return "BLOB";
            }

            @Override
            public void assignFromCursor(PhoneCallStatus object, Cursor cursor) {
                byte[] serializedObjectData = cursor.getBlob(cursor.getColumnIndex(columnName()));
                if(serializedObjectData != null) {
                    // As with the decline message, a null blob leaves the list null;
                    // addActionToActionList creates it later when needed.
                    object.setActionsMessages((List<Message>) Utilities.decode(serializedObjectData));
                }
            }

            @Override
            public void writeToContentValues(PhoneCallStatus object, ContentValues contentValues) {
                if(object.getActionsMessages() != null) {
                    contentValues.put(columnName(), Utilities.encodeWithSerialization(object.getActionsMessages()));
                } else {
                    // Null is written for the same reason as the decline message: it clears a
                    // stale list on update.
                    contentValues.put(columnName(), (byte[])null);
                }
            }
        });

    }

    /**
     * Each of these six builders creates a new Message on every call, addressed to "watch" and
     * carrying a PhoneCallAction with one action value. Nothing is cached, so callers may change
     * the result freely.
     */
    public static Message getAnswerAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.ANSWER_PHONE_CALL).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    public static Message getHangupAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.HANGUP).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    public static Message getMuteAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.MUTE).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    public static Message getUnmuteAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.UNMUTE).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    public static Message getVoiceControlStartAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.VOICE_CONTROL_START).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    /**
     * Maps to the VOICE_CONTROL_STOP action value.
     */
    public static Message getVoiceControlEndAction() {
        MessageBuilder messageBuilder = new MessageBuilder();
        PhoneCallActionBuilder phoneCallActionBuilder = new PhoneCallActionBuilder();
        PhoneCallAction phoneCallAction = phoneCallActionBuilder.setPhoneCallAction(PhoneCallAction.Action.VOICE_CONTROL_STOP).build();
        Message message = messageBuilder.setDestination("watch").setPayload(phoneCallAction).build();
        return message;
    }

    public Message getDeclineActionMessage() {
        return mDeclineActionMessage;
    }

    public void setDeclineActionMessage(Message declineActionMessage) {
        mDeclineActionMessage = declineActionMessage;
    }

    public List<Message> getActionsMessages() {
        return mActionsMessages;
    }

    public void setActionsMessages(List<Message> actionsMessages) {
        mActionsMessages = actionsMessages;
    }

    /**
     * Creates the list on first use, so adding works even after a load whose actions blob was
     * null.
     */
    public void addActionToActionList(Message action) {
        if(mActionsMessages == null) {
            mActionsMessages = new LinkedList<>();
        }
        mActionsMessages.add(action);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(@CallState int callState) {
        this.callState = callState;
    }

    public int getProfileConnectionStatus() {
        return profileConnectionStatus;
    }

    public void setProfileConnectionStatus(int profileConnectionStatus) {
        this.profileConnectionStatus = profileConnectionStatus;
    }

    /**
     * The getClass check makes an instance of a subclass never equal to a PhoneCallStatus. The two
     * message fields are compared through their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhoneCallStatus that = (PhoneCallStatus) o;

        return new EqualsBuilder()
                .append(callState, that.callState)
                .append(profileConnectionStatus, that.profileConnectionStatus)
                .append(phoneNumber, that.phoneNumber)
                .append(mDeclineActionMessage, that.mDeclineActionMessage)
                .append(mActionsMessages, that.mActionsMessages)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same five fields that equals compares, so equal objects get equal hashes.
        // The two seeds are the odd, non-zero numbers that HashCodeBuilder requires.
        return new HashCodeBuilder(17, 37)
                .append(phoneNumber)
                .append(callState)
                .append(profileConnectionStatus)
                .append(mDeclineActionMessage)
                .append(mActionsMessages)
                .toHashCode();
    }

    @Override
    public Uri tableUri() {
        // Uses the static factory, so every instance reports the same table URI.
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it converts every row and keeps the
     * first; for example, a cursor holding two rows yields a record for the first row only.
     */
    private static PhoneCallStatus firstPhoneCallStatusFromCursor(Cursor cursor) {
        PhoneCallStatus phoneCallStatus = null;
        if(cursor != null && cursor.getCount() > 0) {
            phoneCallStatus = (PhoneCallStatus) DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory()).get(0);
        }
        return phoneCallStatus;
    }

    /** Updates the single status row, inserting it when the table is still empty. */
    public void save(ContentResolver resolver) {
        ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(this);
        // The same URI, carrying the shouldNotify=YES query parameter, is used for both the update
        // and the insert.
        Uri uri = DatabaseRecordMixins.baseUriForTable(factory()).buildUpon().appendQueryParameter("shouldNotify", "YES").build();
        // With no selection, update touches every row in the table. An empty table gives 0 and
        // leads to an insert, one row gives 1 and the method is done, and two rows are both
        // overwritten before the exception below is thrown.
        int rowsAffected = resolver.update(uri, contentValues, null, null);
        if(rowsAffected == 0) {
            resolver.insert(uri, contentValues);
        } else if (rowsAffected != 1) {
            if(rowsAffected > 1) {
                ALog.e("Attempting to save PhoneCallStatus and there is more than one row in the table.");
                throw new RuntimeException("Attempting to save PhoneCallStatus and there is more than one row in the table.");
            }
        }
    }

    public static PhoneCallStatus phoneCallStatus(ContentResolver resolver) {
        // No selection and no sort order are given, so the row taken is whichever one the provider
        // returns first.
        Cursor cursor = resolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()), staticColumnProjection(), null, null, null);
        PhoneCallStatus phoneCallStatus = firstPhoneCallStatusFromCursor(cursor);
        // The cursor is closed only after the record has been built from it, because the
        // conversion reads the open cursor.
        if(cursor != null) {
            cursor.close();
        }
        // On an empty or missing table, the default has callState 5 (waiting) and profile status 1
        // (not connected), with the number and messages left null. This default is returned but
        // not saved.
        if(phoneCallStatus == null) {
            phoneCallStatus = new PhoneCallStatus();
            phoneCallStatus.setCallState(CALL_SETUP_STATE_WAITING);
            phoneCallStatus.setProfileConnectionStatus(PHONE_PROFILE_NOT_CONNECTED);
        }
        return phoneCallStatus;
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null for every URI; this record defines no custom queries.
        return null;
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        // Null means no ORDER BY is supplied by default.
        return null;
    }

    @Override
    public String indexColumn() {
        // The index column _ID is not one of the five record fields, so it does not appear in the
        // projection built from them.
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    /**
     * Static initializers run in source order. This line comes after the static block that fills
     * recordFields, so it sees all five fields; moved above that block, it would be built from an
     * empty list.
     */
    private static String[] columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }

    /**
     * Produces blank instances that are filled from cursors. tableUri and the cursor conversion
     * both reach this class through this factory.
     */
    private static DatabaseRecordFactory databaseRecordFactory = new DatabaseRecordFactory() {
        @Override
        public DatabaseRecord getRecordInstance() {
            return new PhoneCallStatus();
        }
    };

    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }
}
