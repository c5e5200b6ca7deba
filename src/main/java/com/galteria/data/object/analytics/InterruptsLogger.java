/*
 * Reads the kernel's per-CPU interrupt counters from /proc/interrupts, sums each line's counters
 * across CPUs, and feeds the sum into a persistent PropertyAppender named after the line's last
 * field. A periodic update only adds to the running totals. The end of a session also writes each
 * total to the analytics log and then zeroes it. A reset zeroes the totals without logging.
 * register must be called first, because the appenders and the log both use the stored Context.
 */
package com.galteria.data.object.analytics;

import android.content.Context;

import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * A logger that appends interrupts data to the Analytics content provider.
 */
public class InterruptsLogger implements AnalyticsLogger {

    private static InterruptsLogger mInstance = null;
    /**
     * Set by register and null until then; every update passes it on to PropertyAppender and the
     * content resolver.
     */
    private Context mContext;

    private InterruptsLogger() {
    }

    public static InterruptsLogger getInstance() {
        if (mInstance == null) {
            mInstance = new InterruptsLogger();
        }
        return mInstance;
    }

    @Override
    public void register(Context context) {
        mContext = context;
    }

    @Override
    public void onUpdate(Long now) {
        updateAppenders(now, false, false);
    }

    @Override
    public void onSessionEnd(Long now) {
        updateAppenders(now, true, true);
    }

    private void updateAppenders(Long now, boolean clearLogs, boolean recordLogs) {
        BufferedReader interruptFileReader = null;
        try {
            interruptFileReader = new BufferedReader(new FileReader(INTERRUPTS_FILE));
            String interruptLine;
            String delims = "[ :]+";
            // Holds one counter column until a line starting with CPU sets the real count.
            int cpuCount = 1;
            while ((interruptLine = interruptFileReader.readLine()) != null) {
                // Trimmed and split on runs of spaces and colons. For example, "  29:  1502  GIC
                // arch_timer" gives [29, 1502, GIC, arch_timer]: fields[1..cpuCount] are the
                // per-CPU counters and fields[cpuCount + 2] the property name.
                String[] fields = interruptLine.trim().split(delims);

                // The header line names one counter column per CPU.
                if (fields[0].startsWith("CPU")) {
                    // A header such as "CPU0 CPU1 CPU2 CPU3" gives 4.
                    cpuCount = fields.length;
                    continue;
                }

                // Ignore lines that don't have a minimum number of fields,
                // as they won't have an IRQ name.
                if (fields.length < cpuCount + 3) {
                    ALog.w("Invalid /proc/interrupts line.");
                    continue;
                }

                // With four CPUs, "29: 1 2 3 4 GIC arch_timer" splits into seven fields, so the
                // name is fields[6] and the count is 1+2+3+4 = 10.
                String name = fields[cpuCount + 2];
                long count = 0;
                for (int i = 1; i <= cpuCount; i++) {
                    count += Long.parseLong(fields[i]);
                }
                PropertyAppender interruptAppender = PropertyAppender
                        .propertyAppenderForName(name, mContext);
                ALog.d("Adding IRQ: %s-%s", name, count);
                interruptAppender.addData(count, now);
                // Logging comes before clearing, so the logged value is the total that includes
                // this reading.
                if (recordLogs) {
                    AnalyticsLog.logInterrupts(now, CurrentDevice.getSoftwareVersion(), name,
                            interruptAppender.getProperyValue(), mContext.getContentResolver());
                }
                if (clearLogs) {
                    interruptAppender.clear();
                }
            }
        } catch (FileNotFoundException e) {
            ALog.e("Could not find interrupt file.", e);
        } catch (IOException e) {
            ALog.e("Could not read interrupt file.", e);
        } finally {
            if (interruptFileReader != null) {
                try {
                    interruptFileReader.close();
                } catch (IOException e) {
                    ALog.e("Could not close interrupt file.", e);
                }
            }
        }
    }

    @Override
    public void resetLogs() {
        // Time zero makes addData store the current counter as the new baseline, and clear then
        // zeroes the total, so the next update adds only the growth since this reset.
        updateAppenders(new Long(0), true, false);
    }

    private static final String INTERRUPTS_FILE = "/proc/interrupts";
}
