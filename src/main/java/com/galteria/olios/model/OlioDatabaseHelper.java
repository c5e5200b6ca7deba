package com.galteria.olios.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.util.ALog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is an Android data base helper that creates all the tables for DataContract.getDatabaseTables().
 */
public class OlioDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this triggers onUpgrade or onDowngrade. A version that changes a table's columns
     * needs an entry in cleanTables keyed by the new version, or the old table survives the
     * upgrade.
     */
    private static final int DATABASE_VERSION = 31;
    private static final String DATABASE_NAME = "data_contract_database";

    /**
	 * Tables that will be reset every time the database is opened.
	 */
    private static DatabaseRecord.DatabaseRecordFactory[] databaseTablesToReset = { 
    	ANCSNotification.staticFactory(), 
	};

    /**
     * Maps a version number to the tables changed in it. It is filled on each cleanTables call.
     */
    HashMap<Integer, List<String>> mModifiedTables = new HashMap<>();

    public OlioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private String createStatementForRecordFactory(DatabaseRecord.DatabaseRecordFactory factory){
        DatabaseRecord record = factory.getRecordInstance();
        StringBuilder createTableString = new StringBuilder();
        // _id is always the first column, and date_created and date_modified are always the last
        // two, as LONG. Record fields with these names are skipped so no column is declared twice.
        createTableString.append("CREATE TABLE " + record.tableName() + " ( \n");
        createTableString.append("_id INTEGER PRIMARY KEY,\n");
        for (DatabaseRecord.RecordField field : record.recordFields()) {
            if (!field.columnName().equals("_id") &&
                    !field.columnName().equals("date_created") &&
                    !field.columnName().equals("date_modified")) {
                createTableString.append(field.columnName() + " " + field.createType() + ",\n");
            }
        }
        createTableString.append("date_created" + " " + "LONG,\n");
        createTableString.append("date_modified" + " " + "LONG\n");

        createTableString.append(");");

        return createTableString.toString();
    }

	/**
	 * When database is opened, an arbitrary number of tables will get deleted, as specified by {@link #databaseTablesToReset}
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		// Rows are deleted but the table is kept. This runs on every open, so these rows never
		// outlive a reopen.
		for (DatabaseRecord.DatabaseRecordFactory tableToReset : databaseTablesToReset) {
			String tableName = tableToReset.getRecordInstance().tableName() ;
	        db.delete(tableName, null, null);
		}
	}
	
    @Override
    public void onCreate(SQLiteDatabase database) {

        // Iterate through the list of tables and create them
        for (DatabaseRecord.DatabaseRecordFactory factory : DataContract.getDatabaseTables()) {
            // Each table gets its own try, so one failed CREATE doesn't stop the rest. On upgrade,
            // tables that were not dropped already exist and only log here.
            try {
                String createTable = createStatementForRecordFactory(factory);
                database.execSQL(createTable);
            } catch (SQLiteException e) {
                ALog.w("Problem creating database: %s", e, factory.getRecordInstance().tableName());
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        ALog.d("onUpgrade -- old version: %d  new version: %d", oldVersion, newVersion);
        // It is practice to make code modifications and then change the database version in the data
        // contract file. If a table was added, insert a mapping from the version number to
        // the name of the table that was added. If a table was deleted, add a row with the old version
        // number to the hashmap with a list that contains the name of the table that was deleted.
        // This allows onUpgrade to safely drop all of the tables that have changed.
        cleanTables(db, oldVersion);
        // call onCreate to run the updated version of the sql
        // failures for tables that already exist are only logged
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Downgrade drops every current table, so all stored data is lost.
        for (DatabaseRecord.DatabaseRecordFactory factory : DataContract.getDatabaseTables()) {
            String dropSQL = "DROP TABLE IF EXISTS " + factory.getRecordInstance().tableName();
            db.execSQL(dropSQL);
        }
        // recreate all of the tables
        onCreate(db);
    }

    private void cleanTables(SQLiteDatabase db, int oldVersion){
        // Each version holds one list, and a repeated put with the same key replaces the earlier
        // list.
        mModifiedTables.put(21, Arrays.asList("phone_call_status"));
        mModifiedTables.put(23, Arrays.asList("file_transfers"));
        mModifiedTables.put(24, Arrays.asList("ancs_notifications"));
        mModifiedTables.put(25, Arrays.asList("analytics_logs"));
        mModifiedTables.put(26, Arrays.asList("ancs_notifications"));
        mModifiedTables.put(27, Arrays.asList("ancs_notifications"));
        mModifiedTables.put(28, Arrays.asList("ancs_notifications"));
        mModifiedTables.put(29, Arrays.asList("bluetooth_status"));
        mModifiedTables.put(30, Arrays.asList("file_transfers"));
        mModifiedTables.put(31, Arrays.asList("active_remind_me_later"));

        Set<Map.Entry<Integer, List<String>>> set = mModifiedTables.entrySet();
        Iterator<Map.Entry<Integer, List<String>>> iter = set.iterator();
        while(iter.hasNext()){
            Map.Entry<Integer, List<String>> entry = iter.next();
            // Drops every table changed after oldVersion. Upgrading from 27 drops
            // ancs_notifications, bluetooth_status, file_transfers and active_remind_me_later.
            // Upgrading from 31 drops nothing.
            if(entry.getKey() > oldVersion){
                List<String> tablesToClean = entry.getValue();
                for (String table : tablesToClean){
                    try {
                        ALog.d("dropping table %s", table);
                        db.execSQL("DROP TABLE IF EXISTS " + table);
                    } catch (IllegalArgumentException e){
                        ALog.e(e.toString()); // write it to the log file
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
