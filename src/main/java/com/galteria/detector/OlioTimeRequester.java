/*
 * Sends a time request from the watch to the phone each time update runs, stamped with the current
 * wall-clock time. The stamp is kept in a public static field shared by every instance. The
 * scheduling hooks ask for an update every two hours and on reconnect, and allow it only while the
 * watch Bluetooth link is reported connected; register, unregister and onDisconnect do nothing.
 */
package com.galteria.detector;

import android.app.AlarmManager;
import android.content.Context;

import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.phone_state.OlioTimeRequest;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import java.util.Date;

/**
 * When updated will send a OlioTimeRequest to the phone.
 */

public class OlioTimeRequester implements ManagedDetector {
    private Context context;
    /**
     * Static, so the time of the latest request is readable from any instance or class; it stays 0
     * until the first update.
     */
    public static long mLastRequestTime = 0L;

    public OlioTimeRequester(Context context) {
        this.context = context;
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    @Override
    public void update() {
        mLastRequestTime = System.currentTimeMillis();
        ALog.d("OlioTime creating a time request at %s", new Date(mLastRequestTime).toString());
        RequestManager.enqueueRequest(context, new MessageBuilder().setDestination("phone").setSource("watch").setPayload(new OlioTimeRequest(mLastRequestTime)).build());
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public Long updateFrequency() {
        // Two hours, 7,200,000 ms.
        return AlarmManager.INTERVAL_HOUR * 2;
    }

    @Override
    public boolean updateOnReconnect() {
        return true;
    }

    @Override
    public boolean shouldUpdate() {
        return BluetoothStatus.isBluetoothConnected(context.getContentResolver(), BluetoothNotificationObserver.Platform.WATCH);
    }
}
