/*
 * Installs a process-wide handler for uncaught exceptions when the eager singleton is first
 * initialized, and keeps the previous default handler. On a crash it logs the error with the time,
 * the software version and the resolver from setContentResolver, which is read at crash time, then
 * hands the throwable to the previous handler in a finally block so logging cannot block that
 * hand-off.
 */
package com.galteria.olios.analytics;

import android.content.ContentResolver;

import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.state.CurrentDevice;

public class DefaultExceptionHandler {

    private static DefaultExceptionHandler ourInstance = new DefaultExceptionHandler();
    private Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler;
    private ContentResolver contentResolver;

    public void setContentResolver(final ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public static DefaultExceptionHandler getInstance() {
        return ourInstance;
    }

    private DefaultExceptionHandler() {
        originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                try {
                    AnalyticsLog.logError(System.currentTimeMillis(), CurrentDevice.getSoftwareVersion(), throwable, contentResolver);
                } finally {
                    try {
                        originalUncaughtExceptionHandler.uncaughtException(thread, throwable);
                    } catch (Exception e) {
                        // Reached when the saved handler is null or itself throws; the process
                        // still ends, with status 2.
                        System.exit(2);
                    }
                }
            }
        });

    }
}
