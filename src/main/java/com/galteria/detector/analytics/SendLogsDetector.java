/*
 * Uploads pending analytics logs from the watch to the phone while the device is in a suitable
 * power state. update, which reports a twenty-minute frequency and asks to run on reconnect,
 * schedules a send through a recovery timer after a short delay. The scheduled task builds a
 * payload from the analytics log and enqueues it with the request manager. Those logs are cleared
 * on success, and the next send is scheduled whether or not it succeeded, so sending repeats until
 * nothing is left or the power conditions fail. postLogsTask marks a send as scheduled or in
 * flight and blocks a second one, and register must run before update or shouldUpdate because it
 * sets up the timer and the power manager they use.
 */
package com.galteria.detector.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.analytics.AnalyticsPayload;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.MockedPowerUtilities;
import com.galteria.util.RecoveryTimer;
import com.galteria.util.SharedUtils;

import java.util.concurrent.TimeUnit;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class SendLogsDetector implements ManagedDetector {

    private static final String SEND_LOGS_DETECTOR_ALARM_TAG = "com.galteria.send-logs-detector-alarm";
    /**
     * Delay before a scheduled send runs; the power conditions are checked again when it fires.
     */
    private static final long RESEND_DELAY = TimeUnit.SECONDS.toMillis(5);

    private RecoveryTimer postLogsTimer;
    private Context context;

    private Handler mBackgroundHandler;

    public SendLogsDetector(Context context, Handler backgroundHandler) {
        this.context = context;
        this.mBackgroundHandler = backgroundHandler;
        postLogsTimer = new RecoveryTimer(SEND_LOGS_DETECTOR_ALARM_TAG, false);
    }

    /**
     * Waits two seconds and writes to the battery stats log only if the watch is still
     * disconnected, noting whether a send was scheduled or in flight at that moment.
     */
    @Override
    public void onDisconnect() {
        // After a short delay, record whether a send is still pending while disconnected
        mBackgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!BluetoothStatus.isBluetoothConnected(SendLogsDetector.this.context.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)) {
                    if (postLogsTask != null) {
                        DumpsysBatteryStatsHelper.getInstance().log("send_logs=error_running_while_disconnected");
                    } else {
                        DumpsysBatteryStatsHelper.getInstance().log("send_logs=not_running_while_disconnected");
                    }
                }
            }
        }, TimeUnit.SECONDS.toMillis(2));
    }

    /**
     * Set from scheduling until the request's always callback runs, or until the task exits early;
     * sendAnalyticsPacket returns at once while it is set.
     */
    private Runnable postLogsTask;

    private void sendAnalyticsPacket() {
        ALog.d("SendLogsDetector: sendAnalyticsPacket called");
        if (postLogsTask != null) {
            ALog.d("SendLogsDetector: postLogs does not equal null, exiting");
            return;
        }
        // Checked here to avoid scheduling at all, and again inside the task because charge,
        // temperature or connection may change during the delay.
        if (!shouldUpdate()) {
            ALog.d("SendLogsDetector: should not update, exiting");
            return;
        }

        // Captured at scheduling time, so the running time measured later includes the five-second
        // delay as well as the whole request.
        final long timeRunStarted = SystemClock.elapsedRealtime();

        postLogsTask = new Runnable() {
            @Override
            public void run() {
                ALog.d("SendLogsDetector: postLogsTask entered");
                if (!shouldUpdate()) {
                    ALog.d("SendLogsDetector: shouldn't update, exiting");
                    postLogsTask = null;
                    return;
                }

                final AnalyticsPayload payload = AnalyticsLog.jsonLogs(context.getContentResolver());
                // An empty payload ends the loop; with no task left, the next send waits for
                // another update call.
                if (payload.getData().keySet().size() <= 0) {
                    ALog.d("SendLogsDetector: No analytics to send, exiting");
                    postLogsTask = null;
                    return;
                }
                ALog.d("SendLogsDetector: About to enqueue request");
                Promise<Void, Void, ?> requestPromise =
                        RequestManager.getInstance().enqueueRequestWithPromise(context
                                        .getContentResolver(),
                                new MessageBuilder()
                                        .setPayload(payload)
                                        .setAction(Message.Action.CREATE_OR_UPDATE)
                                        .setSource("watch").setDestination("phone")
                                        .build(), mBackgroundHandler, context);

                requestPromise.done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void v) {
                        // Successfully sent the analytics log so clear
                        ALog.d("SendLogsDetector: Analytics successfully sent");
                        // Clearing happens only on success, so after a failure the log entries are
                        // left in place for a later attempt.
                        AnalyticsLog.clearLogsForPayload(payload, context.getContentResolver());
                    }
                }).fail(new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        ALog.d("SendLogsDetector: Sending analytics log failed. Will send later");
                        // Don't clear log
                    }
                }).always(new AlwaysCallback<Void, Void>() {
                    @Override
                    public void onAlways(Promise.State state, Void resolved, Void rejected) {
                        ALog.d("SendLogsDetector: always called, setting postLogsTask to null");
                        // postLogsTask must be cleared before calling sendAnalyticsPacket, or its
                        // guard would return at once and the loop would stop.
                        postLogsTask = null;
                        sendAnalyticsPacket(); // Send again even if we failed.

                        long myRunningTime = SystemClock.elapsedRealtime() - timeRunStarted;
                        // Example: a send scheduled at 1,000,000 ms whose callback runs at
                        // 1,700,000 ms took 700,000 ms, more than the 600,000 ms limit, so it is
                        // logged.
                        if (myRunningTime > TimeUnit.MINUTES.toMillis(10)) {
                            DumpsysBatteryStatsHelper.getInstance().log("send_logs=error_send_took_too_long");
                        }
                    }
                });

            }
        };

        // The task runs only through postLogsTimer, which register must already have initialised
        // with the context and the background handler.
        postLogsTimer.startOrRestart(RESEND_DELAY, postLogsTask);
    }
    /**
     * Assigned in register and read by shouldUpdate.
     */
    PowerManager powerManager;

    @Override
    public void update() {
        sendAnalyticsPacket();
    }

    @Override
    public Long updateFrequency() {
        return TimeUnit.MINUTES.toMillis(20);
    }

    @Override
    public boolean updateOnReconnect() {
        return true;
    }

    /**
     * There are two ways to qualify, and both need a watch connection and a temperature below 52:
     * charging with more than 50 percent, or more than 95 percent with the screen off, charging or
     * not.
     */
    @Override
    public boolean shouldUpdate() {
        Intent batteryStatus;
        ALog.d("SendLogsDetector: shouldUpdate Called");
        boolean isCharging;
        int chargePercentage;
        int temperature;

        // A build flag swaps in battery readings from MockedPowerUtilities in place of the sticky
        // battery broadcast.
        if (BuildConfig.FAKE_POWER_FROM_FILE) {
            MockedPowerUtilities powerUtilities = new MockedPowerUtilities();
            isCharging = powerUtilities.isCharging();
            chargePercentage = powerUtilities.getBatteryPercentage();
            temperature = powerUtilities.getTemperature();
        } else {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            batteryStatus = context.registerReceiver(null, ifilter);


            isCharging = SharedUtils.isCharging(batteryStatus);
            chargePercentage = SharedUtils.batteryPercentage(batteryStatus);
            temperature = SharedUtils.temperature(batteryStatus);
        }

        boolean isTemperatureInValidRange = temperature < 52;
        boolean isChargePercentageInBoundary = chargePercentage > 50;

        boolean isConnected = BluetoothStatus.isBluetoothConnected(context.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH);


        // Examples: charging at 60 percent with temperature 40 qualifies through this rule; not
        // charging at 97 percent with the screen off qualifies through the above-95 rule; not
        // charging at 80 percent fails both.
        boolean shouldUpdate = isConnected && isCharging && isTemperatureInValidRange && isChargePercentageInBoundary;

        boolean isChargePercentageAbove95 = chargePercentage > 95;
        boolean isScreenOff = !powerManager.isScreenOn();

        boolean shouldUpdateAbove95 = isConnected && isTemperatureInValidRange && isChargePercentageAbove95 && isScreenOff;

        ALog.d("SendLogsDetector: shouldUpdate: %b isConnected: %b temperature valid: %b charge valid: %b charging valid: %b",
                shouldUpdate, isConnected, isTemperatureInValidRange, isChargePercentageInBoundary, isCharging);

        ALog.d("SendLogsDetector: shouldUpdateAbove95: %b isConnected: %b temperature valid: %b charge percentage above 95: %b screenOff: %b",
                shouldUpdateAbove95, isConnected, isTemperatureInValidRange, isChargePercentageAbove95, isScreenOff);


        return shouldUpdate || shouldUpdateAbove95;
    }

    @Override
    public void register() {
        // Initialises the timer with the background handler before any send can be scheduled, and
        // fetches the power manager that shouldUpdate reads.
        postLogsTimer.init(context, mBackgroundHandler);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public void unregister() {
        // Clearing postLogsTask lets sendAnalyticsPacket schedule again after a later register.
        postLogsTimer.dispose();
        postLogsTask = null;
    }
}
