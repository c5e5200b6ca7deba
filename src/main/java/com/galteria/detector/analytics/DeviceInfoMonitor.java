/*
 * Keeps running totals, in SharedPreferences, of how many milliseconds the device spent in each
 * state of five settings: Bluetooth connection and radio, screen brightness level, do-not-disturb,
 * gesture sensitivity and tap sensitivity. Broadcast receivers and two loaders pass each new state
 * to a per-setting update method, which credits the time since the stored last change to the
 * previously stored state, then stores the new state and the current time. A gap of more than a
 * day between the stored change time and now is credited to no total, and a system time-change
 * broadcast restamps every stored change time. startMonitoring must run before stopMonitoring;
 * getDeviceInfo re-applies each stored state to bring the totals up to now before copying them,
 * and clearSavedData zeroes only the totals.
 */
package com.galteria.detector.analytics;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;

import com.galteria.data.object.analytics.DeviceInfo;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.state.DoNotDisturb;
import com.galteria.state.DoNotDisturbLoader;
import com.galteria.util.ALog;

import java.util.List;

/**
 * A general analytic monitor for Bluetooth, brightness, do not disturb, gesture and tap
 * settings.
 */
public class DeviceInfoMonitor {
    /**
     * Bluetooth keys live in their own preferences file; the connection totals and the radio
     * totals in the next group share this one last-change time, so a single update closes the
     * interval for both.
     */
    private static final String BLUETOOTH_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME = "bluetooth_device_info_monitor_shared_preferences";
    private static final String BLUETOOTH_STATUS_LAST_CHANGE_TIME_KEY = "bluetooth_status_last_change_time";
    private static final String BLUETOOTH_STATUS_CONNECTED_TOTAL_TIME_KEY = "bluetooth_status_connected_total_time";
    private static final String BLUETOOTH_STATUS_DISCONNECTED_TOTAL_TIME_KEY = "bluetooth_status_disconnected_total_time";
    private static final String BLUETOOTH_STATUS_LAST_VALUE_RECEIVED_KEY = "bluetooth_status_last_value_received";

    private static final String BLUETOOTH_ON_OFF_LAST_VALUE_KEY = "bluetooth_on_off_last_value";
    private static final String BLUETOOTH_OFF_TOTAL_TIME_KEY = "bluetooth_off_total_time";
    private static final String BLUETOOTH_ON_TOTAL_TIME_KEY = "bluetooth_on_total_time";

    /**
     * Brightness totals are keyed by the last stored level; only the four exact level values below
     * have a total.
     */
    private static final String BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME = "brightness_device_info_monitor_shared_preferences";
    private static final String BRIGHTNESS_LAST_CHANGE_TIME_KEY = "brightness_last_change_time";
    private static final String BRIGHTNESS_LOW_TOTAL_TIME_KEY = "brightness_low_total_time";
    private static final String BRIGHTNESS_MEDIUM_TOTAL_TIME_KEY = "brightness_medium_total_time";
    private static final String BRIGHTNESS_HIGH_TOTAL_TIME_KEY = "brightness_high_total_time";
    private static final String BRIGHTNESS_AUTO_TOTAL_TIME_KEY = "brightness_auto_total_time";
    private static final String BRIGHTNESS_LAST_VALUE_RECEIVED_KEY = "brightness_last_value_received";

    /**
     * This name string is identical to the brightness one, so the do-not-disturb keys are stored
     * in the same preferences file as the brightness keys, and a new key in either group must not
     * reuse a name from the other.
     */
    private static final String DO_NOT_DISTURB_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME = "brightness_device_info_monitor_shared_preferences";
    private static final String DO_NOT_DISTURB_LAST_CHANGE_TIME_KEY = "do_not_disturb_last_change_time";
    private static final String DO_NOT_DISTURB_ON_TOTAL_TIME_KEY= "do_not_disturb_on_total_time";
    private static final String DO_NOT_DISTURB_OFF_TOTAL_TIME_KEY = "do_not_disturb_off_total_time";
    private static final String DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY = "do_not_disturb_last_value_received";


    /**
     * Gesture sensitivity has four totals, one for each of the values 0 to 3 below, including off.
     */
    private static final String GESTURE_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME = "gesture_device_info_monitor_shared_preferences";
    private static final String GESTURE_DEVICE_LAST_CHANGE_TIME_KEY = "gesture_device_last_change_time";
    private static final String GESTURE_DEVICE_LOW_TOTAL_TIME_KEY = "gesture_device_low_total_time";
    private static final String GESTURE_DEVICE_MED_TOTAL_TIME_KEY = "gesture_device_med_total_time";
    private static final String GESTURE_DEVICE_HIGH_TOTAL_TIME_KEY = "gesture_device_high_total_time";
    private static final String GESTURE_DEVICE_OFF_TOTAL_TIME_KEY = "gesture_device_off_total_time";
    private static final String GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY = "gesture_device_last_value_received_new";

    /**
     * Tap sensitivity has three totals and no off total; a stored value other than the three tap
     * constants credits nothing.
     */
    private static final String TAP_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME = "tap_device_info_monitor_shared_preferences";
    private static final String TAP_DEVICE_LAST_CHANGE_TIME_KEY = "tap_device_last_change_time";
    private static final String TAP_DEVICE_LOW_TOTAL_TIME_KEY = "tap_device_low_total_time";
    private static final String TAP_DEVICE_MED_TOTAL_TIME_KEY = "tap_device_med_total_time";
    private static final String TAP_DEVICE_HIGH_TOTAL_TIME_KEY = "tap_device_high_total_time";
    private static final String TAP_DEVICE_LAST_VALUE_RECEIVED_KEY = "tap_device_last_value_received";


    /**
     * Threshold for the clock-jump check in every update method: 24 × 60 × 60 × 1000 = 86,400,000
     * ms. A gap strictly larger than this, in either direction, is credited to no total.
     */
    private final long ONE_DAY_IN_MILLIS = 86400000;

    /**
     * Exact levels matched by onBrightnessChanged: 0x55 = 85, 0xAA = 170, 0xFF = 255 and 0xC8 =
     * 200. Matching is by equality, so a level such as 180 belongs to no bucket even though it
     * lies between two of them.
     */
    private static final int lowBrightness = 0x55;
    private static final int mediumBrightness = 0xAA;
    private static final int highBrightness = 0xFF;
    private static final int autoBrightness = 0xC8;

    /**
     * Built in the constructor; they only deliver results once startMonitoring has registered
     * listeners and called startLoading.
     */
    private BluetoothStatusLoader mBluetoothStatusLoader;
    private DoNotDisturbLoader mDoNotDisturbLoader;
    private Context mContext;

    /**
     * Held so that stopMonitoring unregisters the same listener instances that startMonitoring
     * registered; they stay null until then.
     */
    private Loader.OnLoadCompleteListener<BluetoothStatus> mBluetoothStatusListener;
    private Loader.OnLoadCompleteListener<DoNotDisturb> mDoNotDisturbListener;

    /**
     * Values carried by the gesture broadcast extra and stored as the last gesture value.
     */
    private static final int GESTURE_OFF_VALUE = 0;
    private static final int GESTURE_LOW_VALUE = 1;
    private static final int GESTURE_MED_VALUE = 2;
    private static final int GESTURE_HIGH_VALUE = 3;

    /**
     * Values carried by the tap broadcast extra; they are compared by equality only.
     */
    private static final int TAP_LOW_VALUE = 16;
    private static final int TAP_MED_VALUE = 8;
    private static final int TAP_HIGH_VALUE = 4;

    /**
     * Custom broadcast actions, each with an int extra, that the gesture and tap receivers are
     * registered for.
     */
    private static final String GESTURE_BROADCAST_MESSAGE = "gesture_broadcast_message";
    private static final String GESTURE_BROADCAST_MESSAGE_PARAM = "gesture_value";

    private static final String TAP_BROADCAST_MESSAGE = "tap_broadcast_message";
    private static final String TAP_BROADCAST_MESSAGE_PARAM = "tap_value";
    /**
     * Handler that registers system/app brightness changes
     */
    private final BroadcastReceiver mScreenBrightnessModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the brighness level
            int brightnessLevel = intent.getIntExtra("screen_brightness", 0);
            // A broadcast without the extra yields 0, which matches no level, so it is stored as
            // the last level and the next change after it credits no brightness total.
            onBrightnessChanged(brightnessLevel);
        }
    };

    /**
     * Passes gesture sensitivity broadcasts to onGestureReceived; a missing extra is read as
     * GESTURE_MED_VALUE (2).
     */
    private final BroadcastReceiver mGestureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int gestureSensitiveValue = intent.getIntExtra(GESTURE_BROADCAST_MESSAGE_PARAM, GESTURE_MED_VALUE);
            onGestureReceived(gestureSensitiveValue);
        }
    };

    /**
     * Passes tap sensitivity broadcasts to onTapReceived; a missing extra is read as TAP_MED_VALUE
     * (8).
     */
    private final BroadcastReceiver mTapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int gestureSensitiveValue = intent.getIntExtra(TAP_BROADCAST_MESSAGE_PARAM, TAP_MED_VALUE);
            onTapReceived(gestureSensitiveValue);
        }
    };

    /**
     * Handler that resets the saved last change times when the system time is set.
     */
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // Only ACTION_TIME_CHANGED restamps the stored change times; any other action
                // reaching this receiver is ignored.
                onTimeChanged();
            }
        }
    };


    /**
     * Constructor
     */
    public DeviceInfoMonitor(final Context context) {
        // Only stores the context and builds the two loaders; nothing is registered or read until
        // startMonitoring.
        mContext = context;
        mBluetoothStatusLoader = new BluetoothStatusLoader(context);
        mDoNotDisturbLoader = new DoNotDisturbLoader(context);
    }

    /**
     * Starts the monitoring
     */
    public void startMonitoring() {
        // Stamping every change time with now first means the period since the last stored change,
        // for example while monitoring was stopped, is dropped instead of being credited to a
        // stale state.
        onTimeChanged();
        // Each registration here is undone in stopMonitoring; Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered, so
        // stopMonitoring must only follow startMonitoring.
        mContext.registerReceiver(mTimeChangedReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        mContext.registerReceiver(mScreenBrightnessModeReceiver, new IntentFilter("screen_brightness_mode"));
        mContext.registerReceiver(mGestureReceiver, new IntentFilter(GESTURE_BROADCAST_MESSAGE));
        mContext.registerReceiver(mTapReceiver, new IntentFilter(TAP_BROADCAST_MESSAGE));
        // The loaders report the current Bluetooth and do-not-disturb states through their
        // listeners, which call the matching update methods.
        startBluetoothStatusListener();
        startDoNotDisturbListener();
    }

    /**
     * Stops the monitoring
     */
    public void stopMonitoring() {
        // Totals already stored are kept after stopping; the next startMonitoring discards the
        // stopped period through onTimeChanged.
        mContext.unregisterReceiver(mTimeChangedReceiver);
        mContext.unregisterReceiver(mScreenBrightnessModeReceiver);
        mContext.unregisterReceiver(mGestureReceiver);
        mContext.unregisterReceiver(mTapReceiver);
        stopBluetoothStatusListener();
        stopDoNotDisturbListener();
    }

    /**
     * Obtains the accumulated time across all different statuses and returns it as a
     * {@link DeviceInfo} object.
     */
    public DeviceInfo getDeviceInfo() {
        // Each setting's block below first calls its update method with the state already stored,
        // so the time up to now is credited to that state while the state itself stays the same;
        // the totals are then read back from the same preferences.
        final DeviceInfo deviceInfo = new DeviceInfo();
        SharedPreferences prefs;

        // Updates the bluetooth total time so the value is up to date.
        prefs = mContext.getSharedPreferences(BLUETOOTH_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // Defaults match those inside onBluetoothStatusUpdated: connected true, radio on false.
        // Reading right after the update sees the new totals because apply() writes to the
        // in-memory preferences at once.
        onBluetoothStatusUpdated(prefs.getBoolean(BLUETOOTH_STATUS_LAST_VALUE_RECEIVED_KEY, true), prefs.getBoolean(BLUETOOTH_ON_OFF_LAST_VALUE_KEY, false));
        deviceInfo.bluetoothConnectedTotalTime = prefs.getLong(BLUETOOTH_STATUS_CONNECTED_TOTAL_TIME_KEY, 0);
        deviceInfo.bluetoothDisconnectedTotalTime = prefs.getLong(BLUETOOTH_STATUS_DISCONNECTED_TOTAL_TIME_KEY, 0);
        deviceInfo.bluetoothOffTotalTime = prefs.getLong(BLUETOOTH_OFF_TOTAL_TIME_KEY, 0);
        deviceInfo.bluetoothOnTotalTime = prefs.getLong(BLUETOOTH_ON_TOTAL_TIME_KEY, 0);

        // Updates the brightness values
        prefs = mContext.getSharedPreferences(BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // Example: stored level 0xAA changed at 10:00 and this call at 10:30 → 1,800,000 ms are
        // added to the medium total before it is read.
        onBrightnessChanged(prefs.getInt(BRIGHTNESS_LAST_VALUE_RECEIVED_KEY, mediumBrightness));
        deviceInfo.brightnessAutoTotalTime = prefs.getLong(BRIGHTNESS_AUTO_TOTAL_TIME_KEY, 0);
        deviceInfo.brightnessHighTotalTime = prefs.getLong(BRIGHTNESS_HIGH_TOTAL_TIME_KEY, 0);
        deviceInfo.brightnessLowTotalTime = prefs.getLong(BRIGHTNESS_LOW_TOTAL_TIME_KEY, 0);
        deviceInfo.brightnessMediumTotalTime = prefs.getLong(BRIGHTNESS_MEDIUM_TOTAL_TIME_KEY, 0);

        // Checks if a software update is running
        deviceInfo.isDownloadingSoftwareUpdate = isDownloadingSoftwareUpdate();

        // Updates the do not disturb values
        prefs = mContext.getSharedPreferences(DO_NOT_DISTURB_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // Reads from the file that also holds the brightness keys, with off as the default stored
        // state.
        onDoNotDisturbUpdated(prefs.getBoolean(DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY, false));
        deviceInfo.doNotDisturbOffTotalTime = prefs.getLong(DO_NOT_DISTURB_OFF_TOTAL_TIME_KEY, 0);
        deviceInfo.doNotDisturbOnTotalTime = prefs.getLong(DO_NOT_DISTURB_ON_TOTAL_TIME_KEY, 0);
        // Read after the update, which stored the same value back, so this is the last state
        // reported by the loader.
        deviceInfo.isDoNotDisturbEnabled = prefs.getBoolean(DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY, false);

        // Updates the gesture values
        prefs = mContext.getSharedPreferences(GESTURE_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // With nothing stored, 2 is passed in and onGestureReceived also defaults the previous
        // value and time to the passed value and now, so an empty file credits 0 ms to the medium
        // total.
        onGestureReceived(prefs.getInt(GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY, GESTURE_MED_VALUE));
        deviceInfo.gestureHighTotalTime = prefs.getLong(GESTURE_DEVICE_HIGH_TOTAL_TIME_KEY, 0);
        deviceInfo.gestureMedTotalTime = prefs.getLong(GESTURE_DEVICE_MED_TOTAL_TIME_KEY, 0);
        deviceInfo.gestureLowTotalTime = prefs.getLong(GESTURE_DEVICE_LOW_TOTAL_TIME_KEY, 0);
        deviceInfo.gestureOffTotalTime = prefs.getLong(GESTURE_DEVICE_OFF_TOTAL_TIME_KEY, 0);

        // Updates the tap values
        prefs = mContext.getSharedPreferences(TAP_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // Same pattern as gesture: with nothing stored, 8 is passed in and 0 ms goes to the medium
        // total.
        onTapReceived(prefs.getInt(TAP_DEVICE_LAST_VALUE_RECEIVED_KEY, TAP_MED_VALUE));
        deviceInfo.tapHighTotalTime = prefs.getLong(TAP_DEVICE_HIGH_TOTAL_TIME_KEY, 0);
        deviceInfo.tapMedTotalTime = prefs.getLong(TAP_DEVICE_MED_TOTAL_TIME_KEY, 0);
        deviceInfo.tapLowTotalTime = prefs.getLong(TAP_DEVICE_LOW_TOTAL_TIME_KEY, 0);

        // A new object is filled on every call; this class keeps no reference to it.
        return deviceInfo;
    }

    /**
     * Clear all the saved data in this monitor
     */
    public void clearSavedData() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        // Only the totals are zeroed; last-change times and last states are kept, so the next
        // update adds the whole interval since the last change to the fresh totals. Example: last
        // change at 10:00, clear at 10:20, update at 10:30 → the total shows 30 minutes, not 10.
        prefs = mContext.getSharedPreferences(BLUETOOTH_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.putLong(BLUETOOTH_STATUS_CONNECTED_TOTAL_TIME_KEY, 0);
        editor.putLong(BLUETOOTH_STATUS_DISCONNECTED_TOTAL_TIME_KEY, 0);
        editor.putLong(BLUETOOTH_OFF_TOTAL_TIME_KEY, 0);
        editor.putLong(BLUETOOTH_ON_TOTAL_TIME_KEY, 0);
        editor.apply();

        prefs = mContext.getSharedPreferences(BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.putLong(BRIGHTNESS_LOW_TOTAL_TIME_KEY, 0);
        editor.putLong(BRIGHTNESS_MEDIUM_TOTAL_TIME_KEY, 0);
        editor.putLong(BRIGHTNESS_HIGH_TOTAL_TIME_KEY, 0);
        editor.putLong(BRIGHTNESS_AUTO_TOTAL_TIME_KEY, 0);
        editor.apply();

        prefs = mContext.getSharedPreferences(DO_NOT_DISTURB_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.putLong(DO_NOT_DISTURB_ON_TOTAL_TIME_KEY, 0);
        editor.putLong(DO_NOT_DISTURB_OFF_TOTAL_TIME_KEY, 0);
        editor.apply();

        prefs = mContext.getSharedPreferences(GESTURE_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.putLong(GESTURE_DEVICE_HIGH_TOTAL_TIME_KEY, 0);
        editor.putLong(GESTURE_DEVICE_MED_TOTAL_TIME_KEY, 0);
        editor.putLong(GESTURE_DEVICE_LOW_TOTAL_TIME_KEY, 0);
        editor.putLong(GESTURE_DEVICE_OFF_TOTAL_TIME_KEY, 0);
        editor.apply();

        prefs = mContext.getSharedPreferences(TAP_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        editor = prefs.edit();
        editor.putLong(TAP_DEVICE_HIGH_TOTAL_TIME_KEY, 0);
        editor.putLong(TAP_DEVICE_MED_TOTAL_TIME_KEY, 0);
        editor.putLong(TAP_DEVICE_LOW_TOTAL_TIME_KEY, 0);
        editor.apply();
    }

    /**
     * Handler when the OS time changes
     */
    private void onTimeChanged() {
        // One timestamp is shared by all five writes, so every setting restarts counting from the
        // same instant. Totals are not touched: the time between each stored change and now is
        // dropped.
        final long currentTimeMillis = System.currentTimeMillis();
        updateSavedTime(BLUETOOTH_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, BLUETOOTH_STATUS_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        updateSavedTime(BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, BRIGHTNESS_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        updateSavedTime(DO_NOT_DISTURB_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, DO_NOT_DISTURB_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        updateSavedTime(GESTURE_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, GESTURE_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        updateSavedTime(TAP_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, TAP_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis);
    }

    /**
     * Updates the lastUpdatedTime to {@param currentTimeMillis} value.
     */
    private void updateSavedTime(final String sharedPrefName, final String lastUpdatedTimeKey, final long currentTimeMillis) {
        // Overwrites only the change time in the given file, leaving its totals and last state as
        // they are.
        final SharedPreferences prefs = mContext.getSharedPreferences(sharedPrefName, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        prefs.getLong(lastUpdatedTimeKey, currentTimeMillis);
        editor.putLong(lastUpdatedTimeKey, currentTimeMillis);
        editor.apply();
    }

    /**
     * Start the bluetooth listener
     */
    private void startBluetoothStatusListener() {
        // A new listener object is created on every start, so the field holds the one registered
        // last.
        mBluetoothStatusListener = new Loader.OnLoadCompleteListener<BluetoothStatus>() {
            @Override
            public void onLoadComplete(Loader<BluetoothStatus> loader, BluetoothStatus data) {
                // Connection state is queried for the WATCH platform through the content resolver.
                final boolean isConnectionEstablished = data.isConnected(mContext.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH);
                // The radio counts as on while it is on, turning on or turning off.
                final boolean isBluetoothOn =
                        data.getRadioStatus() == BluetoothAdapter.STATE_ON
                                || BluetoothAdapter.getDefaultAdapter().isEnabled()
                                || data.getRadioStatus() == BluetoothAdapter.STATE_TURNING_ON
                                || data.getRadioStatus() == BluetoothAdapter.STATE_TURNING_OFF;

                // The new states are passed in; inside, the time since the last change is credited
                // to the states stored before this call.
                onBluetoothStatusUpdated(isConnectionEstablished, isBluetoothOn);
            }
        };
        // Registered with id 1; once loading starts, each load result reaches onLoadComplete
        // above.
        mBluetoothStatusLoader.registerListener(1, mBluetoothStatusListener);
        mBluetoothStatusLoader.startLoading();
    }

    /**
     * Stops the bluetooth listener
     */
    private void stopBluetoothStatusListener() {
        // Loading is stopped before the listener is removed, the reverse of the start order.
        mBluetoothStatusLoader.stopLoading();
        mBluetoothStatusLoader.unregisterListener(mBluetoothStatusListener);

    }

    /**
     * When the bluetooth status changes we calculate the corresponding totals for the different
     * statuses of {@code bluetoothIsOn} and {@code btHasConnectionEstablished} variables.
     * <p/>
     * bluetoothIsOn true: Bluetooth Radio is on<br>
     * bluetoothIsOn false: Bluetooth Radio is off<br>
     * <br>
     * btHasConnectionEstablished true: Bluetooth is connected to a device<br>
     * btHasConnectionEstablished false: Bluetooth is not connected to a device<br>
     */
    private void onBluetoothStatusUpdated(boolean btHasConnectionEstablished, boolean bluetoothIsOn) {
        final SharedPreferences prefs = mContext.getSharedPreferences(BLUETOOTH_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // A missing change time defaults to the moment of this read, so the first update ever
        // credits close to 0 ms.
        final long lastChangeTime = prefs.getLong(BLUETOOTH_STATUS_LAST_CHANGE_TIME_KEY, System.currentTimeMillis());
        long connectedTotalTime = prefs.getLong(BLUETOOTH_STATUS_CONNECTED_TOTAL_TIME_KEY, 0);
        long disconnectedTotalTime = prefs.getLong(BLUETOOTH_STATUS_DISCONNECTED_TOTAL_TIME_KEY, 0);
        // A missing connection state defaults to connected, matching the default used by
        // getDeviceInfo.
        boolean lastValueReceived = prefs.getBoolean(BLUETOOTH_STATUS_LAST_VALUE_RECEIVED_KEY, true);

        final long currentTimeMillis = System.currentTimeMillis();

        // A gap of more than a day most likely means the watch's local time was updated,
        // so the change is ignored.
        if (Math.abs(currentTimeMillis - lastChangeTime) > ONE_DAY_IN_MILLIS) {
            ALog.v("Ignoring this call. Probably the watch's time was updated.");
            // The current time and state are stored so later calls count from now; the skipped
            // interval is left out of all totals.
            prefs.edit()
                    .putLong(BLUETOOTH_STATUS_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putBoolean(BLUETOOTH_STATUS_LAST_VALUE_RECEIVED_KEY, btHasConnectionEstablished)
                    .putBoolean(BLUETOOTH_ON_OFF_LAST_VALUE_KEY, bluetoothIsOn)
                    .apply();
            return;
        }

        // Updating total times given the new status
        if (lastValueReceived) {
            // Time goes to the previously stored state, not to btHasConnectionEstablished.
            // Example: stored connected at 10:00, disconnect reported at 10:45 → 2,700,000 ms
            // added to the connected total, then disconnected is stored with 10:45.
            connectedTotalTime += (currentTimeMillis - lastChangeTime);
        } else {
            disconnectedTotalTime += (currentTimeMillis - lastChangeTime);
        }

        long bluetoothOnTotalTime = prefs.getLong(BLUETOOTH_ON_TOTAL_TIME_KEY, 0);
        long bluetoothOffTotalTime = prefs.getLong(BLUETOOTH_OFF_TOTAL_TIME_KEY, 0);
        // A missing radio state defaults to off, matching getDeviceInfo.
        boolean bluetoothOnOffLastValue = prefs.getBoolean(BLUETOOTH_ON_OFF_LAST_VALUE_KEY, false);

        // Updating radio times given the new status
        if (bluetoothOnOffLastValue) {
            // The radio totals use the same lastChangeTime as the connection totals, so a change
            // in either state ends the interval for both.
            bluetoothOnTotalTime += (currentTimeMillis - lastChangeTime);
        } else {
            bluetoothOffTotalTime += (currentTimeMillis - lastChangeTime);
        }

        final long currentUpdatedTime = currentTimeMillis;

        // Updating the preferences
        final SharedPreferences.Editor editor = prefs.edit();
        // All seven values go through one editor, so totals, states and change time are written
        // together.
        editor.putLong(BLUETOOTH_STATUS_LAST_CHANGE_TIME_KEY, currentUpdatedTime);
        editor.putLong(BLUETOOTH_STATUS_CONNECTED_TOTAL_TIME_KEY, connectedTotalTime);
        editor.putLong(BLUETOOTH_STATUS_DISCONNECTED_TOTAL_TIME_KEY, disconnectedTotalTime);
        editor.putBoolean(BLUETOOTH_STATUS_LAST_VALUE_RECEIVED_KEY, btHasConnectionEstablished);
        editor.putLong(BLUETOOTH_OFF_TOTAL_TIME_KEY, bluetoothOffTotalTime);
        editor.putLong(BLUETOOTH_ON_TOTAL_TIME_KEY, bluetoothOnTotalTime);
        editor.putBoolean(BLUETOOTH_ON_OFF_LAST_VALUE_KEY, bluetoothIsOn);
        editor.apply();
    }

    /**
     * Updates the brightness variables every time the brightness change
     */
    private void onBrightnessChanged(final int newBrightnessValue) {
        final SharedPreferences prefs = mContext.getSharedPreferences(BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        final long currentTimeMillis = System.currentTimeMillis();
        // A missing previous level defaults to medium; with the time also defaulting to now, the
        // first interval (0 ms) goes to the medium total.
        final int lastValueReceived = prefs.getInt(BRIGHTNESS_LAST_VALUE_RECEIVED_KEY, mediumBrightness);
        final long lastChangeTime = prefs.getLong(BRIGHTNESS_LAST_CHANGE_TIME_KEY, currentTimeMillis);

        // A gap of more than a day most likely means the watch's local time was updated,
        // so the change is ignored.
        if (Math.abs(currentTimeMillis - lastChangeTime) > ONE_DAY_IN_MILLIS) {
            ALog.v("Ignoring this call. Probably the watch's time was updated.");
            // As in onBluetoothStatusUpdated, the current time and level are stored so later
            // calls count from now.
            prefs.edit()
                    .putInt(BRIGHTNESS_LAST_VALUE_RECEIVED_KEY, newBrightnessValue)
                    .putLong(BRIGHTNESS_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .apply();
            return;
        }

        // Updating brightness totals given the new status
        final String preferencesKeyToUpdate;

        // The switch is on the previous level: the time since the last change belongs to the level
        // that was in effect, and the new level only counts from now on.
        switch (lastValueReceived) {
            case autoBrightness:
                preferencesKeyToUpdate = BRIGHTNESS_AUTO_TOTAL_TIME_KEY;
                break;
            case mediumBrightness:
                preferencesKeyToUpdate = BRIGHTNESS_MEDIUM_TOTAL_TIME_KEY;
                break;
            case highBrightness:
                preferencesKeyToUpdate = BRIGHTNESS_HIGH_TOTAL_TIME_KEY;
                break;
            case lowBrightness:
                preferencesKeyToUpdate = BRIGHTNESS_LOW_TOTAL_TIME_KEY;
                break;
            default:
                ALog.e("Brightness levels changed and it wasn't updated on DeviceInfoMonitor.");
                // An unknown previous level adds to no total; the new level and change time are
                // stored so later changes are counted again.
                prefs.edit()
                        .putInt(BRIGHTNESS_LAST_VALUE_RECEIVED_KEY, newBrightnessValue)
                        .putLong(BRIGHTNESS_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                        .apply();
                return;
        }

        // Example: previous level 0xFF set 2,000 ms ago with a stored high total of 5,000 → 7,000
        // is written and the new level becomes the last value.
        long timeForBrightness = prefs.getLong(preferencesKeyToUpdate, 0);
        timeForBrightness += (currentTimeMillis - lastChangeTime);

        // Updating the preferences
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(preferencesKeyToUpdate, timeForBrightness);
        // The new level is stored without checking, so an unknown value here lands in the default
        // branch on the next change.
        editor.putInt(BRIGHTNESS_LAST_VALUE_RECEIVED_KEY, newBrightnessValue);
        editor.putLong(BRIGHTNESS_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        editor.apply();
    }

    /**
     * Return true if there's an ongoing software update.
     */
    private boolean isDownloadingSoftwareUpdate() {
        // Returns true as soon as one transfer has STATUS_TRANSFERRING, whatever it carries; a
        // null list, an empty list or no such transfer gives false. It is evaluated on each
        // getDeviceInfo call and not tracked over time.
        final List<FileTransfer> transfers = FileTransfer.allTransfers(mContext.getContentResolver());
        if (transfers != null) {
            for (final FileTransfer transfer : transfers) {
                if (transfer.getStatus() == FileTransfer.STATUS_TRANSFERRING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors startBluetoothStatusListener: a new listener passes each loaded do-not-disturb state
     * to onDoNotDisturbUpdated, and it is registered with id 1 before loading starts.
     */
    private void startDoNotDisturbListener() {
        mDoNotDisturbListener = new Loader.OnLoadCompleteListener<DoNotDisturb>() {
            @Override
            public void onLoadComplete(Loader<DoNotDisturb> loader, DoNotDisturb data) {
                final boolean isDoNotDisturbEnabled = data.isEnabled();
                onDoNotDisturbUpdated(isDoNotDisturbEnabled);
            }
        };
        mDoNotDisturbLoader.registerListener(1, mDoNotDisturbListener);
        mDoNotDisturbLoader.startLoading();
    }

    /**
     * Stops loading and then unregisters the listener saved by startDoNotDisturbListener, so it
     * relies on that method having run first.
     */
    private void stopDoNotDisturbListener() {
        mDoNotDisturbLoader.stopLoading();
        mDoNotDisturbLoader.unregisterListener(mDoNotDisturbListener);

    }

    /**
     * {@param isDoNotDisturbEnabled} true means that do not disturb is on
     *
     * We add the amount of time in either on or off totals according to their last state.
     */
    private void onDoNotDisturbUpdated(boolean isDoNotDisturbEnabled) {
        final long currentTimeMillis = System.currentTimeMillis();
        // The brightness name resolves to the same preferences file as the do-not-disturb name, so
        // these reads and writes see the same keys that getDeviceInfo and clearSavedData use.
        final SharedPreferences prefs = mContext.getSharedPreferences(BRIGHTNESS_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        long doNotDisturbOffTotalTime = prefs.getLong(DO_NOT_DISTURB_OFF_TOTAL_TIME_KEY, 0);
        long doNotDisturbOnTotalTime = prefs.getLong(DO_NOT_DISTURB_ON_TOTAL_TIME_KEY, 0);
        long doNotDisturbLastChangeTime = prefs.getLong(DO_NOT_DISTURB_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        // With no stored state, the previous state defaults to the incoming one and the time to
        // now, so the first call credits 0 ms.
        boolean doNotDisturbLastValue = prefs.getBoolean(DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY, isDoNotDisturbEnabled);

        // A gap of more than a day most likely means the watch's local time was updated,
        // so the change is ignored.
        if (Math.abs(currentTimeMillis - doNotDisturbLastChangeTime) > ONE_DAY_IN_MILLIS) {
            ALog.v("Ignoring this call. Probably the watch's time was updated.");
            prefs.edit()
                    .putLong(DO_NOT_DISTURB_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putBoolean(DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY, isDoNotDisturbEnabled)
                    .apply();
            return;
        }

        // Add the time according to the state.
        if (doNotDisturbLastValue) {
            // Example: stored on since 22:00, off reported at 23:00 → 3,600,000 ms added to the on
            // total, then off is stored with 23:00.
            doNotDisturbOnTotalTime += (currentTimeMillis - doNotDisturbLastChangeTime);
        } else {
            doNotDisturbOffTotalTime += (currentTimeMillis - doNotDisturbLastChangeTime);
        }

        // Update the state with the new values.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(DO_NOT_DISTURB_LAST_CHANGE_TIME_KEY, currentTimeMillis);
        editor.putLong(DO_NOT_DISTURB_ON_TOTAL_TIME_KEY, doNotDisturbOnTotalTime);
        editor.putLong(DO_NOT_DISTURB_OFF_TOTAL_TIME_KEY, doNotDisturbOffTotalTime);
        editor.putBoolean(DO_NOT_DISTURB_LAST_VALUE_RECEIVED_KEY, isDoNotDisturbEnabled);
        editor.apply();
    }

    /**
     * {@param gestureValue} 1 means gesture sensitive is on low<br>
     *                       2 means it's on med<br>
     *                       3 means it's on high<br>
     *                       0 means it's off<br>
     * we add the amount of time between last and current change in one of the four totals.
     */
    private void onGestureReceived(final int gestureValue) {
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences prefs = mContext.getSharedPreferences(GESTURE_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        // A missing time and previous value default to now and to the incoming value, so an empty
        // file credits 0 ms.
        final long gestureLastChangeTime = prefs.getLong(GESTURE_DEVICE_LAST_CHANGE_TIME_KEY,
                currentTimeMillis);
        final int gestureLastReceivedValue = prefs.getInt(GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY,
                gestureValue);

        // A gap of more than a day most likely means the watch's local time was updated,
        // so the change is ignored.
        if (Math.abs(currentTimeMillis - gestureLastChangeTime) > ONE_DAY_IN_MILLIS) {
            ALog.v("Ignoring this call. Probably the watch's time was updated.");
            prefs.edit()
                    .putLong(GESTURE_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putInt(GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY, gestureValue)
                    .apply();
            return;
        }

        // Stays null when the previous value is outside 0 to 3, which selects the else branch
        // below.
        String preferencesKeyToUpdate = null;
        // Updating gesture totals given the last status
        switch (gestureLastReceivedValue) {
            case GESTURE_LOW_VALUE:
                preferencesKeyToUpdate = GESTURE_DEVICE_LOW_TOTAL_TIME_KEY;
                break;
            case GESTURE_MED_VALUE:
                preferencesKeyToUpdate = GESTURE_DEVICE_MED_TOTAL_TIME_KEY;
                break;
            case GESTURE_HIGH_VALUE:
                preferencesKeyToUpdate = GESTURE_DEVICE_HIGH_TOTAL_TIME_KEY;
                break;
            case GESTURE_OFF_VALUE:
                preferencesKeyToUpdate = GESTURE_DEVICE_OFF_TOTAL_TIME_KEY;
                break;
        }

        if (preferencesKeyToUpdate != null) {
            long timeForGesture = prefs.getLong(preferencesKeyToUpdate, 0);
            // Time goes to the previous value's total. Example: stored low (1) since 08:00, high
            // (3) received at 09:00 → 3,600,000 ms added to the low total and 3 stored.
            timeForGesture += (currentTimeMillis - gestureLastChangeTime);

            // Updating the preferences
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(GESTURE_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis);
            // The new value is stored without checking.
            editor.putInt(GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY, gestureValue);
            editor.putLong(preferencesKeyToUpdate, timeForGesture);
            editor.apply();
        } else {
            // An unknown previous value adds to no total; the new value and change time are stored.
            ALog.e("DeviceInfoMonitor received a unexpected value for gesture in the last change. " +
                    "Value received: %s", gestureLastReceivedValue);
            prefs.edit()
                    .putLong(GESTURE_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putInt(GESTURE_DEVICE_LAST_VALUE_RECEIVED_KEY, gestureValue)
                    .apply();
        }
    }

    /**
     * {@param tapValue} 16 means tap sensitivity is on low<br>
     *                       8 means it's on med<br>
     *                       4 means it's on high<br>
     * we add the amount of time between last and current change in one of the three totals.
     */
    private void onTapReceived(final int tapValue) {
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences prefs = mContext.getSharedPreferences(TAP_DEVICE_INFO_MONITOR_SHARED_PREFERENCES_NAME, 0);
        final long tapLastUpdateime = prefs.getLong(TAP_DEVICE_LAST_CHANGE_TIME_KEY,
                currentTimeMillis);
        // As with gesture, a missing previous value defaults to the incoming one and the time to
        // now, so an empty file credits 0 ms.
        final int tapLastReceivedvalue = prefs.getInt(TAP_DEVICE_LAST_VALUE_RECEIVED_KEY,
                tapValue);
        // A gap of more than a day most likely means the watch's local time was updated,
        // so the change is ignored.
        if (Math.abs(currentTimeMillis - tapLastUpdateime) > ONE_DAY_IN_MILLIS) {
            ALog.v("Ignoring this call. Probably the watch's time was updated.");
            prefs.edit()
                    .putLong(TAP_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putInt(TAP_DEVICE_LAST_VALUE_RECEIVED_KEY, tapValue)
                    .apply();
            return;
        }

        // Stays null for any previous value other than 16, 8 or 4, including 0, which selects the
        // else branch below.
        String preferencesKeyToUpdate = null;

        // Updating tap totals given the last status
        switch (tapLastReceivedvalue) {
            case TAP_LOW_VALUE:
                preferencesKeyToUpdate = TAP_DEVICE_LOW_TOTAL_TIME_KEY;
                break;
            case TAP_MED_VALUE:
                preferencesKeyToUpdate = TAP_DEVICE_MED_TOTAL_TIME_KEY;
                break;
            case TAP_HIGH_VALUE:
                preferencesKeyToUpdate = TAP_DEVICE_HIGH_TOTAL_TIME_KEY;
                break;
        }

        if (preferencesKeyToUpdate != null) {
            long timeForTap = prefs.getLong(preferencesKeyToUpdate, 0);
            // Example: stored 16 since 12:00, 4 received at 12:10 → 600,000 ms added to the low
            // total and 4 stored as the last value.
            timeForTap += (currentTimeMillis - tapLastUpdateime);

            // Updating the preferences
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(TAP_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis);
            editor.putInt(TAP_DEVICE_LAST_VALUE_RECEIVED_KEY, tapValue);
            editor.putLong(preferencesKeyToUpdate, timeForTap);
            editor.apply();
        } else {
            // An unknown previous value adds to no total; the new value and change time are stored.
            ALog.e("DeviceInfoMonitor received a unexpected value for tap in the last change. " +
                    "Value received: %s", tapLastReceivedvalue);
            prefs.edit()
                    .putLong(TAP_DEVICE_LAST_CHANGE_TIME_KEY, currentTimeMillis)
                    .putInt(TAP_DEVICE_LAST_VALUE_RECEIVED_KEY, tapValue)
                    .apply();
        }
    }
}
