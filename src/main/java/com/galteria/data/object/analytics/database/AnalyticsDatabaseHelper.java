/*
 * Creates and versions the SQLite database behind the analytics provider, with one table per
 * record factory in AnalyticsDataContract, each built from CREATE TABLE text generated from the
 * record's fields. Each time the database opens, its size is capped. On upgrade, the tables
 * registered in mModifiedTables for versions newer than the old one are dropped, and onCreate then
 * recreates whatever is missing. On downgrade, every table is dropped and recreated, which loses
 * all stored rows.
 */
package com.galteria.data.object.analytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecord.DatabaseRecordFactory;
import com.galteria.olios.model.record.DatabaseRecord.RecordField;
import com.galteria.util.ALog;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * About 10 MB. Once the database reaches this size, writes throw SQLiteFullException, which
     * the provider catches.
     */
    private static final long MAXIMUM_DATABASE_SIZE = 10000000L;

    /**
     *  Track tables modified in new versions:
     *  [version changed -> class names of tables modified]
     */
    private HashMap<Integer, List<String>> mModifiedTables = new HashMap<Integer, List<String>>();

    /**
     * For fields [_id, name TEXT] on table t this yields "CREATE TABLE t ( \n_id INTEGER PRIMARY
     * KEY,\nname TEXT,\ndate_created LONG,\ndate_modified LONG\n);". A record's own _id field is
     * skipped so the column is not declared twice, and every table gets the two timestamp columns
     * the provider fills in.
     */
    private String createStatementForRecordFactory
            (DatabaseRecordFactory factory) {
        DatabaseRecord record = factory.getRecordInstance();
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE " + record.tableName() + " ( \n");
        builder.append("_id" + " INTEGER PRIMARY KEY,\n");
        for (RecordField entry : record.recordFields()) {
            if (entry.columnName().equals("_id")) {
                continue;
            }

            builder.append(entry.columnName() + " " + entry.createType() + ",\n");
        }
        builder.append("date_created" + " LONG,\n");
        builder.append("date_modified" + " LONG\n");

        builder.append(");");

        String createStatement = builder.toString();

        return createStatement;
    }

    public AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        ALog.d("Current DB Max size: %d", db.getMaximumSize());
        // setMaximumSize returns the limit actually applied, which SQLite rounds to a multiple of
        // the page size, so it may differ slightly from the constant.
        ALog.d("Database max size set to: %d", db.setMaximumSize(MAXIMUM_DATABASE_SIZE));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DatabaseRecordFactory factory : AnalyticsDataContract.getDatabaseTables()) {
            try {
                // There is no IF NOT EXISTS, so during an upgrade each table that was not dropped
                // fails here, the error is logged, and the table keeps its existing rows.
                db.execSQL(createStatementForRecordFactory(factory));
            }
            catch (SQLiteException e) {
                ALog.w("Problem creating database: %s", e,
                        factory.getRecordInstance().tableName());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ALog.d("onUpgrade -- old version: %d  new version: %d", oldVersion, newVersion);
        // Dropping must come before onCreate, so that changed tables are rebuilt with their new
        // columns.
        cleanTables(db, oldVersion);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all tables if this is a downgrade
        for (DatabaseRecordFactory factory : AnalyticsDataContract.getDatabaseTables()) {
            db.execSQL("DROP TABLE IF EXISTS " + factory.getRecordInstance().tableName());
        }
        onCreate(db);
    }

    private void cleanTables(SQLiteDatabase db, int oldVersion) {
        Set<Map.Entry<Integer, List<String>>> entries = mModifiedTables.entrySet();
        Iterator<Map.Entry<Integer, List<String>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<String>> entry = iterator.next();
            // With oldVersion 1, the entries for versions 2 and 3 both drop their tables. Going
            // from 2 to 3, only the entry for version 3 applies.
            if (entry.getKey() > oldVersion) {
                List<String> tablesToDrop = entry.getValue();
                for (String className : tablesToDrop) {
                    try {
                        // Each listed class must expose a public static no-argument staticFactory
                        // method, which is why invoke gets null. A class that fails to load or
                        // resolve is logged and its table is left in place.
                        Class<?> tableToClean = Class.forName(className);
                        Method factoryMethod = tableToClean.getMethod("staticFactory");
                        DatabaseRecordFactory factory =
                                (DatabaseRecordFactory) factoryMethod.invoke(null);
                        DatabaseRecord record = factory.getRecordInstance();
                        ALog.d("dropping table %s", record.tableName());
                        db.execSQL("DROP TABLE IF EXISTS " + record.tableName());
                    } catch (ReflectiveOperationException e) {
                        ALog.e(e.toString());
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        ALog.e(e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static final String DATABASE_NAME = "analytics_database";
    /**
     * Raising this number makes the next open run onUpgrade, and lowering it runs onDowngrade.
     */
    private static final int DATABASE_VERSION = 3;

}
