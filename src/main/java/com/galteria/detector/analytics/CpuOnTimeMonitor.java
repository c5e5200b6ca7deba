/*
 * Measures time elapsed since the last reset on two clocks: uptime, which excludes deep sleep, and
 * elapsed realtime, which includes it. Before the first reset both bases are 0, so the getters
 * return time since boot.
 */
package com.galteria.detector.analytics;

import android.os.SystemClock;

public class CpuOnTimeMonitor {

    private long lastUptimeTime;
    private long lastRealtime;

    long getUptime() {
        return SystemClock.uptimeMillis() - lastUptimeTime;
    }

    long getRealtime() {
        return SystemClock.elapsedRealtime() - lastRealtime;
    }

    void reset() {
        lastUptimeTime = SystemClock.uptimeMillis();
        lastRealtime = SystemClock.elapsedRealtime();
    }
}
