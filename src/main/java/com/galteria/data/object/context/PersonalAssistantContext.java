/*
 * Stores one assistant context as a pair of strings, a context name such as location or time and
 * one of that name's values, and persists it as a row through a ContentResolver while also acting
 * as a parcelable message payload. Static lookup tables tie each known value to its name and each
 * name to its values. The static record-field list defines the columns, from which the shared
 * column projection is built. The static factory lets static query helpers reach instance methods
 * such as tableUri. save() looks up an existing row for the same context name before choosing
 * insert or update.
 */
package com.galteria.data.object.context;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.SyncableMessageMonitor;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PersonalAssistantContext extends MessagePayload implements DatabaseRecord, SyncableMessageMonitor.SyncableMessage {

    private static final long serialVersionUID = 3232937154132555083L;

    public final static String LOCATION = "location";
    public final static String TIME = "time";
    public final static String WEATHER = "weather";
    public final static String CALENDAR = "calendar";
    public final static String PHYSICALACTIVITY = "physicalActivity";

    public final static String UNKNOWN = "unknown";

    public final static String LOCATION_HOME = "home";
    public final static String LOCATION_WORK = "work";
    public final static String LOCATION_UNKNOWN = "unknown";

    public final static String TIME_WEEKDAY = "weekDay";
    public final static String TIME_WEEKNIGHT = "weekNight";
    public final static String TIME_WEEKENDDAY = "weekendDay";
    public final static String TIME_WEEKENDNIGHT = "weekendNight";
    public final static String TIME_SLEEP = "sleep";

    public final static String WEATHER_WET = "wet";
    public final static String WEATHER_DRY = "dry";

    public final static String CALENDAR_MEETING = "meeting";
    public final static String CALENDAR_NOTINMEETING = "notInMeeting";

    public final static String PHYSICALACTIVITY_INVEHICLE = "inVehicle";
    public final static String PHYSICALACTIVITY_ONBICYCLE = "onBicycle";
    public final static String PHYSICALACTIVITY_WALKING = "walking";
    public final static String PHYSICALACTIVITY_STILL = "still";
    public final static String PHYSICALACTIVITY_RUNNING = "running";
    public final static String PHYSICALACTIVITY_UNKNOWN = "unknown";

    /**
     * Reverse lookup from a value string to its context name. Because LOCATION_UNKNOWN and
     * PHYSICALACTIVITY_UNKNOWN are both "unknown", the later put replaces the earlier one, so
     * "unknown" maps to PHYSICALACTIVITY.
     */
    private static final HashMap<String, String> contextValueToNameMap = new HashMap<String, String>();
    static {
        contextValueToNameMap.put(LOCATION_HOME, LOCATION);
        contextValueToNameMap.put(LOCATION_WORK, LOCATION);
        contextValueToNameMap.put(LOCATION_UNKNOWN, LOCATION);

        contextValueToNameMap.put(TIME_WEEKDAY, TIME);
        contextValueToNameMap.put(TIME_WEEKNIGHT, TIME);
        contextValueToNameMap.put(TIME_WEEKENDDAY, TIME);
        contextValueToNameMap.put(TIME_WEEKENDNIGHT, TIME);
        contextValueToNameMap.put(TIME_SLEEP, TIME);

        contextValueToNameMap.put(WEATHER_WET, WEATHER);
        contextValueToNameMap.put(WEATHER_DRY, WEATHER);

        contextValueToNameMap.put(CALENDAR_MEETING, CALENDAR);
        contextValueToNameMap.put(CALENDAR_NOTINMEETING, CALENDAR);

        contextValueToNameMap.put(PHYSICALACTIVITY_INVEHICLE, PHYSICALACTIVITY);
        contextValueToNameMap.put(PHYSICALACTIVITY_ONBICYCLE, PHYSICALACTIVITY);
        contextValueToNameMap.put(PHYSICALACTIVITY_WALKING, PHYSICALACTIVITY);
        contextValueToNameMap.put(PHYSICALACTIVITY_STILL, PHYSICALACTIVITY);
        contextValueToNameMap.put(PHYSICALACTIVITY_RUNNING, PHYSICALACTIVITY);
        contextValueToNameMap.put(PHYSICALACTIVITY_UNKNOWN, PHYSICALACTIVITY);
    }

    /**
     * Despite the parameter name, this takes a context value. Any value not in the map, including
     * null, falls back to LOCATION; for example "wet" gives "weather" and "foo" gives "location".
     */
    public static String contextNameForValue(String name) {
        String retName = contextValueToNameMap.get(name);
        if (retName == null) {
            retName = LOCATION;
        }
        return retName;

    }

    /**
     * Forward lookup from each context name to its allowed values, kept in the order they are
     * declared above.
     */
    private static final HashMap<String, String[]> contextNameToValuesMap = new HashMap<String, String[]>();
    static {
        contextNameToValuesMap.put(LOCATION, new String[] {LOCATION_HOME, LOCATION_WORK, LOCATION_UNKNOWN});
        contextNameToValuesMap.put(TIME, new String[] {TIME_WEEKDAY, TIME_WEEKNIGHT, TIME_WEEKENDDAY, TIME_WEEKENDNIGHT, TIME_SLEEP});
        contextNameToValuesMap.put(WEATHER, new String[] {WEATHER_WET, WEATHER_DRY});
        contextNameToValuesMap.put(CALENDAR, new String[] {CALENDAR_MEETING, CALENDAR_NOTINMEETING});
        contextNameToValuesMap.put(PHYSICALACTIVITY, new String[] {PHYSICALACTIVITY_INVEHICLE, PHYSICALACTIVITY_ONBICYCLE, PHYSICALACTIVITY_WALKING, PHYSICALACTIVITY_STILL, PHYSICALACTIVITY_RUNNING, PHYSICALACTIVITY_UNKNOWN});
    }

    /**
     * createFromParcel returns whatever MessagePayload.unpackParcel rebuilds, while newArray
     * always allocates a PersonalAssistantContext array.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel parcel) {
            return MessagePayload.unpackParcel(parcel);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            return new PersonalAssistantContext[size];
        }
    };

    private String contextName;
    private String contextValue;

    /**
     * Filled from the _ID column when a row is read, and left out of JSON so the row id does not
     * travel with the payload.
     */
    @JsonIgnore
    private int databaseId;

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextValue() {
        return contextValue;
    }

    public void setContextValue(String contextValue) {
        this.contextValue = contextValue;
    }

    @JsonIgnore
    public int getDatabaseId() {
        return databaseId;
    }

    @JsonIgnore
    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public PersonalAssistantContext(String contextName, String contextValue) {
        this.contextName = contextName;
        this.contextValue = contextValue;
    }

    public PersonalAssistantContext() {
    }

    /**
     * The exact class check makes a subclass instance unequal even with the same fields.
     * databaseId is ignored, so a freshly built context equals a loaded row with the same name and
     * value.
     */
    @Override
    public boolean equals(Object other) {
        boolean retVal = false;
        if (other != null) {
            if (other == this) {
                retVal = true;
            } else {
                if (other.getClass() == this.getClass()) {
                    PersonalAssistantContext rhs = (PersonalAssistantContext) other;
                    retVal = new EqualsBuilder()
                            .append(this.contextName, rhs.contextName)
                            .append(this.contextValue, rhs.contextValue).isEquals();
                }
            }

        }
        return retVal;
    }

    /**
     * Hashes the same two fields that equals compares, keeping both consistent when databaseId
     * differs.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.contextName)
                .append(this.contextValue).toHashCode();
    }

    /**
     * Finds the row URI for a context by name only; the value takes no part in the lookup. The
     * contextName query parameter is added to the table URI, and the first row of the result
     * supplies its _ID, which is appended as a path segment, so id 7 yields the table URI followed
     * by /7. Returns null when no row comes back.
     */
    public static Uri uriForObject(PersonalAssistantContext personalAssistantContext, ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            Uri baseUri = DatabaseRecordMixins.baseUriForTable(PersonalAssistantContext.staticFactory());
            Uri.Builder uriBuilder = baseUri.buildUpon();
            uriBuilder = uriBuilder.appendQueryParameter("contextName", personalAssistantContext.getContextName());
            Uri recordsUri = uriBuilder.build();
            cursor = contentResolver.query(recordsUri, PersonalAssistantContext.staticColumnProjection(), null, null, staticFactory().getRecordInstance().defaultOrderBy());
            if (cursor.getCount() == 0) {
                return null;
            } else if (cursor.getCount() < 0) {
                // should raise an exception here.
                return null;
            }

            cursor.moveToFirst();
            int recordId = DatabaseRecordMixins.idFromCursor(cursor);

            baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
            Uri recordUri = baseUri.buildUpon().appendPath(Integer.toString(recordId)).build();

            return recordUri;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Because the lookup uses only the name, saving a context whose name already has a row updates
     * that row's value instead of adding a second row for the name. The _ID field writes nothing
     * into ContentValues, so the id is never sent on insert or update.
     */
    public void save(ContentResolver contentResolver) {
        ContentValues contentValues = DatabaseRecordMixins.valuesForRecord(this);
        Uri recordUri = uriForObject(this, contentResolver);
        if (recordUri == null) {
            Uri tableUri = tableUri();
            contentResolver.insert(tableUri, contentValues);
        } else {
            contentResolver.update(recordUri, contentValues, null, null);
        }
    }

    /**
     * Reads every row through the table URI, which carries no filter.
     */
    public static List<PersonalAssistantContext> allRecords(ContentResolver contentResolver) {
        Uri recordUri = staticFactory().getRecordInstance().tableUri();

        List<PersonalAssistantContext> records = DatabaseRecordMixins.allRecordsFromUri(recordUri, staticFactory(), contentResolver);

        return records;
    }

    /**
     * Same name-filtered query as uriForObject but with no sort order. Returns the first matching
     * record or null, and closes the cursor here after the record has been built.
     */
    public static PersonalAssistantContext personalAssistantContext(ContentResolver contentResolver, String contextName) {
        Cursor cursor = null;
        try {
            Uri baseUri = DatabaseRecordMixins.baseUriForTable(PersonalAssistantContext.staticFactory());
            Uri.Builder uriBuilder = baseUri.buildUpon();
            uriBuilder = uriBuilder.appendQueryParameter("contextName", contextName);
            Uri recordsUri = uriBuilder.build();
            cursor = contentResolver.query(recordsUri, PersonalAssistantContext.staticColumnProjection(), null, null, null);
            return firstPersonalAssistantContextFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only URIs with exactly two path segments are queried; any other shape returns null without
     * touching the resolver.
     */
    public static PersonalAssistantContext personalAssistantContext(Uri uri, ContentResolver contentResolver) {
        if (uri.getPathSegments().size() == 2) {
            PersonalAssistantContext personalAssistantContext = (PersonalAssistantContext) DatabaseRecordMixins.firstRecordFromUri(uri, staticFactory(), contentResolver);

            return personalAssistantContext;
        }
        return null;

    }

    /**
     * Returns null for a null or empty cursor. The cursor is not closed here, so the caller keeps
     * ownership of it.
     */
    public static PersonalAssistantContext firstPersonalAssistantContextFromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            return (PersonalAssistantContext) DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory()).get(0);
        }
        return null;
    }

    @Override
    public Uri tableUri() {
        // Base table URI without an id segment; save() inserts through it.
        Uri baseUri = DatabaseRecordMixins.baseUriForTable(staticFactory());
        return baseUri;
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public static final String TABLE_NAME = "personal_assistant_context";
    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        return null;
    }

    @Override
    public String indexColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    /**
     * Assigned at the end of the record-field static block, after all fields are registered.
     */
    private static String[] columnProjection;
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    private static final List<RecordField> recordFields;

    public static final String CONTEXT_NAME = "context_name";
    public static final String CONTEXT_VALUE = "context_value";

    static {
        // Field order here is context_name, context_value, _ID, and the projection built below
        // follows this list.
        recordFields  = new LinkedList<RecordField>();
        recordFields.add(new RecordFieldSet<PersonalAssistantContext>() {
            @Override
            public void assignFromCursorColumn(PersonalAssistantContext record, Cursor cursor, int columnIndex) {
                // Reads the column by index as text; a null column leaves contextName null.
                record.setContextName(cursor.getString(columnIndex));
            }

            @Override
            public String columnName() {
                return CONTEXT_NAME;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void writeToContentValues(PersonalAssistantContext record, ContentValues contentValues) {
                contentValues.put(columnName(), record.getContextName());
            }
        });
        recordFields.add(new RecordFieldSet<PersonalAssistantContext>() {
            @Override
            public void assignFromCursorColumn(PersonalAssistantContext record, Cursor cursor, int columnIndex) {
                record.setContextValue(cursor.getString(columnIndex));
            }

            @Override
            public String columnName() {
                return CONTEXT_VALUE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void writeToContentValues(PersonalAssistantContext record, ContentValues contentValues) {
                contentValues.put(columnName(), record.getContextValue());
            }
        });


        // Maps the _ID column into databaseId on read. Its write method is empty, so the database
        // assigns ids and they are never copied back from this object.
        recordFields.add(new RecordFieldSet<PersonalAssistantContext>() {

            @Override
            public String columnName() {
                return BaseColumns._ID;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursorColumn(PersonalAssistantContext contact, Cursor cursor, int columnIndex) {
                contact.setDatabaseId(cursor.getInt(columnIndex));
            }

            @Override
            public void writeToContentValues(PersonalAssistantContext record, ContentValues contentValues) {

            }
        });


        // Builds the projection only after every field is added; any field registered after this
        // line would be missing from every query.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }

    private static DatabaseRecordFactory databaseRecordFactory;
    static {
        // Each call returns a new, empty instance. Static helpers use it to reach instance methods
        // such as tableUri, defaultOrderBy and columnProjection.
        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new PersonalAssistantContext();
            }


        };
    }

    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }

    @Override
    public int getEndPointsFlags() {
        return 1;
    }

    @Override
    public int getSourcePointsFlags() {
        return 3;
    }

    /**
     * The record is itself the payload, so the same object is both stored and sent.
     */
    @Override
    public MessagePayload getMessagePayload() {
        return this;
    }

    @Override
    public String typeName() {
        return null;
    }

    /**
     * Unlike equals and hashCode, this also shows databaseId, which helps tell a saved row from an
     * unsaved copy.
     */
    @Override
    public String toString() {
        return "PersonalAssistantContext{" +
                "contextName='" + contextName + '\'' +
                ", contextValue='" + contextValue + '\'' +
                ", databaseId=" + databaseId +
                '}';
    }
}
