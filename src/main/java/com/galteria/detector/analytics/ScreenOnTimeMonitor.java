package com.galteria.detector.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.galteria.util.ALog;

/**
 * Counts how often the screen turned on and how long it stayed on since the last reset. Time is
 * elapsed realtime; an on period is added to the total when the screen turns off.
 */
public class ScreenOnTimeMonitor {

    private Context context;
    private ScreenStateReceiver receiver;
    long totalScreenOnTime = 0;
    long screenOnCount = 0;

    private boolean screenIsOn = false;
    /**
     * Elapsed realtime of the last screen on, or of the last reset while the screen stayed on.
     */
    private long screenOnSince = 0;

    public ScreenOnTimeMonitor(Context context) {
        this.context = context;
    }

    private class ScreenStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                ALog.d("ScreenOnTimeMonitor: screen on");
                screenOn(SystemClock.elapsedRealtime());
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ALog.d("ScreenOnTimeMonitor: screen off");
                screenOff(SystemClock.elapsedRealtime());
            }
        }
    }

    void screenOn(long time) {
        // A repeated screen on without a screen off in between is not counted again.
        if (!screenIsOn) {
            screenIsOn = true;
            screenOnSince = time;
            screenOnCount++;
        }
    }

    void screenOff(long time) {
        if (screenIsOn) {
            screenIsOn = false;
            totalScreenOnTime += time - screenOnSince;
        }
    }

    /**
     * Clears the time and count. A screen that is on now counts its time from the reset on.
     */
    void reset() {
        totalScreenOnTime = 0;
        screenOnCount = 0;
        if (screenIsOn) {
            screenOnSince = SystemClock.elapsedRealtime();
        }
    }

    public void register() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A screen already on at register is timed from now but not counted as a screen on.
        if (powerManager != null && powerManager.isInteractive() && !screenIsOn) {
            screenIsOn = true;
            screenOnSince = SystemClock.elapsedRealtime();
        } else if (powerManager != null && !powerManager.isInteractive()) {
            screenIsOn = false;
        }
        receiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
