/*
 * Static helpers with no shared fields. Three of them read charging state, level and temperature
 * from a battery-status Intent's extras. Others parse the last dot-separated number of a version
 * string, register a receiver, and map a transfer's string pause reason to an integer code. The
 * rest write a logcat dump on a background task and keep retail mode as a marker file.
 * setRetailMode creates or deletes the same external-storage file that bootInRetailMode tests, so
 * the flag survives restarts.
 */
package com.galteria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.galteria.communication.messages.files.TransferStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.comunication.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class SharedUtils {
    public static int getBuildNumberFromVersionString(String versionString) {
        int build = 0;
        try {
            // split takes a regex, so the dot is escaped. For "1.2.345" the tokens are "1", "2",
            // "345" and the result is 345. "1.2.beta" fails in parseInt, and a null string fails
            // in split; both return 0.
            String[] tokens = versionString.split("\\.");
            build = Integer.parseInt(tokens[tokens.length-1]);
        } catch (Exception e) {
            // unparsable version: fall back to 0
        }

        return build;
    }

    public static boolean isCharging(Intent batteryIntent) {
        // A missing status extra reads as -1, which matches neither constant, so the result is
        // false.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    public static int batteryPercentage(Intent batteryIntent) {
        // Scales the raw level to 0–100 with integer division. For level 50 on scale 200: 50 * 100
        // / 200 = 25. A missing scale counts as 100, so the level is taken as already a percent.
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 /
            batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public static int temperature(Intent batteryIntent) {
        // The extra is in tenths of a degree Celsius. 357 becomes 35.7, and the int cast truncates
        // it to 35.
        return (int) (batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f);
    }

    /**
     * Registers a receiver that only this app's own broadcasts, such as its PendingIntents, reach.
     */
    public static void registerNotExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // Context.RECEIVER_NOT_EXPORTED only exists from API 33. Older versions use the
        // two-argument overload, which passes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static int getPauseReasonFromTransferStatus(TransferStatus transferStatus) {
        // A null reason gives NOT_CHARGED, the same as "NOTCHARGED". Matching is case-sensitive,
        // and any unlisted string gives SHOULD_CONTINUE.
        int reason = FileTransfer.PAUSED_REASON_NOT_CHARGED;
        // A switch on a null String throws NullPointerException, so null must be handled here,
        // before the switch.
        if (transferStatus.getPausedReason() != null) {
            // update the paused status depending on the reason.
            switch (transferStatus.getPausedReason()) {
                case TransferStatus.PAUSED_REASON_NOT_ON_CHARGER:
                    reason = FileTransfer.PAUSED_REASON_NOT_ON_CHARGER;
                    break;

                case TransferStatus.PAUSED_REASON_LOW_CHARGE:
                    reason = FileTransfer.PAUSED_REASON_LOW_CHARGE;
                    break;

                case TransferStatus.PAUSED_REASON_TEMPERATURE:
                    reason = FileTransfer.PAUSED_REASON_TEMPERATURE;
                    break;

                case TransferStatus.PAUSED_REASON_ABOVE95_AND_SCREEN_ON:
                    reason = FileTransfer.PAUSED_REASON_ABOVE95_AND_SCREEN_ON;
                    break;

                case TransferStatus.PAUSED_REASON_NOT_CHARGED:
                    reason = FileTransfer.PAUSED_REASON_NOT_CHARGED;
                    break;

                case TransferStatus.PAUSED_REASON_NOT_CONNECTED:
                    reason = FileTransfer.PAUSED_REASON_NOT_CONNECTED;
                    break;

                default:
                    reason = FileTransfer.PAUSED_REASON_SHOULD_CONTINUE;
            }
        }

        return reason;
    }

    public static void dumpLogcat() {
        // The file write and the stderr read block, so they run off the calling thread. The caller
        // returns at once and never sees the result.
        AsyncTask<Void, Void, Void> dumpLogcatAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Process dumpLogcatProcess = null;
                try {
                    // -d dumps the current buffer and exits, and -f writes it to a file named by
                    // the current time in milliseconds.
                    dumpLogcatProcess = Runtime.getRuntime().exec("logcat -d -v threadtime -f "
                        + Environment.getExternalStorageDirectory()
                        + File.separator + "olio" + File.separator
                        + System.currentTimeMillis() + ".log");

                    // Only stderr is read, since -f sends the log itself to the file. Any error
                    // text logcat prints is copied into the app's own log.
                    BufferedReader bufferedLogcatReader = new BufferedReader(new InputStreamReader(
                        dumpLogcatProcess.getErrorStream()));
                    try {
                        String line = null;
                        while ((line = bufferedLogcatReader.readLine()) != null) {
                            ALog.d(line);
                        }
                    } finally {
                        bufferedLogcatReader.close();
                    }
                } catch (IOException e) {
                    ALog.e("Exception writing logcat", e);
                } finally {
                    // This is still null when exec threw, so only a started process is destroyed.
                    if (dumpLogcatProcess != null) {
                        dumpLogcatProcess.destroy();
                    }
                }
                return null;
            }
        };
        dumpLogcatAsyncTask.execute();
    }

    public static boolean bootInRetailMode(Context context) {
        // The marker's directory name comes from a string resource, so this path must match the
        // one built in setRetailMode.
        File indicatorFile = new File(Environment.getExternalStorageDirectory() + File.separator +
                context.getResources().getString(R.string.base_file_directory), "retail_mode_on");
        if (indicatorFile != null && indicatorFile.exists()) {
            return true;
        }
        return false;
    }

    public static void setRetailMode(boolean isRetailMode, Context context) {
        File indicatorFile = new File(Environment.getExternalStorageDirectory() + File.separator +
                context.getResources().getString(R.string.base_file_directory), "retail_mode_on");
        if (isRetailMode) {
            if (indicatorFile != null && !indicatorFile.exists()) {
                try {
                    indicatorFile.createNewFile();
                } catch (IOException e) {
                    ALog.e("Could not create retail mode indicator file.");
                }
            }
        } else {
            if (indicatorFile != null && indicatorFile.exists()) {
                indicatorFile.delete();
            }
        }

        // The broadcast is sent whether or not the marker file was actually created or deleted.
        // Its boolean extra carries the requested state, not the file's.
        ALog.d("Sending broadcast for RetailMode %s", isRetailMode ? "ON" : "OFF");
        context.sendBroadcast(new Intent("com.oliodevices.assist.intent.action.RETAIL_MODE")
                .putExtra("retail_mode_state", isRetailMode));
    }
}
