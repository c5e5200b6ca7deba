/*
 * Builds analytics records as comma-separated lines, one category per tag, and stores each as a
 * row of the analytics table through a ContentResolver. Each public log method formats its own
 * fields, then the private log step appends the version and creation time, and insertLog turns the
 * tag and line into ContentValues via the static recordFields list. Reads go the other way: the
 * same field list maps cursor columns back onto fresh instances from the shared factory, and
 * jsonLogs groups lines by tag with the id range they span. clearLogsForPayload then deletes
 * exactly that id range.
 */
package com.galteria.data.object.analytics;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.olios.model.record.DatabaseRecord;
import com.galteria.olios.model.record.DatabaseRecordMixins;
import com.galteria.util.ALog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Log line record stored in the analytics table, bucketed by tag.
 */

public class AnalyticsLog implements DatabaseRecord {

    /**
     * Row cap for reads: defaultOrderBy appends it as a LIMIT, so queries using that order return
     * at most this many rows (20 unless changed), oldest ids first.
     */
    protected static int NUMBER_OF_RECORDS = 20;

    public static final String ERROR_TAG = "E_TAG";

    public static final String BLE_ERROR_TAG = "BLE_E";
    public static final int BLE_ERROR_CODE_PACKET_DROPPED = -2;
    public static final int BLE_ERROR_CODE_REGISTER_FOR_ANCS_FAILED = -3;
    public static final int BLE_ERROR_CODE_REGISTER_FOR_SERVICE_TREE_CHANGE_FAILED = -3;
    public static final int BLE_ERROR_CODE_SERVICE_DISCOVERY_FAILED = -4;
    public static final int BLE_ERROR_CODE_BLUETOOTH_OFF = -5;
    public static final int BLE_ERROR_CODE_DISCONNECT = -6;
    public static final int BLE_ERROR_CODE_REQUEST_ERROR = -7;
    public static final int BLE_ERROR_CODE_ANCS_REQUEST_DROPPED = -8;
    public static final int BLE_ERROR_CODE_OLIO_PACKET_DROPPED = -9;

    /* Log Tags used while logging */
    public static final String CPU_STATS_TAG = "CPU_STAT";
    public static final String WAKE_LOCK_TAG = "WAKE_LOCK_TAG";
    public static final String BATTERY_SESSION_TAG = "BATT";
    public static final String BATTERY_STATS_PARTIAL_TAG = "BATT_P_WL";
    public static final String BATTERY_STATISTICS_TAG = "BATT_STATS";
    public static final String INSTANTANEOUS_CHARGE_TAG = "CHG3";
    public static final String INSTANTANEOUS_BLUETOOTH_TAG = "BTC";
    public static final String INSTANTANEOUS_SOFTWARE_UPDATE_TAG = "UPDATE_EVT";
    public static final String BLUETOOTH_SESSION_TAG = "BTS";
    public static final String REMOTE_ACTION_TAG = "R_ACT";
    public static final String ALARM_STATS_TAG = "ALARM_STAT";
    public static final String DEVICE_INFO_TAG = "DEV_INFO";
    public static final String IRQ_STATS_TAG = "IRQ_STAT";
    public static final String STREAM_ITEM_STATS_TAG = "STREAM_STAT";
    public static final String UNRESPONSIVE_WATCH_EVENT = "UNRESP_WATCH";
    public static final String FIRMWARE_CRASH = "FW_CRASH";
    public static final String RAMOOPS_LOGS = "RO_LOGS";

    public static final String FIRMWARE_UPDATE_ADDED = "ADDED";
    public static final String FIRMWARE_UPDATE_REMOVED = "REMOVED";
    public static final String FIRMWARE_UPDATE_ERROR_APPLICATION_FAILED_TOO_MANY_TIMES = "UPDATE_FAILED_TOO_MANY_TIMES";
    public static final String FIRMWARE_UPDATE_DOWNLOAD_HASH_MISMATCH = "HASH_MISMATCH";

    /**
     * Filled only from the _id column when reading; it is never written on insert and plays no
     * part in equals or hashCode.
     */
    private int databaseId;
    private String logLine;
    private String tag;

    /**
     * Shared by every instance and filled once in the static block with the _id, tag and log_line
     * columns, in that order; recordFields() hands out this same list.
     */
    private static final List<RecordField> recordFields = new LinkedList<RecordField>();
    public static final String TABLE_NAME = "analytics_logs";
    public static final String LOG_LINE = "log_line";
    public static final String TAG = "tag";

    static {
        // Maps _id to databaseId when reading; since writeToContentValues adds nothing, values
        // built from these fields never set the id themselves.
        recordFields.add(new RecordFieldSet<AnalyticsLog>() {

            @Override
            public void assignFromCursorColumn(AnalyticsLog object, Cursor c, int columnIndex) {
                object.setDatabaseId(c.getInt(columnIndex));
            }

            @Override
            public String createType() {
                return "INTEGER";
            }

            @Override
            public String columnName() {
                return "_id";
            }

            @Override
            public void writeToContentValues(AnalyticsLog object,
                                             ContentValues values) {
                // we don't update the database id field
            }

        });


        // Tag column: read into tag and written from getTag, so rows can be selected by category
        // in logsOfType.
        recordFields.add(new RecordFieldSet<AnalyticsLog>() {


            @Override
            public void assignFromCursorColumn(AnalyticsLog object, Cursor c,
                                               int columnIndex) {
                object.setTag(c.getString(columnIndex));

            }

            @Override
            public String createType() {
                return "TEXT";
            }


            @Override
            public String columnName() {

                return TAG;
            }

            @Override
            public void writeToContentValues(AnalyticsLog object, ContentValues values) {
                values.put(columnName(), object.getTag());
            }


        });


        // Log line column: holds the full comma-separated text, including the version and
        // timestamp that log appends.
        recordFields.add(new RecordFieldSet<AnalyticsLog>() {

            @Override
            public void assignFromCursorColumn(AnalyticsLog object, Cursor c,
                                               int columnIndex) {
                object.setLogLine(c.getString(columnIndex));

            }

            @Override
            public String createType() {
                return "TEXT";
            }


            @Override
            public String columnName() {

                return LOG_LINE;
            }

            @Override
            public void writeToContentValues(AnalyticsLog object, ContentValues values) {
                values.put(columnName(), object.getLogLine());
            }


        });

    }

    private static String[] columnProjection;

    /**
     * Produces empty records; static methods use it both to build records from cursors and to
     * reach instance-only settings such as tableUri, columnProjection and defaultOrderBy.
     */
    private static DatabaseRecord.DatabaseRecordFactory databaseRecordFactory = new DatabaseRecord.DatabaseRecordFactory() {

        @Override
        public DatabaseRecord getRecordInstance() {
            return new AnalyticsLog();
        }
    };

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

    public String getLogLine() {
        return logLine;
    }

    public void setLogLine(String logLine) {
        this.logLine = logLine;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        // Equality looks only at logLine and tag, so two stored rows with different ids but the
        // same text and tag compare equal; hashCode uses the same two fields to stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsLog that = (AnalyticsLog) o;

        return new EqualsBuilder()
                .append(logLine, that.logLine)
                .append(tag, that.tag)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(logLine)
                .append(tag)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "AnalyticsLog{" +
                ", tag='" + getTag() +
                "'logLine='" + getLogLine() +
                "'}";
    }

    @Override
    public Uri tableUri() {
        return DatabaseRecordMixins.baseUriForAnalyticsTable(staticFactory());
    }

    /**
     * Returns null for every URI, so no custom query is answered by this record type.
     */
    @Override
    public Cursor handleCustomUriQuery(Uri uri, String[] projection,
                                       String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }


    /**
     * Returns rows whose tag equals the given one, ordered by defaultOrderBy and therefore capped
     * at NUMBER_OF_RECORDS rows with the lowest ids.
     */
    public static List<AnalyticsLog> logsOfType(String tag, ContentResolver cr) {
        Cursor cursor = null;
        try {
            cursor = cr.query(staticFactory().getRecordInstance().tableUri(),
                    staticFactory().getRecordInstance().columnProjection(),
                   /* selection */ AnalyticsLog.TAG + " = ?",
                   /* selectionArgs */ new String[]{tag},
                   /* sortOrder */ staticFactory().getRecordInstance().defaultOrderBy());

            // Records are built before the finally block runs, so the cursor is closed only after
            // it has been read, and also when the query or conversion throws.
            return DatabaseRecordMixins.recordsFromCursor(cursor, staticFactory());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * @param tag the tag under which to bucket a log
     * @param logTs log creation time
     * @param version the watch version string
     * @param logline the base logline to insert
     * @param cr the ContentResolver to use to interact with the db
     */
    private static void log(String tag, Long logTs, String version, String logline, ContentResolver cr) {
        // Appends version and creation time after the caller's fields; for example logline
        // "5,7,9", version "1.2" and logTs 1000 give "5,7,9,1.2,1000".
        String toInsert = String.format("%s,%s,%d", logline, version, logTs);
        insertLog(tag, toInsert, cr);
    }

    public static void logCpuStats(long logCreationTime, String version, long cpuActiveTime,
                                   long asymmetricScheduledCpuTime, long symmetricRequestedCpuTime,
                                   ContentResolver cr)  {

        // Three CPU times in the order active, asymmetric scheduled, symmetric requested.
        String toLog = String.format("%d,%d,%d", cpuActiveTime, asymmetricScheduledCpuTime,
                symmetricRequestedCpuTime);

        log(CPU_STATS_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logBatterySession(Long logCreationTime,
                                         String version, int batteryKey, long batteryStartTime,
                                         long batteryEndTime, int percBatteryStart,
                                         int percBatteryEnd, ContentResolver cr) {

        // Field order: key, start time, end time, start percentage, end percentage.
        String toLog = String.format("%d,%d,%d,%d,%d", batteryKey, batteryStartTime,
                batteryEndTime, percBatteryStart, percBatteryEnd);
        log(BATTERY_SESSION_TAG, logCreationTime, version, toLog, cr);


    }

    public static void logBatteryStats(Long logCreationTime,
                                       String version, ContentResolver cr) {
        // Each stat becomes its own row; any element that is not a PartialWakeLockLog is cast to
        // StatisticsSinceLastCharge, so another type here would throw ClassCastException.
        ArrayList<Object> statList = BatteryStatsHelper.getBatteryStats();
        for (Object stat : statList) {
            if (stat instanceof BatteryStatsHelper.PartialWakeLockLog) {
                BatteryStatsHelper.PartialWakeLockLog wakeLockLog = (BatteryStatsHelper.PartialWakeLockLog) stat;
                logBatteryStatsPartialLock(logCreationTime, version, wakeLockLog, cr);
            } else {
                BatteryStatsHelper.StatisticsSinceLastCharge statsSinceLastCharge = (BatteryStatsHelper.StatisticsSinceLastCharge) stat;
                logBatteryStatsStatisticsSinceLastChange(logCreationTime, version, statsSinceLastCharge, cr);
            }
        }
    }

    private static void logBatteryStatsPartialLock(Long logCreationTime,
                                                   String version, BatteryStatsHelper.PartialWakeLockLog partialWakeLockLog,
                                                   ContentResolver cr) {

        // Occurrence count, process name, total time; a comma inside the process name would shift
        // the later fields.
        String toLog = String.format("%d,%s,%d", partialWakeLockLog.getNumberOfOccurrences(),
                partialWakeLockLog.getProcessName(), partialWakeLockLog.getTotalTime());

        log(BATTERY_STATS_PARTIAL_TAG, logCreationTime, version, toLog, cr);
    }

    private static void logBatteryStatsStatisticsSinceLastChange(Long logCreationTime,
                                                                 String version, BatteryStatsHelper.StatisticsSinceLastCharge stat, ContentResolver cr) {

        // Seventeen values in fixed order; the on-battery flag and both percentages are written
        // with %s, the rest as integers.
        String toLog = String.format("%s,%s,%d,%s,%d,%s,%d,%d,%d,%d,%d,%d,%d," +
                        "%d,%d,%d,%d",
                stat.getSystemCharts(),
                stat.getCurrentlyOnBattery(), stat.getTimeOnBatteryRealtime(), stat.getTimeOnBatteryRealtimePercentage(), stat.getTimeOnBatteryUptime(), stat.getTimeOnBatteryUptimePercentage(),
                stat.getTotalRunRealtime(), stat.getTotalRunUptime(),
                stat.getScreenOnTime(), stat.getInputEvents(), stat.getScreenBrightnessesDarkTime(), stat.getScreenBrightnessesDimTime(),
                stat.getScreenBrightnessesMediumTime(), stat.getScreenBrightnessesLightTime(), stat.getScreenBrightnessesBrightTime(),
                stat.getTotalFullWakelockTime(), stat.getTotalPartialWakelockTime());


        log(BATTERY_STATISTICS_TAG, logCreationTime, version, toLog, cr);


    }

    public static void logBleError(Long logCreationTime, String version, int errorCode, String errorDescription, ContentResolver cr) {
        // Description comes before the code, so description "timeout" with code -7 yields
        // "timeout,-7"; commas in the description are not removed.
        String toLog = String.format("%s,%d", errorDescription, errorCode);
        log(BLE_ERROR_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logBluetoothSession(Long logCreationTime, String version, long disconnectTs, long connectTs, ContentResolver cr) {
        // Connect time is written before disconnect time, the reverse of the parameter order.
        String toLog = String.format("%d,%d", connectTs, disconnectTs);
        log(BLUETOOTH_SESSION_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logInstantaneousBluetooth(Long logCreationTime, String version, int bluetooth4ConnectionState, int bluetoothConnectionState, int radioState, ContentResolver cr) {
        // The general connection state is written first, then the bluetooth4 state, then the radio
        // state, which differs from the parameter order.
        String toLog = String.format("%d,%d,%d", bluetoothConnectionState, bluetooth4ConnectionState, radioState);
        log(INSTANTANEOUS_BLUETOOTH_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logInstantaneousCharge(Long logCreationTime, String version, int batteryLevel, int batteryStatus,
                                              int temperature, long screenOnTimeMillis, long screenOnCount,
                                              int streamItemsCount, long uptimeMillis, long realTimeMillis,
                                              ContentResolver cr) {
        // Status precedes level in the line although level is the earlier parameter.
        String toLog = String.format("%d,%d,%d,%d,%d,%d,%d,%d", batteryStatus, batteryLevel, temperature, screenOnTimeMillis,
                screenOnCount, streamItemsCount, uptimeMillis, realTimeMillis);
        log(INSTANTANEOUS_CHARGE_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logError(Long logCreationTime, String version, Throwable t, ContentResolver cr) {
        // Passes null request parameters, so only the stack trace is logged.
        AnalyticsLog.logError(logCreationTime, version, null, t, cr);
    }

    public static void logError(Long logCreationTime, String version, HashMap<String, String> requestParams,
                                Throwable t, ContentResolver cr) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        // Captures the full stack trace as text; a null throwable would throw here.
        t.printStackTrace(printWriter);
        printWriter.flush();
        StringBuilder sBuilder = new StringBuilder();

        // Each parameter becomes "key = value|" ahead of the trace, in HashMap iteration order,
        // which is not fixed.
        if(requestParams != null) {
            Iterator it = requestParams.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                sBuilder.append(pair.getKey() + " = " + pair.getValue() + "|");
            }
        }

        sBuilder.append(result.toString());
        // Newlines become '|', tabs and commas are dropped, so the whole error stays one
        // comma-free field before the version and time added by log.
        String toLog = sBuilder.toString().replace("\n", "|").replace("\t", "").replace(",", "");
        AnalyticsLog.log(ERROR_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logKernelWakelocks(Long logCreationTime, String version, ContentResolver cr) {
        // One row is written per kernel wake lock, all sharing the same creation time.
        HashMap<String, KernelWakeLock> wakeLocks = KernelWakeLockUtils.getInstance().getKernelWakeTotal();
        Iterator it = wakeLocks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            KernelWakeLock kw = (KernelWakeLock) pair.getValue();
            String toLog = String.format("%s,%d,%d,%d,%d,%d,%d,%d,%d,%d", kw.name, kw.activeCount, kw.eventCount, kw.wakeupCount,
                    kw.expireCount, kw.activeSince, kw.totalTime, kw.maxTime, kw.lastChange, kw.preventSuspendTime);
            log(WAKE_LOCK_TAG, logCreationTime, version, toLog, cr);
        }
    }

    public static void logInterrupts(Long logCreationTime, String version, String irqName, Long irqNumber, ContentResolver cr) {
        String toLog = String.format("%s,%d", irqName, irqNumber);
        log(IRQ_STATS_TAG, logCreationTime, version, toLog, cr);
    }

    public static void logRemoteActionResult(Long logCreationTime, String version, Long timeSent, Boolean success, String logline, ContentResolver cr) {
        // The Boolean prints as true, false or null through %s.
        String toLog = String.format("%d,%s,%s", timeSent, success, logline);
        log(REMOTE_ACTION_TAG, logCreationTime, version, toLog, cr);
    }


    public static void logDeviceInfo(Long curTimeMillis, String version,
                                     DeviceInfo deviceInfo, ContentResolver cr) {

        // Nineteen values; the ",,," after the gesture-off time leaves two empty columns before
        // the gesture high, medium and low times.
        String toLog = String.format("%d,%d,%d,%d,%d,%d,%d,%d,%s,%d,%d,%s,%d,,,%d,%d,%d,%d,%d,%d",
                //bluetooth
                deviceInfo.bluetoothConnectedTotalTime,
                deviceInfo.bluetoothDisconnectedTotalTime,
                deviceInfo.bluetoothOnTotalTime,
                deviceInfo.bluetoothOffTotalTime,
                //brightness
                deviceInfo.brightnessAutoTotalTime,
                deviceInfo.brightnessHighTotalTime,
                deviceInfo.brightnessLowTotalTime,
                deviceInfo.brightnessMediumTotalTime,
                //software update
                deviceInfo.isDownloadingSoftwareUpdate,
                //do not disturb
                deviceInfo.doNotDisturbOffTotalTime,
                deviceInfo.doNotDisturbOnTotalTime,
                deviceInfo.isDoNotDisturbEnabled,
                //gesture
                deviceInfo.gestureOffTotalTime,
                deviceInfo.gestureHighTotalTime,
                deviceInfo.gestureMedTotalTime,
                deviceInfo.gestureLowTotalTime,
                //tap
                deviceInfo.tapHighTotalTime,
                deviceInfo.tapMedTotalTime,
                deviceInfo.tapLowTotalTime
        );

        log(DEVICE_INFO_TAG, curTimeMillis, version, toLog, cr);
    }

    public static void logAlarmStats(Long curTimeMillis, String version,
                                              AlarmStatsHelper.AlarmStat alarmStat, ContentResolver cr) {

        // Package name first and the starter last, both as strings, with the five counts and times
        // between.
        String toLog = String.format("%s,%d,%d,%d,%d,%d,%s",
                alarmStat.packageName, alarmStat.totalTime,
                alarmStat.wakeupsCount,
                alarmStat.detailAlarmsCount, alarmStat.detailTotalTime,
                alarmStat.detailWakesCount,
                alarmStat.detailStartedBy);

        log(ALARM_STATS_TAG, curTimeMillis, version, toLog, cr);
    }

    public static void logStreamItemsStats(Long curTimeMillis,
                                           String version, String packageName, String streamType,
                                           String category, int numberOfItems, ContentResolver cr) {

        // Fields here are joined by ", " with a space, unlike the other categories.
        String toLog = String.format("%s, %s, %s, %d",
                packageName, streamType, category, numberOfItems);

        AnalyticsLog.log(STREAM_ITEM_STATS_TAG, curTimeMillis, version, toLog, cr);
    }

    public static void logInstantaneousSwUpdateStatus(Long curTimeMillis, String version,
                                                      String updateName, String updateVersion, int updateType,
                                                      int updateStatus, String event, long bytesDownloaded, long totalBytesToDownload,
                                                      ContentResolver cr) {

        String toLog = String.format("%s,%s,%d,%d,%s,%d,%d",
                updateName, updateVersion, updateType, updateStatus, event, bytesDownloaded, totalBytesToDownload);

        // Echoes the formatted line to the debug log before storing it.
        ALog.d("WatchTransfer: Loginstantaneousswupdate log line: %s", toLog);

        log(INSTANTANEOUS_SOFTWARE_UPDATE_TAG, curTimeMillis, version, toLog, cr);
    }

    public static void logUnresponsiveWatch(Long curTimeMillis,
                                            String version, int batteryPercentageWhenLogging,
                                            long batteryPercentageIncreaseTimestamp, int onChargePercentage,
                                            ContentResolver cr) {

        String toLog = String.format("%d,%d,%d",
                batteryPercentageWhenLogging, batteryPercentageIncreaseTimestamp, onChargePercentage);

        AnalyticsLog.log(UNRESPONSIVE_WATCH_EVENT, curTimeMillis, version, toLog, cr);
    }

    public static void logFirmwareCrash(Long curTimeMillis, String version,
                                        int batteryPercentageWhenLogging, long lastBootTimestamp,
                                        int batteryPercentageWhenAppOpening, ContentResolver cr) {

        String toLog = String.format("%d,%d,%d",
                batteryPercentageWhenLogging, lastBootTimestamp, batteryPercentageWhenAppOpening);

        AnalyticsLog.log(FIRMWARE_CRASH, curTimeMillis, version, toLog, cr);
    }

    public static void logRamoops(Long curTimeMillis, String version, String str, ContentResolver cr) {

        // Applies the same newline, tab and comma cleanup as logError so the dump fits in one
        // field; a null string would throw.
        String toLog = str.replace("\n", "|").replace("\t", "").replace(",", "");

        AnalyticsLog.log(RAMOOPS_LOGS, curTimeMillis, version, toLog, cr);
    }

    // Handles the actual insertion of the log from above
    private static void insertLog(String tag, String logline, ContentResolver cr) {
        // Writes every stored line to the debug log as well, tagged with its category.
        ALog.d("Analytics,%s,%s", tag, logline);
        AnalyticsLog l = new AnalyticsLog();
        l.setTag(tag);
        l.setLogLine(logline);

        // Builds insert values from recordFields, so only tag and log_line are supplied.
        ContentValues vals = DatabaseRecordMixins.valuesForRecord(l);
        cr.insert(l.tableUri(), vals);
    }

    // Returns the stored analytics logs grouped by tag, along with the id range they cover
    public static AnalyticsPayload jsonLogs(ContentResolver cr) {
        // Groups lines per tag in the order the rows come back; the returned ids are then used by
        // clearLogsForPayload to delete exactly what was sent.
        HashMap<String, List<String>> logMap = new HashMap<String, List<String>>();
        List<AnalyticsLog> logList = DatabaseRecordMixins.allRecordsFromUri(DatabaseRecordMixins.baseUriForAnalyticsTable(staticFactory()),
                staticFactory(), cr);


        AnalyticsPayload toReturn;

        if(logList != null && !logList.isEmpty()) {
            // The first and last rows are taken as the id range, which matches the true minimum
            // and maximum only when rows arrive in ascending id order.
            int minId = logList.get(0).getDatabaseId();
            int maxId = logList.get(logList.size() - 1).getDatabaseId();


            for (AnalyticsLog l : logList) {
                List<String> logLines = logMap.get(l.getTag());
                if (logLines == null) {
                    logLines = new LinkedList<String>();
                    logMap.put(l.getTag(), logLines);
                }
                logLines.add(l.getLogLine());
            }

            toReturn =  new AnalyticsPayload(logMap, minId, maxId);
        } else {
            // With no rows the payload carries an empty map and ids 0 and 0.
            toReturn =  new AnalyticsPayload(new HashMap<String, List<String>>(), 0, 0);
        }

        return toReturn;
    }

    // Clears all logs
    public static void clearAllLogs(ContentResolver cr) {
        cr.delete(DatabaseRecordMixins.baseUriForAnalyticsTable(staticFactory()), "", new String[]{});

    }

    // Deletes the logs whose ids fall within the payload's min and max ids, inclusively
    public static void clearLogsForPayload(AnalyticsPayload payload, ContentResolver cr) {
        // Inclusive range on _id; for a payload with ids 5 and 24, rows 5 through 24 are removed
        // and rows outside that range remain.
        String selection = String.format("%s >= ? and %s <= ?", "_id", "_id");
        String[] selectionArgs = new String[]{Integer.toString(payload.getMinId()), Integer.toString(payload.getMaxId())};
        cr.delete(DatabaseRecordMixins.baseUriForAnalyticsTable(staticFactory()), selection, selectionArgs);
    }


    @Override
    public String tableName() {
        return TABLE_NAME;
    }

    @Override
    public String defaultOrderBy() {

        // Produces "_id  ASC LIMIT  20" with the default cap, putting both the ascending order and
        // the row limit into the sort-order string.
        return String.format("%s %s %d", "_id", " ASC LIMIT ", NUMBER_OF_RECORDS);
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
     * Returns the one static array shared by all instances.
     */
    public static String[] staticColumnProjection() {
        return columnProjection;
    }

    @Override
    public List<RecordField> recordFields() {
        return recordFields;
    }


    /**
     * Gives static code the single shared factory that every instance also returns from factory().
     */
    public static DatabaseRecordFactory staticFactory() {
        return databaseRecordFactory;
    }

    @Override
    public DatabaseRecordFactory factory() {
        return staticFactory();
    }
}
