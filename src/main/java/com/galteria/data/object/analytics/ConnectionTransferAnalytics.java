/*
 * Counts bytes sent and received over one connection and how long it has run, and writes these
 * figures to the debug log. Until initializeTransferAnalytics has run, both start clocks are 0, so
 * the logged durations are the raw clock values rather than elapsed connection time.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.galteria.util.ALog;

public class ConnectionTransferAnalytics {
    private long bytesSent = 0;
    private long bytesReceived = 0;
    private long startTimeIgnoringSleep = 0;
    private long startTimeIncludingSleep = 0;

    public void incrementBytesSent(long count) {
        bytesSent += count;
    }

    public void incrementBytesReceived(long count) {
        bytesReceived += count;
    }


    public void saveTransferAnalytics(Context context) {
        // uptimeMillis stops during deep sleep while elapsedRealtime keeps counting, so the
        // realtime figure is never smaller than the uptime figure.
        ALog.d("Analytics_connection: Bluetooth Connection Transfer Analytics: sent,%d,received,%d,uptime,%d,realtime,%d",
                bytesSent, bytesReceived, SystemClock.uptimeMillis() - startTimeIgnoringSleep, SystemClock.elapsedRealtime() - startTimeIncludingSleep);

    }

    public void initializeTransferAnalytics() {
        bytesSent = 0;
        bytesReceived = 0;
        // Both start clocks are read together, so the two logged durations cover the same period.
        startTimeIgnoringSleep = SystemClock.uptimeMillis();
        startTimeIncludingSleep = SystemClock.elapsedRealtime();

    }
}
