/*
 * Tracks battery charge sessions and writes them to analytics. At register, the current sticky
 * ACTION_BATTERY_CHANGED intent is read and passed to onRegister; after that, each broadcast is
 * handled on the background handler and passed to onBatteryUpdated. Both paths first rewrite the
 * status to FULL above 95% and to a custom very-low value at or below 5%. The current session is
 * kept in SharedPreferences through ChargeState. When a new status differs from the stored one,
 * the finished session is logged, a new one is stored, and the per-session monitors and loggers
 * are flushed and reset. Screen, CPU and notification counters are read and reset together each
 * time an instantaneous charge row is written.
 */
package com.galteria.detector.analytics;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;

import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.data.object.analytics.AlarmStatsHelper;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.analytics.AnalyticsLogger;
import com.galteria.data.object.analytics.BatteryStatsHelper;
import com.galteria.data.object.analytics.CpuStatsLogger;
import com.galteria.data.object.analytics.DeviceInfo;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.analytics.InterruptsLogger;
import com.galteria.data.object.analytics.KernelWakeLockUtils;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Monitors the device battery and logs a BatterySession to the analytics ContentProvider
 * when the charging session finishes.
 */
public class BatteryStatus implements ManagedDetector {


    /**
     * Supplied by the caller. Runs broadcast handling, stream-item logging and stream-item resets,
     * so posts from different paths run in the order they were posted.
     */
    private Handler mBackgroundHandler;
    private Context context;
    private ChargingObserver observer;
    /**
     * Created only when BuildConfig.LOG_WAKE_LOCKS is true, and every use below is guarded by the
     * same flag.
     */
    private DeviceInfoMonitor mDeviceInfoMonitor;
    private StreamItemStatsMonitor mStreamItemStatsMonitor;
    private ScreenOnTimeMonitor screenOnTimeMonitor;
    private CpuOnTimeMonitor cpuOnTimeMonitor;
    private PerChargeStreamItemStats perChargeStreamItemStats;
    /**
     * Time of the last instantaneous charge log. It starts at 0, so the first update after
     * construction passes the ten-minute check for any current wall-clock time.
     */
    private long lastTimeRecorded = 0;
    /**
     * A status change bypasses this gap. Otherwise, an update five minutes after the last log with
     * the same status writes no instantaneous row.
     */
    private static final long minTimeBetweenLogs = TimeUnit.MINUTES.toMillis(10);
    /**
     * Notified on each instantaneous log (onUpdate), at each session end (onSessionEnd) and on a
     * fresh session (resetLogs). The list is empty unless LOG_WAKE_LOCKS is set.
     */
    private final List<AnalyticsLogger> LOGGERS;
    /**
     * -2 never equals a status read with getIntExtra's -1 default, so the first broadcast always
     * passes the receiver's change check.
     */
    private int mPreviousStatus = -2;
    private int mBatteryPercentage = -1;
    // Custom status used when the battery is at or below 5%
    private static final int BATTERY_STATUS_VERY_LOW = 100;

    /**
     * Persisted session state in two groups of keys. The session start (status, time, percentage,
     * validity) is written by storeNewChargeSession only when a session begins. The last-recorded
     * time and percentage are written by storeLastUpdatedSession on every update.
     */
    static class ChargeState {
        static final String CHARGE_STATE_PREFS = "charge_state_preferences";
        private static final String SESSION_CHARGE_STATUS_KEY = "charge_status";
        private static final String SESSION_STARTING_TIME = "starting_time";
        private static final String SESSION_STARTING_BATTERY_PERCENTAGE = "starting_battery_percentage";

        private static final String LAST_RECORDED_TIME = "last_recorded_time";
        private static final String LAST_RECORDED_BATTERY_PERCENTAGE = "last_recorded_battery_percentage";
        private static final String SESSION_IS_VALID = "session_is_valid";

        // The current charging status (battery can be charging, discharging, unknown)
        int sessionChargeStatus;
        // The time in which this chargeState was stored
        long sessionStartingTime;
        // The battery percentage at the time this chargeState was stored
        int sessionStartingBatteryPercentage;
        // The time when this ChargeState was last updated
        long lastRecordedTime;
        // The battery percentage at the last time this ChargeState was updated
        int lastRecordedBatteryPercentage;
        // Whether this ChargeState holds valid values or not
        boolean isValid;

        /**
         * Keys that were never written come back as -1, and validity as false, so the first run
         * yields an invalid state and no session is logged from it.
         */
        static ChargeState getLastChargeState(Context context) {
            SharedPreferences preferences = context.getSharedPreferences(CHARGE_STATE_PREFS, Context.MODE_PRIVATE);
            ChargeState state = new ChargeState();
            if (preferences == null) {
                state.isValid = false;
                return state;
            }

            state.sessionStartingBatteryPercentage = preferences.getInt(SESSION_STARTING_BATTERY_PERCENTAGE, -1);
            state.sessionChargeStatus = preferences.getInt(SESSION_CHARGE_STATUS_KEY, -1);
            state.sessionStartingTime = preferences.getLong(SESSION_STARTING_TIME, -1);
            state.lastRecordedBatteryPercentage = preferences.getInt(LAST_RECORDED_BATTERY_PERCENTAGE, -1);
            state.lastRecordedTime = preferences.getLong(LAST_RECORDED_TIME, -1);
            state.isValid = preferences.getBoolean(SESSION_IS_VALID, false);

            return state;
        }

        /**
         * Leaves the last-recorded keys untouched. apply() updates the in-memory preferences at
         * once and writes to disk later, so a read that follows sees the new session.
         */
        static void storeNewChargeSession(Context context, int chargeStatus, int batteryPercentage, long startingTime) {

            SharedPreferences preferences = context.getSharedPreferences(CHARGE_STATE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(SESSION_CHARGE_STATUS_KEY, chargeStatus);
            editor.putInt(SESSION_STARTING_BATTERY_PERCENTAGE, batteryPercentage);
            editor.putLong(SESSION_STARTING_TIME, startingTime);
            editor.putBoolean(SESSION_IS_VALID, true);
            editor.apply();
        }

        /**
         * The startingTime parameter receives the update time, which onRegister later uses as the
         * end of the stored session.
         */
        static void storeLastUpdatedSession(Context context, int batteryPercentage, long startingTime) {

            SharedPreferences preferences = context.getSharedPreferences(CHARGE_STATE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(LAST_RECORDED_BATTERY_PERCENTAGE, batteryPercentage);
            editor.putLong(LAST_RECORDED_TIME, startingTime);
            editor.apply();
        }

        /**
         * Clears only the validity flag; the other keys keep their values. commit() writes
         * synchronously, and its failure is only logged.
         */
        static void deleteLastChargeState(Context context){
            SharedPreferences preferences = context.getSharedPreferences(CHARGE_STATE_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(SESSION_IS_VALID, false);
            if(!editor.commit()){
                ALog.w("Couldn't delete battery status");
            }
        }
    }

    /**
     * The set of loggers is fixed here for the object's lifetime.
     */
    public BatteryStatus(Context context, Handler backgroundHandler) {
        this.context = context;
        if (BuildConfig.LOG_WAKE_LOCKS) {
            mDeviceInfoMonitor = new DeviceInfoMonitor(context);
        }
        mBackgroundHandler = backgroundHandler;
        observer = new ChargingObserver();
        mStreamItemStatsMonitor = new StreamItemStatsMonitor(context, backgroundHandler);

        if (BuildConfig.LOG_WAKE_LOCKS) {
            // Arrays.asList gives a fixed-size list. InterruptsLogger comes from getInstance
            // rather than being constructed here.
            LOGGERS = Arrays.asList(new AnalyticsLogger[]{
                    new CpuStatsLogger(),
                    InterruptsLogger.getInstance()
            });
        } else {
            LOGGERS = new ArrayList<>();
        }
        screenOnTimeMonitor = new ScreenOnTimeMonitor(context);
        cpuOnTimeMonitor = new CpuOnTimeMonitor();
        perChargeStreamItemStats = new PerChargeStreamItemStats(context);
    }

    /**
     * Each counter is read before its reset, so the row covers the interval since the previous
     * reset and the next row starts from zero.
     */
    private void logInstantaneousCharge(long batteryTime, String firmwareVersion, int batteryPercentage, int chargingStatus, int temperature, ContentResolver contentResolver) {

        long realTime = cpuOnTimeMonitor.getRealtime();
        long uptime = cpuOnTimeMonitor.getUptime();
        cpuOnTimeMonitor.reset();

        long screenOnTime = screenOnTimeMonitor.totalScreenOnTime;
        long screenOnCount = screenOnTimeMonitor.screenOnCount;
        screenOnTimeMonitor.reset();

        int notificationCount = perChargeStreamItemStats.notificationCount;
        perChargeStreamItemStats.reset();


        AnalyticsLog.logInstantaneousCharge(batteryTime, firmwareVersion, batteryPercentage, chargingStatus, temperature, screenOnTime, screenOnCount, notificationCount, uptime, realTime, contentResolver);
    }

    /**
     * Registered only for ACTION_BATTERY_CHANGED; the work is moved off the receiver callback onto
     * mBackgroundHandler.
     */
    private class ChargingObserver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

                // The intent is captured and its status extra is rewritten inside the posted task,
                // not on the receiver's thread.
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {


                        // Example: at 97% the status becomes FULL whether the device is charging
                        // or discharging, and at 4% it becomes 100 (BATTERY_STATUS_VERY_LOW).
                        // Between 6% and 95% the reported status is kept.
                        if (SharedUtils.batteryPercentage(intent) > 95) {
                            intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
                        }
                        else if (SharedUtils.batteryPercentage(intent) <= 5) {
                            intent.putExtra(BatteryManager.EXTRA_STATUS, BATTERY_STATUS_VERY_LOW);
                        }

                        int statusKey = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                        int batteryPercentage = SharedUtils.batteryPercentage(intent);
                        // Forwards only when the status or the percentage differs from the last
                        // forwarded pair. Both fields are written only inside this posted task.
                        if(statusKey != mPreviousStatus || batteryPercentage != mBatteryPercentage) {
                            mPreviousStatus = statusKey;
                            mBatteryPercentage = batteryPercentage;
                            onBatteryUpdated(intent, System.currentTimeMillis(), context.getContentResolver());
                        }
                    }
                });

            }
        }
    }

    /**
     * Reads the stored session, records this update as the last seen point, and optionally writes
     * an instantaneous row. If the status changed from a valid stored session, it ends that
     * session and starts the next. If no valid session exists, it just starts one.
     */
    void onBatteryUpdated(Intent intent, long logTime, ContentResolver contentResolver) {
        ALog.d("BatteryStatus onBatteryUpdated");

        if (intent == null) {
            return;
        }

        int statusKey = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Statuses outside these four, such as not-charging or unknown, return before anything is
        // stored or logged.
        if (!(statusKey == BatteryManager.BATTERY_STATUS_CHARGING ||
                statusKey == BatteryManager.BATTERY_STATUS_DISCHARGING ||
                statusKey == BatteryManager.BATTERY_STATUS_FULL ||
                statusKey == BATTERY_STATUS_VERY_LOW)) {
            return;
        }

        int batteryPercentage = SharedUtils.batteryPercentage(intent);
        String firmwareVersion = CurrentDevice.getSoftwareVersion();

        // Only this snapshot's start fields and validity are used below, so the write on the next
        // line does not affect the comparisons.
        ChargeState lastChargeState = ChargeState.getLastChargeState(context);

        // Stored on every accepted update, so onRegister can later end a stale session at this
        // time and percentage.
        ChargeState.storeLastUpdatedSession(context, batteryPercentage, logTime);

        // Don't record this if the timeDiff since last logging and the current time is < minTimeBetweenLogs.
        // We also log if there is a charge state change. This is in case the battery state went from
        // FULL to DISCHARGING very quickly. Otherwise we would be missing a DISCHARGING charge state
        // session row in our DB.
        if (Math.abs(logTime - lastTimeRecorded) > minTimeBetweenLogs ||
            statusKey != lastChargeState.sessionChargeStatus) {

            // Math.abs means a wall clock set backwards by more than ten minutes also triggers a
            // log.
            lastTimeRecorded = logTime;

            ALog.d("BatteryStatus values: %d, %s, %d, %d, %d, %d",
                    logTime, firmwareVersion, batteryPercentage, statusKey, SharedUtils.temperature(intent), screenOnTimeMonitor.totalScreenOnTime);
            logInstantaneousCharge(logTime, firmwareVersion, batteryPercentage, statusKey, SharedUtils.temperature(intent), contentResolver);

            if (BuildConfig.LOG_WAKE_LOCKS) {
                AlarmStatsHelper.updateSavedAlarmStats(context);
                KernelWakeLockUtils.getInstance().getKernelWakeTotal();
                mDeviceInfoMonitor.getDeviceInfo();
            }

            for (AnalyticsLogger l : LOGGERS) {
                l.onUpdate(logTime);
            }
        }

        // write dumps to history if the charging status changed
        if (statusKey != lastChargeState.sessionChargeStatus) {
            if (statusKey == BatteryManager.BATTERY_STATUS_CHARGING) {
                DumpsysBatteryStatsHelper.getInstance().log("-discharging");
                DumpsysBatteryStatsHelper.getInstance().log("+charging");
            } else if(statusKey == BatteryManager.BATTERY_STATUS_DISCHARGING){
                DumpsysBatteryStatsHelper.getInstance().log("+discharging");
                DumpsysBatteryStatsHelper.getInstance().log("-charging");
            }
        }
        // Example: a stored DISCHARGING session starts at T0 at 80%, and an update arrives at T1
        // with CHARGING at 30%. That logs a DISCHARGING session lasting T1−T0 from 80% to 30%,
        // then stores a CHARGING session that starts at T1 at 30%.
        if (statusKey != lastChargeState.sessionChargeStatus && lastChargeState.isValid) {
            AnalyticsLog.logBatterySession(logTime,
                    firmwareVersion,
                    lastChargeState.sessionChargeStatus,
                    lastChargeState.sessionStartingTime,
                    logTime - lastChargeState.sessionStartingTime,
                    lastChargeState.sessionStartingBatteryPercentage,
                    batteryPercentage,
                    contentResolver);

            ChargeState.storeNewChargeSession(context, statusKey, batteryPercentage, logTime);

            // Posted to mBackgroundHandler before resetLogs posts the stream-item reset to the
            // same handler, so the stats are logged before they are cleared.
            logStreamItemsStatsInBackground(logTime, contentResolver, firmwareVersion);
            for (AnalyticsLogger l : LOGGERS) {
                l.onSessionEnd(logTime);
            }

            if (BuildConfig.LOG_WAKE_LOCKS) {
                logAlarmStats(logTime, contentResolver, firmwareVersion);

                AnalyticsLog.logBatteryStats(logTime, firmwareVersion, contentResolver);
                AnalyticsLog.logKernelWakelocks(logTime, firmwareVersion, contentResolver);

                DeviceInfo info = mDeviceInfoMonitor.getDeviceInfo();
                AnalyticsLog.logDeviceInfo(logTime, firmwareVersion, info, contentResolver);
            }
            resetLogs();
        }
        // When the stored state is invalid, the block above was skipped, so the first update only
        // opens a session without logging one.
        if (!lastChargeState.isValid) {
            // if there isn't a last valid charge state, then we should now have a valid charge state. Reset all the log.
            ChargeState.storeNewChargeSession(context, statusKey, batteryPercentage, logTime);
            for (AnalyticsLogger l : LOGGERS) {
                l.resetLogs();
            }
            resetLogs();
        }
    }

    private void logStreamItemsStats(long recordingTime, ContentResolver contentResolver, String firmwareVersion) {
        // Each stat becomes one row, keyed by package, type and category with its count.
        List<StreamItemStatsMonitor.StreamItemStat> streamItemStats = mStreamItemStatsMonitor.getStreamItemStatsList();
        for (StreamItemStatsMonitor.StreamItemStat streamItemStat : streamItemStats) {
            AnalyticsLog.logStreamItemsStats(recordingTime, firmwareVersion,
                    streamItemStat.getPackageName(), streamItemStat.getType(), streamItemStat.getCategory(),
                    streamItemStat.getCount(), contentResolver);
        }
    }

    /**
     * Runs on the background handler, the same thread that performs resetStats.
     */
    private void logStreamItemsStatsInBackground(final long recordingTime, final ContentResolver contentResolver, final String firmwareVersion) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                logStreamItemsStats(recordingTime, contentResolver, firmwareVersion);
            }
        });
    }

    /**
     * Clears every per-session accumulator once a session has been logged or a new one opened. The
     * wake-lock copies share one timestamp taken here.
     */
    private void resetLogs() {
        ALog.d("BatteryStatus resetLogs");

        if (BuildConfig.LOG_WAKE_LOCKS) {
            long currentTime = System.currentTimeMillis();

            DumpsysBatteryStatsHelper.getInstance().makeOlioDumpsysCopy(currentTime, context);
            DumpsysBatteryStatsHelper.getInstance().makeBatteryStatsCopy(currentTime, context);

            AlarmStatsHelper.resetTotalAlarmStats(context);
            BatteryStatsHelper.resetBatteryStats();

            KernelWakeLockUtils.getInstance().resetKernelWakeLocks();

            mDeviceInfoMonitor.clearSavedData();

        }
        // Posted rather than called directly so that it queues behind any stream-item logging
        // already posted.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mStreamItemStatsMonitor.resetStats();
            }
        });
    }

    /**
     * Updates come only from the battery broadcast; these polling hooks do nothing.
     */
    @Override
    public void update() {

    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public boolean updateOnReconnect() {
        return false;
    }

    /**
     * Unlike onBatteryUpdated, this path has no status filter and no ten-minute throttle. A stale
     * session is ended at its stored last-recorded time and percentage, not at the current values.
     * Example: a CHARGING session starts at 1000 ms and was last recorded at 5000 ms at 90%;
     * registering at 9000 ms while DISCHARGING logs a 4000 ms session ending at 90%.
     */
    void onRegister(Intent batteryStatus, Long currentBatteryTime, ContentResolver contentResolver) {
        ALog.d("BatteryStatus onRegister");

        // Loggers are registered before any session end or reset is sent to them.
        for (AnalyticsLogger l : LOGGERS) {
            l.register(context);
        }

        // if batteryStatus isn't null we handle it like a normal update
        if (batteryStatus != null) {

            ChargeState lastChargeState = ChargeState.getLastChargeState(context);

            String firmwareVersion = CurrentDevice.getSoftwareVersion();
            int statusKey = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int batteryPercentage = SharedUtils.batteryPercentage(batteryStatus);
            if (statusKey != lastChargeState.sessionChargeStatus &&
                    lastChargeState.isValid) {

                AnalyticsLog.logBatterySession(currentBatteryTime,
                        firmwareVersion,
                        lastChargeState.sessionChargeStatus,
                        lastChargeState.sessionStartingTime,
                        lastChargeState.lastRecordedTime - lastChargeState.sessionStartingTime,
                        lastChargeState.sessionStartingBatteryPercentage,
                        lastChargeState.lastRecordedBatteryPercentage,
                        contentResolver);

                ChargeState.storeNewChargeSession(context,
                        statusKey,
                        batteryPercentage,
                        currentBatteryTime);

                for (AnalyticsLogger l : LOGGERS) {
                    l.onSessionEnd(currentBatteryTime);
                }

                logStreamItemsStatsInBackground(currentBatteryTime, contentResolver, firmwareVersion);
                if (BuildConfig.LOG_WAKE_LOCKS) {
                    DeviceInfo info = mDeviceInfoMonitor.getDeviceInfo();
                    AnalyticsLog.logDeviceInfo(currentBatteryTime, firmwareVersion, info, contentResolver);

                    logAlarmStats(currentBatteryTime, contentResolver, firmwareVersion);
                    AnalyticsLog.logBatteryStats(currentBatteryTime, firmwareVersion, contentResolver);
                    AnalyticsLog.logKernelWakelocks(currentBatteryTime, firmwareVersion, contentResolver);
                }

                resetLogs();
            }

            if (!lastChargeState.isValid) {
                // if there isn't a last valid charge state, then we should now have a valid charge state. Reset all the log.
                ChargeState.storeNewChargeSession(context, statusKey, batteryPercentage, currentBatteryTime);

                for (AnalyticsLogger l : LOGGERS) {
                    l.resetLogs();
                }
                resetLogs();
            }

            // Written after the session handling, so the session-end row above used the previous
            // last-recorded values.
            ChargeState.storeLastUpdatedSession(context, batteryPercentage, currentBatteryTime);

            // Always writes an instantaneous row and resets the counters. lastTimeRecorded is not
            // updated here.
            logInstantaneousCharge(currentBatteryTime, firmwareVersion, batteryPercentage, statusKey, SharedUtils.temperature(batteryStatus), contentResolver);
        }
    }

    private void logAlarmStats(long currentTime, ContentResolver contentResolver, String firmwareVersion) {
        // Writes one alarm row per entry, all with the same time and firmware version.
        ArrayList<AlarmStatsHelper.AlarmStat> alarmStats = AlarmStatsHelper.getAlarmStats(context);
        for (AlarmStatsHelper.AlarmStat alarmStat : alarmStats) {
            AnalyticsLog.logAlarmStats(currentTime, firmwareVersion, alarmStat, contentResolver);
        }
    }

    /**
     * The order matters. The sticky intent is read and normalized first. The screen and
     * notification monitors are registered and the CPU clocks reset before onRegister reads them.
     * The receiver is registered last, after the stored state is settled.
     */
    @Override
    public void register() {
        if (BuildConfig.LOG_WAKE_LOCKS) {
            mDeviceInfoMonitor.startMonitoring();
        }

        // Register the battery tracker so we know when the battery is charging
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky battery intent without registering
        // anything. The result may be null, so each check below tests for it.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);

        if (batteryStatus != null && SharedUtils.batteryPercentage(batteryStatus) > 95) {
            batteryStatus.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        }
        else if (batteryStatus != null && SharedUtils.batteryPercentage(batteryStatus) <= 5) {
            batteryStatus.putExtra(BatteryManager.EXTRA_STATUS, BATTERY_STATUS_VERY_LOW);
        }

        screenOnTimeMonitor.register();
        perChargeStreamItemStats.register();

        cpuOnTimeMonitor.reset();

        onRegister(batteryStatus, System.currentTimeMillis(), context.getContentResolver());

        // Register a receiver so we know when charging begins
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering for a sticky action delivers the current intent to the observer, which then
        // goes through the receiver's change check.
        context.registerReceiver(observer, filter);
    }

    /**
     * The session state stays in SharedPreferences, so the next register compares against it.
     */
    @Override
    public void unregister() {
        if (BuildConfig.LOG_WAKE_LOCKS) {
            mDeviceInfoMonitor.stopMonitoring();
        }
        context.unregisterReceiver(observer);
        screenOnTimeMonitor.unregister();
        perChargeStreamItemStats.unregister();
    }
}
