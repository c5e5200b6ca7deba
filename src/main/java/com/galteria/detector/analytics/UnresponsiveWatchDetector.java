/*
 * Tracks battery level and time from battery-change broadcasts, and logs an unresponsive-watch
 * analytics event when a restart follows a long gap after a record that had enough charge.
 * register loads the last saved state from shared preferences on the handler thread, then listens
 * for battery changes. Each change is posted to the handler and compared with that state. A drop
 * in elapsed realtime marks a restart, which may log an event and always stores the new state;
 * otherwise the stored state is refreshed at most once per two-minute window.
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
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.util.concurrent.TimeUnit;

public class UnresponsiveWatchDetector implements ManagedDetector
{
    /**
     * Minimum last-recorded charge percentage for a restart to be logged.
     */
    final static int MIN_VALID_CHARGE = 5;
    /**
     * Wall-clock times below this value are treated as invalid, so the stored default of 0 never
     * passes.
     */
    final static long MIN_VALID_TIME = 1451606400000L; // Jan 1 2016
    /**
     * Minimum wall-clock time between the last record and a restart for an event to be logged.
     */
    final static long UNRESPONSIVE_WATCH_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
    final static long MIN_TIME_BETWEEN_PING_RECORDINGS = TimeUnit.MINUTES.toMillis(2);

    private IntentReceiver receiver;
    /**
     * Set by the first runnable that register posts, then mutated in place by battery callbacks
     * and saved after each change.
     */
    private LastStateInformation lastRecordedState;
    private Context context;
    private Handler handler;

    class IntentReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Elapsed realtime counts from boot and starts over on restart. Comparing it
                    // with the saved value is how a restart is told apart from an ordinary battery
                    // change.
                    long timestamp = SystemClock.elapsedRealtime();

                    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                    {
                        ALog.d("UnresponsiveWatchDetector: Battery change detected");

                        int percentage = SharedUtils.batteryPercentage(intent);

                        long now = System.currentTimeMillis();

                        onBatteryChangedReceived(now, percentage, timestamp, lastRecordedState, context);
                    }
                }
            });
        }
    }

    void onBatteryChangedReceived(long now, int charge, long cpuClockTime, UnresponsiveWatchDetector.LastStateInformation lastState, Context context)
    {
        // Elapsed time below the saved value means the device restarted since the last record.
        // With no saved state the stored value is Long.MAX_VALUE, so the first battery change
        // takes this path.
        if (lastState.lastCpuClockTime > cpuClockTime)
        {
            onBootCompletedReceived(now, charge, cpuClockTime, lastState, context);
        }
        else
        {
            ALog.d("UnresponsiveWatchDetector: Battery change detected");

            // Determine whether previous state should be overwritten
            if (Math.abs(now - lastState.lastChargeTime) <= MIN_TIME_BETWEEN_PING_RECORDINGS)
            {
                ALog.d("UnresponsiveWatchDetector: Battery change detected and ignored");
            }
            else
            {
                // A change within two minutes of the last record, in either direction of the wall
                // clock, is skipped and leaves the saved elapsed time alone. For example, a change
                // 90 s after the record is ignored and one 3 min after replaces it.
                lastState.lastChargeTime = now;
                lastState.lastCharge = charge;
                lastState.lastCpuClockTime = cpuClockTime;
                lastState.save(context);
            }
        }
    }


    private void onBootCompletedReceived(long now, int chargePercentage, long cpuClockTime, LastStateInformation lastState, Context context)
    {
        ALog.d("UnresponsiveWatchDetector: Boot received. Previous state: %d %d current state %d %d", lastState.lastCharge, lastState.lastChargeTime, chargePercentage, now);

        // All four checks must hold. Both wall-clock times must be valid, the last record must
        // have at least 5 percent charge, and at least 30 minutes must have passed. A last record
        // at 40 percent with the restart seen 45 minutes later is logged; 20 minutes later, or a
        // last charge of 3 percent, is not.
        if (lastState.lastChargeTime >= MIN_VALID_TIME &&
            now                      >= MIN_VALID_TIME &&
            lastState.lastCharge     >= MIN_VALID_CHARGE &&
            now - lastState.lastChargeTime >= UNRESPONSIVE_WATCH_TIMEOUT)
        {
            ALog.d("UnresponsiveWatchDetector: Detected a dead watch");

            AnalyticsLog.logUnresponsiveWatch(now, CurrentDevice.getSoftwareVersion(), lastState.lastCharge, lastState.lastChargeTime, chargePercentage, context.getContentResolver());
        }

        // Always update last state information
        lastState.lastChargeTime = now;
        lastState.lastCharge = chargePercentage;
        lastState.lastCpuClockTime = cpuClockTime;
        lastState.save(context);
    }

    public UnresponsiveWatchDetector(Handler handler, Context context)
    {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public Long updateFrequency()
    {
        return null;
    }

    @Override
    public void register()
    {
        // The state is loaded and the receiver registered inside one runnable. Battery callbacks
        // are posted to this same handler afterwards, so lastRecordedState is always set before
        // they run. Battery changes are sticky broadcasts, so registering also delivers the
        // current battery state at once.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Fetch the last state information pointer
                lastRecordedState = LastStateInformation.get(context);

                // Register ourself for battery changes
                receiver = new IntentReceiver();
                final IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                context.registerReceiver(receiver, filter);
            }
        });
    }

    @Override
    public void unregister()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check turns a repeated unregister, or one that runs before register's
                // runnable, into a no-op.
                if (receiver != null)
                {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });
    }

    @Override
    public boolean updateOnReconnect()
    {
        return false;
    }

    @Override
    public boolean shouldUpdate()
    {
        return false;
    }

    @Override
    public void update()
    {

    }

    @Override
    public void onDisconnect()
    {

    }

    /**
     * Last recorded charge percentage, its wall-clock time and the elapsed realtime at that
     * moment, kept in private shared preferences.
     */
    static class LastStateInformation
    {
        static final String LAST_STATE_PREFS = "com.galteria.detector.analytics.UnresponsiveWatchDetector.LastStateInformation";

        private static final String LAST_CHARGE_TIME = "last_charge_time";
        private static final String LAST_CHARGE = "last_charge";
        private static final String LAST_CPU_CLOCK_TIME = "last_cpu_clock_time";

        long lastChargeTime;
        int lastCharge;
        long lastCpuClockTime;

        LastStateInformation(int lastCharge, long lastChargeTime, long lastCpuClockTime)
        {
            this.lastCpuClockTime = lastCpuClockTime;
            this.lastCharge = lastCharge;
            this.lastChargeTime = lastChargeTime;
        }

        void save(Context context)
        {
            // Retrieve preferences
            SharedPreferences preferences = context.getSharedPreferences(LAST_STATE_PREFS, Context.MODE_PRIVATE);

            // Save the state
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(LAST_CHARGE, lastCharge);
            editor.putLong(LAST_CHARGE_TIME, lastChargeTime);
            editor.putLong(LAST_CPU_CLOCK_TIME, lastCpuClockTime);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following get sees the new values.
            editor.apply();
        }

        /**
         * Defaults for missing keys make the first battery change count as a restart (elapsed time
         * Long.MAX_VALUE). That first restart still logs nothing, because a charge time of 0 and a
         * charge of 0 both fail the validity checks.
         */
        static LastStateInformation get(Context context)
        {
            // Retrieve the SharedPrefs
            SharedPreferences preferences = context.getSharedPreferences(LAST_STATE_PREFS, Context.MODE_PRIVATE);

            // Retrieve data
            long lastCpuClockTime = preferences.getLong(LAST_CPU_CLOCK_TIME, Long.MAX_VALUE);
            int lastCharge = preferences.getInt(LAST_CHARGE, 0);
            long lastChargeTime = preferences.getLong(LAST_CHARGE_TIME, 0);

            return new LastStateInformation(lastCharge, lastChargeTime, lastCpuClockTime);
        }
    }
}
