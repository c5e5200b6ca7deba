/*
 * Contract for analytics loggers: registration with a Context, log reset, and timed session-end
 * and update callbacks.
 */
package com.galteria.data.object.analytics;

import android.content.Context;

public interface AnalyticsLogger {
    void register(Context context);
    void resetLogs();
    void onSessionEnd(Long currentTime);
    void onUpdate(Long currentTime);

}
