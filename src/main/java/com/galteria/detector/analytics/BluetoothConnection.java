/*
 * Logs Bluetooth state from BluetoothStatusLoader results. Each load is handled on a private
 * background thread, which writes an instantaneous Bluetooth row and tracks when a watch
 * connection began. A change from connected to disconnected logs a session with its duration and a
 * BLE error row with the disconnect reason. register creates the thread before starting the
 * loader, and unregister stops the loader before quitting the thread, because onLoadComplete posts
 * to mBackgroundHandler.
 */
package com.galteria.detector.analytics;

import android.content.Context;
import android.content.Loader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.galteria.data.object.analytics.AnalyticsLog;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.BluetoothStatusLoader;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

/**
 * Monitor the bluetooth connection
 */
public class BluetoothConnection implements ManagedDetector, Loader.OnLoadCompleteListener<BluetoothStatus> {

    private Context context;
    private BluetoothStatusLoader bluetoothStatusLoader;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * 0 means no connection is being timed. The field is set and cleared only inside tasks on the
     * background thread.
     */
    long connectionStartedTime = 0;

    public BluetoothConnection(Context context) {
        this.context = context;

        bluetoothStatusLoader = new BluetoothStatusLoader(context);
    }

    @Override
    public void onLoadComplete(Loader<BluetoothStatus> loader, final BluetoothStatus data) {
        // Runs off the loader's callback thread; data is captured by the posted task.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                String firmwareVersion = CurrentDevice.getSoftwareVersion();

                AnalyticsLog.logInstantaneousBluetooth(
                        time,
                        firmwareVersion,
                        data.getBleConnectionStatus(),
                        data.getBluetooth3ConnectionStatus(),
                        data.getRadioStatus(),
                        context.getContentResolver());

                // Only the first load that reports connected sets the start time, so the duration
                // runs from the start of the connection.
                if(data.isConnected(context.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH)){
                    if(connectionStartedTime == 0) {
                        connectionStartedTime = System.currentTimeMillis();
                    }
                } else if(connectionStartedTime != 0) {
                    // Example: a connection that started at 10000 ms and is seen disconnected at
                    // 70000 ms logs a duration of 60000 ms.
                    AnalyticsLog.logBluetoothSession(time, firmwareVersion, time - connectionStartedTime, connectionStartedTime, context.getContentResolver());

                    // The disconnect reason is read again from the content resolver instead of
                    // being taken from the loaded data.
                    BluetoothStatus bluetoothStatus = BluetoothStatus.bluetoothStatus(context.getContentResolver());
                    Integer disconnectReasonDetail = 0;
                    if(bluetoothStatus.getDisconnectReasonBrief() != null) {
                        // Defaults to 0 when the value is absent. A value that is not an integer
                        // string makes Integer.valueOf throw inside the posted task.
                        disconnectReasonDetail = Integer.valueOf(bluetoothStatus.getDisconnectReasonBrief());
                    }
                    String disconnectReasonBrief = "";
                    if(bluetoothStatus.getDisconnectReasonDetail() != null){
                        disconnectReasonBrief = bluetoothStatus.getDisconnectReasonDetail();
                    }
                    ALog.d("Logging BleError with values: %s", bluetoothStatus.toString());
                    AnalyticsLog.logBleError(time, firmwareVersion, disconnectReasonDetail, disconnectReasonBrief, context.getContentResolver());
                    // Cleared so the next connected load starts timing a new session.
                    connectionStartedTime = 0;
                }
            }
        });
    }

    /**
     * Work is driven by loader callbacks; these polling hooks do nothing.
     */
    @Override
    public void update() {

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
        return false;
    }

    @Override
    public void onDisconnect() {
    }

    @Override
    public void register() {
        // Each register creates a fresh thread, since unregister quits and discards the previous
        // one.
        mBackgroundThread = new HandlerThread("BluetoothConnectionBackgroundThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        // Registered before startLoading so the first result reaches this listener.
        bluetoothStatusLoader.registerListener(1, this);
        bluetoothStatusLoader.startLoading();
    }

    @Override
    public void unregister() {
        bluetoothStatusLoader.stopLoading();
        bluetoothStatusLoader.unregisterListener(this);

        if(mBackgroundThread != null) {
            // quitSafely lets messages already due run before the looper stops.
            mBackgroundThread.quitSafely();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
    }
}
