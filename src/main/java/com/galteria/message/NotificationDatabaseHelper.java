/*
 * SQLite helper that creates the notifications table on first open and, when the schema version
 * rises, drops it and creates it again, discarding every stored notification.
 */
package com.galteria.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.util.ALog;

/**
 * Database helper for the notifications table, with the columns of
 * {@link com.galteria.communication.notifications.NotificationContract.Notifications}.
 */
public class NotificationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications";
    /**
     * Raising this number makes the next open call onUpgrade, which deletes every stored row
     * rather than migrating it.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * notificationID is not unique: several rows may carry the same id.
     */
    private static final String CREATE_TABLE_NOTIFICATIONS = "CREATE TABLE " + Notifications.TABLE_NAME
            + " (" + Notifications._ID + " INTEGER PRIMARY KEY,"
            + Notifications.COLUMN_NAME_NOTIFICATION_ID + " TEXT,"
            + Notifications.COLUMN_NAME_READ + " INTEGER,"
            + Notifications.COLUMN_NAME_DATE_CREATED + " INTEGER,"
            + Notifications.COLUMN_NAME_TYPE + " TEXT,"
            + Notifications.COLUMN_NAME_FUNCTIONALITY + " TEXT,"
            + Notifications.COLUMN_NAME_STREAM + " TEXT,"
            + Notifications.COLUMN_NAME_VIBRATION_TYPE + " TEXT,"
            + Notifications.COLUMN_NAME_DISPLAY_TYPE + " TEXT,"
            + Notifications.COLUMN_NAME_PACKAGE + " TEXT,"
            + Notifications.COLUMN_NAME_PRIORITY + " INTEGER,"
            + Notifications.COLUMN_NAME_OVERVIEW_TOP_TEXT + " TEXT,"
            + Notifications.COLUMN_NAME_OVERVIEW_BOTTOM_TEXT + " TEXT,"
            + Notifications.COLUMN_NAME_DATA + " BLOB);";

    public NotificationDatabaseHelper(Context context) {
        // A null cursor factory makes queries return the standard SQLite cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _ID is declared INTEGER PRIMARY KEY, which SQLite treats as an alias of the rowid, so
        // the id returned by an insert is the value stored in that column.
        db.execSQL(CREATE_TABLE_NOTIFICATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ALog.w("Upgrading notifications database from version %d to %d, which will destroy all old data",
                oldVersion, newVersion);
        // IF EXISTS keeps the drop from failing when the table is missing; onCreate then rebuilds
        // it empty with the current columns.
        db.execSQL("DROP TABLE IF EXISTS " + Notifications.TABLE_NAME);
        onCreate(db);
    }
}
