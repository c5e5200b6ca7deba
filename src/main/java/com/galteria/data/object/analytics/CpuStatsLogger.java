/*
 * Samples how long CPU core 0 has spent at two fixed frequencies, read from the kernel's cpufreq
 * time_in_state table, and derives a sleep figure from them. register stores the Context, creates
 * three PropertyAppender stores and feeds each a first sample. Each onUpdate feeds one more
 * sample. onSessionEnd takes a final sample, reads the three stored values, passes them to
 * AnalyticsLog with the software version, and then clears the stores. register must run before the
 * other methods, because the appender fields start as null.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CpuStatsLogger implements AnalyticsLogger {
    /**
     * The first token of each time_in_state line is compared exactly to this string, and on a
     * match the line's second token becomes the screen-off CPU time.
     */
    private static final String SCREEN_OFF_CPU_ON_ENTRY_VALUE = "300000";
    /**
     * A line whose first token equals this string supplies the screen-on time.
     */
    private static final String SCREEN_ON_ENTRY_VALUE = "800000";
    private static final String SCREEN_OFF_CPU_ON_PROPERTY_APPENDER_NAME = "CpuStatsUtils.ScreenOffCpuOn";
    private static final String SCREEN_ON_PROPERTY_APPENDER_NAME = "CpuStatsUtils.ScreenOn";
    private static final String SLEEP_APPENDER_NAME = "CpuStatsUtils.SleepTime";
    private PropertyAppender screenOffAppender;
    private PropertyAppender screenOnAppender;
    private PropertyAppender sleepAppender;
    private Context context;

    @Override
    public void onSessionEnd(Long currentTime) {
        ALog.d("CpuStatsLogger onSessionEnd");
        // Taking one last sample first makes the values read below cover time up to this call.
        onUpdate(currentTime);
        long timeWithCpuOnScreenOff = screenOffAppender.getProperyValue();
        long timeWithScreenOn = screenOnAppender.getProperyValue();
        long timeInSleep = sleepAppender.getProperyValue();

        AnalyticsLog.logCpuStats(currentTime, CurrentDevice.getSoftwareVersion(), timeInSleep, timeWithCpuOnScreenOff, timeWithScreenOn, context.getContentResolver());
        // Clearing after logging makes the next session start from empty stores.
        resetLogs();
    }

    @Override
    public void register(Context context) {
        ALog.d("CpuStatsLogger register");
        this.context = context;

        screenOffAppender = PropertyAppender.propertyAppenderForName(SCREEN_OFF_CPU_ON_ENTRY_VALUE, context);
        screenOnAppender = PropertyAppender.propertyAppenderForName(SCREEN_ON_PROPERTY_APPENDER_NAME, context);
        sleepAppender = PropertyAppender.propertyAppenderForName(SLEEP_APPENDER_NAME, context);

        // Seeds every store with a first sample, so a session has a starting reading before any
        // onUpdate.
        CpuStats cpuStats = currentValuesFromFile();
        screenOffAppender.addData(cpuStats.timeWithCpuOnScreenOff);
        screenOnAppender.addData(cpuStats.getTimeWithScreenOn());
        sleepAppender.addData(cpuStats.getTimeInSleep());
    }

    @Override
    public void onUpdate(Long currentTime) {
        ALog.d("CpuStatsLogger onUpdate");
        CpuStats cpuStats = currentValuesFromFile();
        screenOffAppender.addData(cpuStats.timeWithCpuOnScreenOff);
        screenOnAppender.addData(cpuStats.getTimeWithScreenOn());
        sleepAppender.addData(cpuStats.getTimeInSleep());
    }

    @Override
    public void resetLogs() {
        ALog.d("CpuStatsLogger resetLogs");
        screenOffAppender.clear();
        screenOnAppender.clear();
        sleepAppender.clear();
    }

    /**
     * Reads the table fresh on every call, and nothing is cached between samples.
     */
    protected CpuStats currentValuesFromFile() {
        ALog.d("CpuStatsLogger currentValuesFromFile");
        String fileLocation = "/sys/devices/system/cpu/cpu0/cpufreq/stats/";
        String fileName = "time_in_state";
        BufferedReader bufferedReader = null;
        // Both totals start at zero, so a missing line or an unreadable file leaves that figure at
        // 0.
        long timeWithCPUOnScreenOff = 0;
        long timeWithScreenOn = 0;
        try {
            FileInputStream in = new FileInputStream(new File(fileLocation, fileName));
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = bufferedReader.readLine()) != null) {
                // Lines are split on single spaces, and parts[1], the counter after the frequency
                // token, is parsed as a long.
                String parts[] = strLine.split(" ");
                // Lines for any other frequency are ignored, and if one frequency appears twice,
                // the last line wins.
                if (SCREEN_OFF_CPU_ON_ENTRY_VALUE.equals(parts[0])) {
                    timeWithCPUOnScreenOff = Long.parseLong(parts[1]);
                } else if (SCREEN_ON_ENTRY_VALUE.equals(parts[0])) {
                    timeWithScreenOn = Long.parseLong(parts[1]);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here, and the totals already parsed before the failure
            // are kept.
            ALog.e("Exception getting batterystats", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    ALog.e("Exception closing buffer", e);
                }
            }
        }
        // Sleep is whatever time since boot is left after the two counters. For example, an
        // elapsedRealtime of 10000 minus 3000 and 2000 gives 5000, and with no readable file it
        // equals the full elapsedRealtime. The counters are subtracted as read, with no unit
        // conversion.
        long timeInSleep = SystemClock.elapsedRealtime() - timeWithCPUOnScreenOff - timeWithScreenOn;
        return new CpuStats(timeInSleep, timeWithCPUOnScreenOff, timeWithScreenOn);
    }


    /**
     * Holds one immutable sample, and its fields are set only in the constructor.
     */
    public static class CpuStats {

        private long timeInSleep;
        private long timeWithCpuOnScreenOff;
        private long timeWithScreenOn;

        public CpuStats(long timeInSleep, long timeWithCpuOnScreenOff, long timeWithScreenOn) {
            this.timeInSleep = timeInSleep;
            this.timeWithCpuOnScreenOff = timeWithCpuOnScreenOff;
            this.timeWithScreenOn = timeWithScreenOn;
            ALog.d("CpuStats: %d, %d, %d", timeInSleep, timeWithCpuOnScreenOff, timeWithScreenOn);
        }

        public long getTimeInSleep() {
            return timeInSleep;
        }

        public long getTimeWithCpuOnScreenOff() {
            return timeWithCpuOnScreenOff;
        }

        public long getTimeWithScreenOn() {
            return timeWithScreenOn;
        }
    }

}
