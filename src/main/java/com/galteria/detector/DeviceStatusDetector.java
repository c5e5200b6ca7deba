/*
 * Keeps a stored device status record for the watch in step with its battery state and sends that
 * status toward the phone. register pulls the current battery state, starts a Bluetooth status
 * loader, listens for battery and screen-on broadcasts, and saves an initial record; unregister
 * tears these down. Battery broadcasts call update only when charging flips or the level moves by
 * more than the threshold. Screen-on calls update when the last screen-on send is old enough, and
 * a 45-second timer calls it after the loader reports the watch link connected. The battery fields
 * and lastSentStatus are shared between these paths.
 */
package com.galteria.detector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.galteria.bluetoothancs.BuildConfig;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.data.object.unit.DeviceStatus;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.server.RequestManager;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;
import com.galteria.util.MockedPowerUtilities;
import com.galteria.util.RecoveryTimer;
import com.galteria.util.SharedUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class DeviceStatusDetector implements ManagedDetector{
    private final Context mContext;
    /**
     * Percentage points the level must move, strictly more than, before a battery broadcast
     * triggers update; going from 50 to 61 qualifies, 50 to 60 does not.
     */
    private final int MINIMUM_CHARGE_DELTA = 10;
    /**
     * Thirty minutes, 1,800,000 ms: a screen-on event only triggers update when the last screen-on
     * send is further back than this.
     */
    private static final long MINIMUM_STATUS_TIME = TimeUnit.MINUTES.toMillis(30);
    private BroadcastReceiver mReceiver;
    /**
     * Last charging state and level taken from a battery intent; they are the baseline for the
     * change check and the values update writes.
     */
    private boolean mIsCharging;
    private int mBatteryPercentage;
    // Init to 0 so we send the first update that we see
    private long lastSentStatus = 0;

    DeviceStatus previousStatus = null;
    private BluetoothStatusLoader bluetoothStatusLoader;
    private Loader.OnLoadCompleteListener<BluetoothStatus> bluetoothStatusOnLoadCompleteListener;
    /**
     * Restarted on each connected result from the Bluetooth loader and cancelled on each other
     * result, so update runs 45 s after the latest connected report unless a not-connected report
     * comes first.
     */
    private RecoveryTimer firstTimer;
    private final long FIRST_TIMER_TIME = TimeUnit.SECONDS.toMillis(45);


    public DeviceStatusDetector(Context context) {
        mContext = context;
    }

    @Override
    public void register() {
        // Find current battery status (pull based instead)
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mBatteryPercentage = SharedUtils.batteryPercentage(batteryIntent);
        mIsCharging = SharedUtils.isCharging(batteryIntent);

        // Set up recovery
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        bluetoothStatusLoader = new BluetoothStatusLoader(mContext);
        firstTimer = new RecoveryTimer("com.galteria.DeviceStatusDetector-first-timer");
        firstTimer.init(mContext, mainThreadHandler);
        bluetoothStatusOnLoadCompleteListener = new Loader.OnLoadCompleteListener<BluetoothStatus>() {
            @Override
            public void onLoadComplete(Loader<BluetoothStatus> loader, BluetoothStatus bluetoothStatus) {
                // A burst of connected results keeps pushing the countdown back, so update waits
                // until 45 s after the last one.
                if (bluetoothStatus.isConnected(mContext.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)) {
                    ALog.d("DeviceStatusDetector onLoadComplete and connected");
                    firstTimer.startOrRestart(FIRST_TIMER_TIME, timerRunnable);
                } else {
                    ALog.d("DeviceStatusDetector onLoadComplete and not connected");
                    firstTimer.cancel();
                }
            }
        };

        // The listener is registered before loading starts, so no result is delivered without it.
        bluetoothStatusLoader.registerListener(465, bluetoothStatusOnLoadCompleteListener);
        bluetoothStatusLoader.startLoading();

        // Register with system
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ALog.d("DeviceStatus Received intent");
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    boolean updatedIsCharging = SharedUtils.isCharging(intent);
                    int updatedBatteryPercentage = SharedUtils.batteryPercentage(intent);
                    // getWakeupReason yields empty text when the file cannot be opened or read and
                    // null when the file has no lines; only null leads to logging each wake lock.
                    String wakeupReason = getWakeupReason();
                    long realTimeSinceBoot = SystemClock.elapsedRealtime();
                    long timeSinceEpoch = System.currentTimeMillis();
                    DumpsysBatteryStatsHelper.getInstance().log("wake=batt_ping_%s", wakeupReason);
                    if (wakeupReason == null) {
                        String[] wakelocks = getWakelocks();
                        for(String wakelockReason : wakelocks) {
                            DumpsysBatteryStatsHelper.getInstance().log("wake=batt_ping_wl_%s", wakelockReason);
                        }
                    }
                    // A level change within the delta leaves the baseline untouched, so small
                    // moves add up against it: 50 then 55 then 61 triggers at 61 because 61 is
                    // compared with 50.
                    if (updatedIsCharging != mIsCharging || Math.abs(updatedBatteryPercentage - mBatteryPercentage) > MINIMUM_CHARGE_DELTA) {
                        mIsCharging = updatedIsCharging;
                        mBatteryPercentage = updatedBatteryPercentage;

                        update();
                    }
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    ALog.d("DeviceStatus waking up");
                    long currentTime = System.currentTimeMillis();
                    // If we haven't sent anything in X minutes, let's send out an update
                    if(Math.abs(currentTime - lastSentStatus) > MINIMUM_STATUS_TIME){
                        update();
                        lastSentStatus = currentTime;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // One receiver serves both actions and onReceive tells them apart by the intent action.
        mContext.registerReceiver(mReceiver, intentFilter);

        // The initial record is saved directly with the pulled values and is not sent to the
        // phone.
        DeviceStatus deviceStatus = DeviceStatus.get(mContext.getContentResolver());
        deviceStatus.setCharging(mIsCharging);
        deviceStatus.setUnitId(CurrentDevice.unitId());
        deviceStatus.setBatteryLevel(Math.round(mBatteryPercentage));
        deviceStatus.save(mContext.getContentResolver());
    }

    /**
     * Reads the first line of the wake lock file and splits it on runs of whitespace, so "a b  c"
     * gives three names; a missing, unreadable or empty file gives an array holding one empty
     * string.
     */
    private String[] getWakelocks() {
        String wakelocks = "";
        String path = "/sys/power/wake_lock";
        BufferedReader wakeReasonFileReader = null;
        try {
            wakeReasonFileReader = new BufferedReader(new FileReader(path));
            wakelocks = wakeReasonFileReader.readLine();
        } catch (FileNotFoundException e) {
            ALog.e("Last wakeup file not found", e);
        } catch (IOException e) {
            ALog.e("Could not read last wakeup file", e);
        } finally {
            try {
                wakeReasonFileReader.close();
            } catch (IOException e) {
                ALog.e("Could not close last wakeup file", e);
            } catch (NullPointerException npe) {
                ALog.e("wakeReasonFileReader is null.", npe);
            }
        }

        if (wakelocks == null) {
            wakelocks = "";
            return new String[]{wakelocks};
        }

        return wakelocks.split("\\s+"); // wakelocks are delimited by whitespace
    }

    /**
     * Returns the first line of the kernel's last resume reason file, empty text if it cannot be
     * opened or read, or null if it has no lines.
     */
    private String getWakeupReason() {
        String wakeReason = "";
        String path = "/sys/kernel/wakeup_reasons/last_resume_reason";
        BufferedReader wakeReasonFileReader = null;
        try {
            wakeReasonFileReader = new BufferedReader(new FileReader(path));
            wakeReason = wakeReasonFileReader.readLine();
        } catch (FileNotFoundException e) {
            ALog.e("Last wakeup file not found", e);
        } catch (IOException e) {
            ALog.e("Could not read last wakeup file", e);
        } finally {
            try {
                wakeReasonFileReader.close();
            } catch (IOException e) {
                ALog.e("Could not close last wakeup file", e);
            } catch (NullPointerException npe) {
                ALog.e("wakeReasonFileReader is null.", npe);
            }
        }
        return wakeReason;
    }

    @Override
    public void unregister() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }

        if (firstTimer != null) {
            firstTimer.dispose();
        }

        if (bluetoothStatusLoader != null) {
            bluetoothStatusLoader.stopLoading();
            bluetoothStatusLoader.unregisterListener(bluetoothStatusOnLoadCompleteListener);
        }
    }

    @Override
    public void update() {
        if (BuildConfig.FAKE_POWER_FROM_FILE) {
            ALog.d("DeviceStatus Faking power call");
            // Reads the battery charge and level from a file instead of
            // the real battery state.

            MockedPowerUtilities mockedPowerUtilities = new MockedPowerUtilities();

            DeviceStatus deviceStatus = DeviceStatus.get(mContext.getContentResolver());
            deviceStatus.setCharging(mockedPowerUtilities.isCharging());
            deviceStatus.setBatteryLevel(mockedPowerUtilities.getBatteryPercentage());
            deviceStatus.save(mContext.getContentResolver());
        } else {
            ALog.d("DeviceStatus Updating deviceStatusDetector charging: %b  level: %d", mIsCharging, Math.round(mBatteryPercentage));

            // extract the required data
            DeviceStatus deviceStatus = DeviceStatus.get(mContext.getContentResolver());
            deviceStatus.setCharging(mIsCharging);
            deviceStatus.setUnitId(CurrentDevice.unitId());
            deviceStatus.setBatteryLevel(Math.round(mBatteryPercentage));

            SerializedRecord.SerializedRecordObject recordObject = SerializedRecord.get(deviceStatus.getObjectId(), deviceStatus.getUnitId(), mContext.getContentResolver());
            if (Objects.equals(recordObject, deviceStatus)) {
                RequestManager.enqueueRequest(mContext,
                        new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE).setDestination("phone").setSource("watch").setPayload(deviceStatus).build());
            } else {
                deviceStatus.save(mContext.getContentResolver());
            }
        }


    }

    @Override
    public void onDisconnect() {
        // Resets the screen-on throttle so the next screen-on sends an update however recently the
        // last one went out.
        lastSentStatus = 0;
    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override
    public boolean updateOnReconnect() {
        return false;
    }

    @Override
    public boolean shouldUpdate() {
        return BluetoothStatus.isBluetoothConnected(mContext.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH);
    }

    /**
     * Built with the instance and only delegates to update, so the timer started in the loader
     * callback can run it.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
}
