/*
 * Carries the state of a media display: two text lines, a play position, a duration and a play
 * state. It works both as a message payload that can be parcelled and as the single row of the
 * "media_control" table. The static initializer builds five RecordField adapters, derives the
 * column projection from them through DatabaseRecordMixins, and creates the factory that the
 * shared helpers use to make blank instances. save and mediaControl treat the table as one row:
 * save updates all rows and inserts if none existed, and mediaControl reads the first row or
 * returns a stopped, empty default. The two nested interfaces describe playback callbacks and a
 * metadata source, but nothing in this class calls them.
 */
package com.galteria.data.object.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MediaControl extends MessagePayload implements DatabaseRecord {
    public static final String   TYPE_NAME    = "media-control";
    /**
     * Fixed so that serialized forms stay compatible when the class changes.
     */
    private static final long    serialVersionUID = -5850932116354485114L;

    public static final String TABLE_NAME = "media_control";

    public static final String TOP_TEXT = "top_text";
    public static final String BOTTOM_TEXT = "bottom_text";
    /**
     * The column is named "play_time" and holds mCurrentTime.
     */
    public static final String CURRENT_TIME = "play_time";
    public static final String DURATION = "duration";
    public static final String MEDIA_STATE = "media_state";


    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel parcel) {
            return unpackParcel(parcel);
        }

        @Override
        public MessagePayload[] newArray(int size) {
            // The array is created as MediaControl[], so it can hold only this class even though
            // its declared element type is MessagePayload.
            return new MediaControl[size];
        }
    }; 

    /**
     * A fresh object starts with empty text, current time -1, duration 0 and state Unknown. reset
     * uses Stopped instead of Unknown.
     */
    private String mTopText  = "";
    private String mBottomText  = "";
    /**
     * A fresh object and reset use -1 here, while the builder and the empty-table default in
     * mediaControl use 0.
     */
    private int mCurrentTime  = -1;
    private int mDuration  = 0;
    private MediaState mMediaState = MediaState.Unknown;

    public String getTopText() {
        return mTopText;
    }

    public void setTopText(String text) {
        this.mTopText = text;
    }

    public String getBottomText() {
        return mBottomText;
    }

    public void setBottomText(String text) {
        this.mBottomText = text;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public void setCurrentTime(int time) {
        this.mCurrentTime = time;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public MediaState getMediaState() {
        return mMediaState;
    }

    public void setMediaState(MediaState mediaState) {
        this.mMediaState = mediaState;
    }

    /**
     * Compares all five fields and accepts only the exact same class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        MediaControl that = (MediaControl) o;

        return new EqualsBuilder()
                .append(mCurrentTime, that.mCurrentTime)
                .append(mDuration, that.mDuration)
                .append(mTopText, that.mTopText)
                .append(mBottomText, that.mBottomText)
                .append(mMediaState, that.mMediaState)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal objects get equal hashes; 17
        // and 37 meet the builder's odd-number rule.
        return new HashCodeBuilder(17, 37)
                .append(mTopText)
                .append(mBottomText)
                .append(mMediaState)
                .append(mCurrentTime)
                .append(mDuration)
                .toHashCode();
    }

    /**
     * Stored through name() in a TEXT column and read back with valueOf, so renaming a constant
     * would make existing rows fail to load.
     */
    public enum MediaState {
        Playing,
        Paused,
        Stopped,
        Unknown
    }

    public interface MediaControlCallback {
        public void onConnectionStateChange(int state);
        public void onLoadMetadataCompleted();
        public void onPlaybackStatusChanged(int playbackState, int mediaDuration, byte position);
        public void takeAction(MediaControl mediaControl);
    }

    public interface MediaMetadataProvider {
        public void loadMetadata();
        public void registerCallback(MediaControlCallback callback);
        public void unregisterCallback();
        public String getMediaTitle();
        public String getMediaArtist();
        public int getMediaDuration();
        public int getCurrentPosition();
    }

    // --- DatabaseRecord code ---
    private static final List<RecordField> recordFields = new LinkedList<RecordField>();
    /**
     * Built from recordFields in the static block. The readers below look up columns by name, so
     * the order of this array does not affect them.
     */
    private static String[]                columnProjection;
    private static DatabaseRecordFactory   databaseRecordFactory;

    static {
        recordFields.add(new RecordField<MediaControl>() {
            @Override
            public String columnName() {
                return TOP_TEXT;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(MediaControl object, Cursor cursor) {
                // Finds the column by name, so the cursor's column order does not matter;
                // getColumnIndex returns -1 when the column is absent, so the cursor must include
                // it.
                object.setTopText(cursor.getString(cursor.getColumnIndex(columnName())));
            }

            @Override
            public void writeToContentValues(MediaControl object, ContentValues values) {
                values.put(columnName(), object.getTopText());
            }
        });

        recordFields.add(new RecordField<MediaControl>() {
            @Override
            public String columnName() {
                return BOTTOM_TEXT;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(MediaControl object, Cursor cursor) {
                object.setBottomText(cursor.getString(cursor.getColumnIndex(columnName())));
            }

            @Override
            public void writeToContentValues(MediaControl object, ContentValues values) {
                values.put(columnName(), object.getBottomText());
            }
        });

        recordFields.add(new RecordField<MediaControl>() {
            @Override
            public String columnName() {
                return CURRENT_TIME;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(MediaControl object, Cursor cursor) {
                // Read as an int to match the INTEGER column type declared above.
                object.setCurrentTime(cursor.getInt(cursor.getColumnIndex(columnName())));
            }

            @Override
            public void writeToContentValues(MediaControl object, ContentValues values) {
                values.put(columnName(), object.getCurrentTime());
            }
        });

        recordFields.add(new RecordField<MediaControl>() {
            @Override
            public String columnName() {
                return DURATION;
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public void assignFromCursor(MediaControl object, Cursor cursor) {
                object.setDuration(cursor.getInt(cursor.getColumnIndex(columnName())));
            }

            @Override
            public void writeToContentValues(MediaControl object, ContentValues values) {
                values.put(columnName(), object.getDuration());
            }
        });

        recordFields.add(new RecordField<MediaControl>() {
            @Override
            public String columnName() {
                return MEDIA_STATE;
            }

            @Override
            public String createType() {
                return "TEXT";
            }

            @Override
            public void assignFromCursor(MediaControl object, Cursor cursor) {
                // valueOf accepts only the exact name of one of the four constants, so a null or
                // unknown stored value fails here instead of mapping to Unknown.
                object.setMediaState(MediaState.valueOf(cursor.getString(cursor.getColumnIndex(columnName()))));
            }

            @Override
            public void writeToContentValues(MediaControl object, ContentValues values) {
                // Writes the constant's name, for example "Playing"; setMediaState accepts null,
                // and a null state would fail at this call.
                values.put(columnName(), object.getMediaState().name());
            }
        });

        // The projection comes from the five adapters, so adding an adapter above adds its column
        // here too.
        columnProjection = DatabaseRecordMixins.columnProjectionFromRecordFields(recordFields);

        databaseRecordFactory = new DatabaseRecordFactory() {
            @Override
            public DatabaseRecord getRecordInstance() {
                return new MediaControl();
            }
        };
    }

    @Override
    public Uri tableUri() {
        // The same URI is used by save, mediaControl and MediaControlLoader.getUri.
        return DatabaseRecordMixins.baseUriForTable(staticFactory());
    }

    @Override
    public String indexColumn() {
        return BaseColumns._ID;
    }

    @Override
    public String[] columnProjection() {
        return staticColumnProjection();
    }

    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {
        // Null means no ORDER BY, so row order is left to the database.
        return null;
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }

    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /**
     * Returns null for a null or empty cursor; otherwise it keeps the first converted row. The
     * caller closes the cursor.
     */
    private static MediaControl firstMediaControlFromCursor(Cursor cursor) {
        MediaControl result = null;
        if (cursor != null && cursor.getCount() > 0) {
            List<DatabaseRecord> objects = DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
            result = (MediaControl) objects.get(0);
        }
        return result;
    }

    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }

    /**
     * Uses a single-row scheme: the update touches every row, an insert follows only when nothing
     * was updated, and more than one updated row is logged and thrown as an error.
     */
    public void save(ContentResolver contentResolver) {
        ContentValues values = DatabaseRecordMixins.valuesForRecord(this);
        Uri uri = DatabaseRecordMixins.baseUriForTable(factory());
        // The null selection and arguments apply the update to all rows in the table.
        int update = contentResolver.update(DatabaseRecordMixins.baseUriForTable(factory()), values, null, null);
        if (update == 0) {
            contentResolver.insert(uri, values);
        } else if (update == 1) {
            // successfully updated
        } else if (update > 1) {
            String message = "Attempting to save MediaControl and there is more than one row in the table.";
            ALog.e(message);
            // The values have already been written to all of those rows before this throw.
            throw new RuntimeException(message);
        }
    }

    /**
     * Reads the first stored row and closes the cursor, and never returns null.
     */
    public static MediaControl mediaControl(ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(DatabaseRecordMixins.baseUriForTable(staticFactory()), staticColumnProjection(), null, null, null);
        MediaControl result = firstMediaControlFromCursor(cursor);

        if (cursor != null) {
            cursor.close();
        }

        if (result == null) {
            // The empty-table default is Stopped with time 0 and duration 0. That differs from a
            // new MediaControl, which is Unknown with time -1.
            result = MediaControlBuilder.aMediaControl()
                .setMediaState(MediaState.Stopped)
                .setBottomText("")
                .setTopText("")
                .setCurrentTime(0)
                .setDuration(0)
                .build();
        }
        return result;
    }

    /**
     * Clears the fields in memory only; nothing is stored until save is called.
     */
    public void reset() {
        setTopText("");
        setBottomText("");
        setCurrentTime(-1);
        setDuration(0);
        setMediaState(MediaState.Stopped);
    }

    @Override
    public String toString() {
        return "MediaControl{" +
                "topText='" + mTopText + '\'' +
                ", bottomText='" + mBottomText + '\'' +
                ", currentTime=" + mCurrentTime + '\'' +
                ", duration=" + mDuration + '\'' +
                ", playState=" + mMediaState +
                '}';
    }
}
