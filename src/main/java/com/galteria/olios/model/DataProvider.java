/*
 * Content provider that sends each URI to a storage strategy chosen by its table. A static
 * UriMatcher maps every table path, with or without a trailing row id, to an index into
 * mCacheStrategies. onCreate fills that array with one general database strategy and five
 * single-purpose ones, all sharing one database helper. query first lets each listed record claim
 * the URI through a custom handler, while insert, update and delete go straight to the matched
 * strategy and log their elapsed time. A delete that carries the clear-database parameter instead
 * empties every strategy's cache, which clearDatabase does before wiping the tables directly.
 */
package com.galteria.olios.model;

import static com.galteria.olios.model.DataContract.AUTHORITY;
import static com.galteria.olios.model.DataContract.SCHEME;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.data.object.alarm.Alarm;
import com.galteria.data.object.alarm.AlarmModel;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.data.object.location.OlioLocation;
import com.galteria.data.object.media.MediaControl;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.data.object.unit.FirmwareChange;
import com.galteria.data.object.unit.FirmwareProfile;
import com.galteria.data.object.unit.SoftwareChange;
import com.galteria.data.object.unit.SoftwarePackage;
import com.galteria.data.object.unit.SoftwareProfile;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.olios.model.strategies.CacheStrategy;
import com.galteria.olios.model.strategies.DatabaseStrategy;
import com.galteria.olios.model.strategies.PersonalAssistantContextStrategy;
import com.galteria.olios.model.strategies.SerializedRecordCacheStrategy;
import com.galteria.olios.model.strategies.SingleRowCacheStrategy;
import com.galteria.util.ALog;

public class DataProvider extends ContentProvider {

    public static final String OPERATION_PARAMETER = "operation";

    public static final String SHOULD_NOTIFY_KEY = "shouldNotify";
    public static final String OPERATION_DELETED = "deleted";
    public static final String OPERATION_INSERTED = "inserted";
    public static final String OPERATION_UPDATED = "updated";

    /**
     * delete checks only that this query parameter is present; its value is ignored.
     */
    private static final String CLEAR_DATABASE_PARAM = "clearDatabase";
    public static final String TYPE_NAME = "typeName";
    public static final String YES = "YES";
    public static final String NO = "NO";

    /**
     * Indices into mCacheStrategies; each must equal the position onCreate gives its strategy, or
     * a table is routed to the wrong strategy.
     */
    private static final int DATABASE_STRATEGY_INDEX = 0;
    private static final int BLUETOOTH_STATUS_STRATEGY_INDEX = 1;
    private static final int PAIRING_PROGRESS_STRATEGY_INDEX = 2;
    private static final int MEDIA_CONTROL_STRATEGY_INDEX = 3;
    private static final int SERIALIZED_RECORD_STRATEGY_INDEX = 4;
    private static final int PERSONAL_ASSISTANT_CONTEXT_STRATEGY_INDEX = 5;

    /**
     * NO_MATCH is -1, so a URI with no addURI entry indexes the strategy array at -1 and throws
     * ArrayIndexOutOfBoundsException. Every table in DataContract needs an entry below.
     */
    private static final UriMatcher mCacheStrategyUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table is registered twice: the bare path for the whole table, and path/# for one
        // row, where # matches a numeric segment. So .../<table>/42 reaches the same strategy as
        // .../<table>. Table names are read from record instances when the class loads.
        mCacheStrategyUriMatcher.addURI(AUTHORITY, BluetoothStatus.staticFactory().getRecordInstance().tableName(),
                BLUETOOTH_STATUS_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, BluetoothStatus.staticFactory().getRecordInstance().tableName() + "/#",
                BLUETOOTH_STATUS_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, PairingProgress.staticFactory().getRecordInstance().tableName(),
                PAIRING_PROGRESS_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, PairingProgress.staticFactory().getRecordInstance().tableName() + "/#",
                PAIRING_PROGRESS_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, MediaControl.staticFactory().getRecordInstance().tableName(),
                MEDIA_CONTROL_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, MediaControl.staticFactory().getRecordInstance().tableName() + "/#",
                MEDIA_CONTROL_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, SerializedRecord.staticFactory().getRecordInstance().tableName(),
                SERIALIZED_RECORD_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, SerializedRecord.staticFactory().getRecordInstance().tableName() + "/#",
                SERIALIZED_RECORD_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, PersonalAssistantContext.staticFactory().getRecordInstance().tableName(),
                PERSONAL_ASSISTANT_CONTEXT_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, PersonalAssistantContext.staticFactory().getRecordInstance().tableName() + "/#",
                PERSONAL_ASSISTANT_CONTEXT_STRATEGY_INDEX);


        // The remaining tables all share the general database strategy at index 0.
        mCacheStrategyUriMatcher.addURI(AUTHORITY, OlioLocation.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, OlioLocation.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, com.galteria.data.object.alarm.Alarm.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, com.galteria.data.object.alarm.Alarm.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);


        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwareChange.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwareChange.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwarePackage.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwarePackage.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwareProfile.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, SoftwareProfile.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, FileTransfer.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, FileTransfer.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, FirmwareChange.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, FirmwareChange.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, FirmwareProfile.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, FirmwareProfile.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, ANCSNotification.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, ANCSNotification.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, PhoneCallStatus.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, PhoneCallStatus.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, ActiveRemindMeLater.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, ActiveRemindMeLater.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

        mCacheStrategyUriMatcher.addURI(AUTHORITY, AlarmModel.staticFactory().getRecordInstance().tableName(),
                DATABASE_STRATEGY_INDEX);
        mCacheStrategyUriMatcher.addURI(AUTHORITY, AlarmModel.staticFactory().getRecordInstance().tableName() + "/#",
                DATABASE_STRATEGY_INDEX);

    }

    /**
     * Created in onCreate and passed to every strategy, so they all work on one database.
     */
    private OlioDatabaseHelper mDataHelper;

    private CacheStrategy[] mCacheStrategies;

    @Override
    public boolean onCreate() {
        // Built first because every strategy below takes it.
        mDataHelper = new OlioDatabaseHelper(getContext());

        ContentResolver contentResolver = getContext().getContentResolver();

        DatabaseStrategy databaseStrategy = new DatabaseStrategy(contentResolver,
                mDataHelper);
        // The three single-row strategies differ only in their record factory, which ties each one
        // to a single table.
        SingleRowCacheStrategy bluetoothStatusCacheStrategy = new SingleRowCacheStrategy(contentResolver,
                mDataHelper, BluetoothStatus.staticFactory());
        SingleRowCacheStrategy pairingProgressCacheStrategy = new SingleRowCacheStrategy(contentResolver,
                mDataHelper, PairingProgress.staticFactory());
        SingleRowCacheStrategy mediaControlCacheStrategy = new SingleRowCacheStrategy(contentResolver,
                mDataHelper, MediaControl.staticFactory());
        SerializedRecordCacheStrategy serializedRecordCacheStrategy = new SerializedRecordCacheStrategy(contentResolver,
                mDataHelper);
        PersonalAssistantContextStrategy personalAssistantContextStrategy = new PersonalAssistantContextStrategy(contentResolver,
                mDataHelper);

        // Array order must match the index constants: database 0, Bluetooth status 1, pairing
        // progress 2, media control 3, serialized records 4, assistant context 5.
        mCacheStrategies = new CacheStrategy[]{
                databaseStrategy,
                bluetoothStatusCacheStrategy,
                pairingProgressCacheStrategy,
                mediaControlCacheStrategy,
                serializedRecordCacheStrategy,
                personalAssistantContextStrategy
        };

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Timing starts before the custom handlers, but only the strategy path logs it.
        long curTime = SystemClock.elapsedRealtime();

        Cursor cursor;
        // The first record whose handleCustomUriQuery returns a cursor answers the query, so such
        // a URI needs no matcher entry.
        for (DatabaseRecord.DatabaseRecordFactory recordFactory : DataContract.getDatabaseTables()) {
            cursor = recordFactory.getRecordInstance().handleCustomUriQuery(uri, projection,
                    selection, selectionArgs, sortOrder);
            if (cursor != null) {
                return cursor;
            }
        }
        // Reached only when no record claimed the URI; the matcher code picks the strategy.
        CacheStrategy cacheStrategy = mCacheStrategies[mCacheStrategyUriMatcher.match(uri)];
        if (cacheStrategy == null) {
            ALog.e("Query CacheStrategy is null for uri: %s", uri);
        }

        cursor = cacheStrategy.query(uri, projection, selection, selectionArgs, sortOrder);
        // Comma-separated analytics line with the operation, the URI and the elapsed milliseconds.
        ALog.v("Analytics_new,major,db_query,minor,%s,time,%d", uri.toString(), (SystemClock.elapsedRealtime() - curTime));
        return cursor;
    }

    /**
     * Returns the URI the matched strategy reports for the new row; unlike query, no custom
     * handlers are tried.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ALog.d("insert %s", uri.toString());
        long curTime = SystemClock.elapsedRealtime();
        CacheStrategy cacheStrategy = mCacheStrategies[mCacheStrategyUriMatcher.match(uri)];
        Uri newUri;

        if (cacheStrategy == null) {
            ALog.e("Insert CacheStrategy is null for uri: %s", uri);
        }

        newUri = cacheStrategy.insert(uri, initialValues);
        ALog.d("Analytics_new,major,db_insert,minor,%s,time,%d", uri.toString(), (SystemClock.elapsedRealtime() - curTime));
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ALog.d("delete %s", uri.toString());
        int deletedRowCount;

        // Checked before any URI matching, because the URI built in clearDatabase has no table
        // path and would not match.
        String clearDatabase = uri.getQueryParameter(CLEAR_DATABASE_PARAM);

        if (clearDatabase != null) {
            // Drops every strategy's cached data and reports 0 rows whatever was removed;
            // selection and selectionArgs are ignored on this path.
            for (CacheStrategy cacheStrategy : mCacheStrategies) {
                cacheStrategy.clearCache();
            }
            deletedRowCount = 0;
        } else {
            long curTime = SystemClock.elapsedRealtime();
            CacheStrategy cacheStrategy = mCacheStrategies[mCacheStrategyUriMatcher.match(uri)];
            if (cacheStrategy == null) {
                ALog.e("Delete CacheStrategy is null for uri: %s", uri);
            }

            // Routed like insert; the count is whatever the strategy returns.
            deletedRowCount = cacheStrategy.delete(uri, selection, selectionArgs);
            ALog.d("Analytics_new,major,db_delete,minor,%s,time,%d", uri.toString(), (SystemClock.elapsedRealtime() - curTime));
        }

        return deletedRowCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        long curTime = SystemClock.elapsedRealtime();
        ALog.d("update called for uri: " + uri.toString());
        int updatedRowCount;

        // Same routing as insert and delete, with the elapsed time logged under db_update.
        CacheStrategy cacheStrategy = mCacheStrategies[mCacheStrategyUriMatcher.match(uri)];
        if (cacheStrategy == null) {
            ALog.e("Update CacheStrategy is null for uri: %s", uri);
        }

        updatedRowCount = cacheStrategy.update(uri, values, selection, selectionArgs);
        ALog.d("Analytics_new,major,db_update,minor,%s,time,%d", uri.toString(), (SystemClock.elapsedRealtime() - curTime));

        return updatedRowCount;
    }

    @Override
    public String getType(Uri uri) {
        // Always the directory type, even for a path/# row URI.
        return DataContract.CONTENT_TYPE;
    }

    /**
     * Wipes stored data in three steps: cached state through the provider, then every table listed
     * in DataContract, then the notifications table. The provider delete runs first, so the
     * strategies clear their caches before the rows are deleted.
     */
    public static void clearDatabase(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri clearDatabaseUri = new Uri.Builder().scheme(SCHEME).
                authority(AUTHORITY).
                appendQueryParameter(CLEAR_DATABASE_PARAM, CLEAR_DATABASE_PARAM).build();

        contentResolver.delete(clearDatabaseUri, null, null);

        int deletedRowsTotal;
        // Opens its own helper rather than the provider's and walks the table list from
        // DataContract, so a table missing from that list keeps its rows.
        OlioDatabaseHelper databaseHelper = new OlioDatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        for (DatabaseRecord.DatabaseRecordFactory recordFactory : DataContract.getDatabaseTables()) {
            DatabaseRecord databaseRecord = recordFactory.getRecordInstance();
            final String tableName = databaseRecord.tableName();
            // The where clause "1" matches every row, and the count of deleted rows is logged per
            // table.
            deletedRowsTotal = db.delete(tableName, "1", null);
            ALog.d("%s rows deleted from table '%s'", deletedRowsTotal, tableName);
        }

        db.close();

        // Notifications are not in DataContract's list, so NotificationContract clears them
        // through the resolver.
        int notificationsDeleted = NotificationContract.Notifications.clearDatabase
                (context.getContentResolver());
        ALog.d("%s rows deleted from table 'notifications'", notificationsDeleted);

    }
}
