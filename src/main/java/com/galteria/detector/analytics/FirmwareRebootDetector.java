/*
 * Detects firmware crashes by saving the last known boot and battery state and checking it after
 * each reboot. Battery-changed broadcasts refresh the saved charge and uptime, and they reveal a
 * reboot when elapsed realtime has gone backwards. A shutdown broadcast marks the state as a clean
 * shutdown. When a reboot is found while the saved state still says booted, with enough charge, a
 * crash entry and the ramoops log are written to the analytics log. Every read and write of the
 * state runs on the background handler, and register loads the saved state before it registers the
 * receiver.
 */
package com.galteria.detector.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;

import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.analytics.RamoopsLogHelper;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

public class FirmwareRebootDetector implements ManagedDetector {

    private IntentReceiver receiver;
    private Context context;
    private Handler handler;

    /**
     * Values of LastStateInformation.bootState; UNKNOWN is also what get returns when nothing has
     * been saved yet.
     */
    static final int BOOT_STATE_UNKNOWN = 0;
    static final int BOOT_STATE_RECEIVED_BOOT = 1;
    static final int BOOT_STATE_RECEIVED_SHUTDOWN = 2;

    /**
     * A saved charge below this, for example 4, keeps onBootCompletedReceived from logging a crash
     * for the following reboot.
     */
    private static final int MIN_VALID_CHARGE = 5;
    /**
     * Loaded once in register, then changed in place and saved by each handler, always on the
     * handler thread.
     */
    private LastStateInformation lastRecordedState;

    class IntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // onReceive hands the work to the background handler so all access to
            // lastRecordedState happens on that one thread; the times are read inside the posted
            // runnable, so they reflect when it runs rather than when the broadcast arrived.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    long systemTime = SystemClock.elapsedRealtime();

                    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                        ALog.d("FirmwareRebootDetector: ACTION_BATTERY_CHANGED");
                        int chargePercentage = SharedUtils.batteryPercentage(intent);
                        onBatteryChangedReceived(chargePercentage, currentTime, systemTime,
                                lastRecordedState, context);
                    } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                        ALog.d("FirmwareRebootDetector: ACTION_SHUTDOWN");
                        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                        // With a null receiver, registerReceiver just returns the current sticky
                        // battery intent, giving the charge at shutdown without waiting for a new
                        // broadcast.
                        Intent batteryStatus = context.registerReceiver(null, batteryFilter);
                        int chargePercentage = SharedUtils.batteryPercentage(batteryStatus);

                        onShutdownReceived(chargePercentage, currentTime, systemTime, lastRecordedState,
                                context);
                    }
                }
            });
        }
    }

    /**
     * Called only from onBatteryChangedReceived once a reboot is seen; after any crash logging it
     * records a fresh boot state, so later battery updates compare against the new uptime.
     */
    private void onBootCompletedReceived(int chargePercentage, long currentTime, long currentCpuTime,
                                         LastStateInformation state, Context context) {
        // The last recorded state was a boot with no shutdown since, at a usable charge: the firmware crashed
        if ((state.bootState == BOOT_STATE_RECEIVED_BOOT) && (state.lastCharge >= MIN_VALID_CHARGE)) {
            ALog.d("FirmwareRebootDetector: Recorded a firmware crash");
            AnalyticsLog.logFirmwareCrash(currentTime, CurrentDevice.getSoftwareVersion(),
                    state.lastCharge, state.lastChargeTime, chargePercentage,
                    context.getContentResolver());
            AnalyticsLog.logRamoops(currentTime, CurrentDevice.getSoftwareVersion(),
                    RamoopsLogHelper.getRamoopsLog(context), context.getContentResolver());
        }
        ALog.d("FirmwareRebootDetector: Setting state on boot, previous state: %d %d current state: %d %d",
                state.bootState, state.lastCharge, chargePercentage, currentTime);
        // bootState stays RECEIVED_BOOT through later battery updates, so only a shutdown
        // broadcast in between keeps the next reboot from counting as a crash.
        state.bootState = BOOT_STATE_RECEIVED_BOOT;
        state.lastCharge = chargePercentage;
        state.lastChargeTime = currentTime;
        state.lastCpuClockTime = currentCpuTime;
        state.save(context);
    }

    /**
     * Recording SHUTDOWN here is what lets the next detected reboot pass without a crash being
     * logged.
     */
    void onShutdownReceived(int chargePercentage, long currentTime, long currentCpuTime,
                            LastStateInformation state, Context context) {
        ALog.d("FirmwareRebootDetector: Shutdown received");
        state.bootState = BOOT_STATE_RECEIVED_SHUTDOWN;
        state.lastCharge = chargePercentage;
        state.lastChargeTime = currentTime;
        state.lastCpuClockTime = currentCpuTime;
        state.save(context);
    }

    // We do our own boot detection here: the elapsed realtime clock going backwards means the device rebooted.
    void onBatteryChangedReceived(int chargePercentage, long currentTime, long currentCpuTime,
                                  LastStateInformation state, Context context) {

        // Example: the saved uptime was 3,600,000 ms and the first battery broadcast after a
        // restart reports 40,000 ms, so the boot path runs.
        if (state.lastCpuClockTime > currentCpuTime) {
            onBootCompletedReceived(chargePercentage, currentTime, currentCpuTime, state, context);
        } else {
            ALog.d("FirmwareRebootDetector: onBatteryChangedReceived");
            // No reboot, so only the charge and the times are refreshed; bootState is left
            // unchanged.
            state.lastCharge = chargePercentage;
            state.lastChargeTime = currentTime;
            state.lastCpuClockTime = currentCpuTime;
            state.save(context);
        }
    }

    public FirmwareRebootDetector(Handler backgroundHandler, Context context) {
        this.context = context;
        this.handler = backgroundHandler;
    }

    /**
     * update does nothing, shouldUpdate and updateOnReconnect return false and updateFrequency
     * returns null; the detector works only through its broadcasts.
     */
    @Override
    public void onDisconnect() {

    }

    @Override
    public void update() {

    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override
    public boolean updateOnReconnect() {
        return false;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }

    @Override
    public void register() {
        handler.post(new Runnable() {


            @Override
            public void run() {
                // The state is loaded before the receiver exists, so every handler that runs later
                // sees a non-null object.
                lastRecordedState = LastStateInformation.get(context);
                receiver = new IntentReceiver();

                // Register for charging or shutdown intents
                IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                f.addAction(Intent.ACTION_SHUTDOWN);

                // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery
                // intent right away and the reboot check runs soon after each registration.
                context.registerReceiver(receiver, f);

            }
        });
    }

    @Override
    public void unregister() {
        // Posted on the same handler as register, so it runs after a pending registration; the
        // null check makes repeated calls do nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
    }

    /**
     * In-memory copy of the values kept in the LAST_STATE_PREFS file; the handlers change the
     * fields and then call save.
     */
    static class LastStateInformation {
        int bootState;
        int lastCharge;
        long lastChargeTime;
        long lastCpuClockTime;

        LastStateInformation(int bootState, int lastCharge, long lastChargeTime, long lastCpuClockTime) {
            this.bootState = bootState;
            this.lastCharge = lastCharge;
            this.lastChargeTime = lastChargeTime;
            this.lastCpuClockTime = lastCpuClockTime;
        }

        static final String LAST_STATE_PREFS = "com.galteria.detector.analytics.FirmwareRebootDetector.LastStateInformation";
        private static final String BOOT_STATE = "boot_state";
        private static final String LAST_CHARGE = "last_charge";
        private static final String LAST_CHARGE_TIME = "last_charge_time";
        private static final String LAST_CPU_CLOCK_TIME = "last_cpu_clock_time";

        void save(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(LAST_STATE_PREFS, 0);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putInt(BOOT_STATE, bootState);
            edit.putInt(LAST_CHARGE, lastCharge);
            edit.putLong(LAST_CHARGE_TIME, lastChargeTime);
            edit.putLong(LAST_CPU_CLOCK_TIME, lastCpuClockTime);
            // Mode 0 above is MODE_PRIVATE; apply updates the in-memory preferences at once and
            // writes to disk asynchronously.
            edit.apply();
        }

        static LastStateInformation get(Context context) {
            SharedPreferences prefs = context.getSharedPreferences(LAST_STATE_PREFS, 0);
            // The Long.MAX_VALUE default makes the first battery broadcast on a fresh install read
            // as a reboot, and the UNKNOWN boot state default keeps that reboot from being logged
            // as a crash.
            long lastCpuClockTime = prefs.getLong(LAST_CPU_CLOCK_TIME, Long.MAX_VALUE);
            int lastCharge = prefs.getInt(LAST_CHARGE, 0);
            long lastChargeTime = prefs.getLong(LAST_CHARGE_TIME, 0);
            int bootState = prefs.getInt(BOOT_STATE, BOOT_STATE_UNKNOWN);
            return new LastStateInformation(bootState, lastCharge, lastChargeTime, lastCpuClockTime);
        }
    }
}
