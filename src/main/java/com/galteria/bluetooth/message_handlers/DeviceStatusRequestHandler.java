/*
 * When a device status request arrives, loads the stored device status, fills in the current
 * charging state, battery percentage and unit id, and saves it back through the content resolver.
 * Nothing is sent back from here.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.requests.DeviceStatusRequest;
import com.galteria.data.object.unit.DeviceStatus;
import com.galteria.state.CurrentDevice;
import com.galteria.util.SharedUtils;

public class DeviceStatusRequestHandler implements MessageHandler {

    /**
     * Built once and reused for every request to read the battery state.
     */
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    @Override
    public boolean canHandle(Message message) {
        return message.getPayload() instanceof DeviceStatusRequest;
    }

    @Override
    public void handle(Context context, Message message) {

        // Update your status
        DeviceStatus status = DeviceStatus.get(context.getContentResolver());

        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        int percentage = SharedUtils.batteryPercentage(batteryStatus);
        boolean isCharging = SharedUtils.isCharging(batteryStatus);

        status.setCharging(isCharging);
        status.setUnitId(CurrentDevice.unitId());
        // The percentage is already an int, so rounding leaves it as it is, for example 57 stays
        // 57.
        status.setBatteryLevel(Math.round(percentage));

        status.save(context.getContentResolver());
    }

    @Override
    public void register() {
        // Nothing right now
    }

    @Override
    public void unregister() {
        // Nothing right now
    }
}
