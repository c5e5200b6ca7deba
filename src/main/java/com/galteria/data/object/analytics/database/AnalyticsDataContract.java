package com.galteria.data.object.analytics.database;

import android.net.Uri;

import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.olios.model.record.DatabaseRecord.DatabaseRecordFactory;

/**
 * Database contract for data provider.
 */
public class AnalyticsDataContract {
    /**
     * MIME type strings for a single row and for a set of rows.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.olio.data";
    /**
     * SCHEME part for data {@link Uri}
     */
    public static final String SCHEME = "content";
    /**
     * AUTHORITY part for data {@link Uri}.
     */
    public static final String AUTHORITY = "com.galteria.data.object.analytics.database.Data";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.olio.data";

    /**
     * Get the list of tables in the database.
     * @return An array of record factories, one per table.
     */
    public static DatabaseRecordFactory[] getDatabaseTables() {
        // Returns the live array, not a copy.
        return databaseTables;
    }

    /**
     * Replaces the record factories that define the tables of the database.
     */
    protected static void setDatabaseRecordFactories(DatabaseRecordFactory[] databaseTables) {
        // AnalyticsDataProvider builds its URI matchers from this list once, at class load. Tables
        // set after that are not routed by the provider.
        AnalyticsDataContract.databaseTables = databaseTables;
    }

    public static Uri contentUri(DatabaseRecordFactory dataObjectType) {
        return new Uri.Builder().scheme(AnalyticsDataContract.SCHEME).authority(
                AnalyticsDataContract.AUTHORITY).appendPath(
                dataObjectType.getRecordInstance().tableName()).build();
    }

    private static DatabaseRecordFactory[] databaseTables = {AnalyticsLog.staticFactory()};
}
