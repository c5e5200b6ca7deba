/*
 * A managed detector whose only work is update, which queues the current watch profile as a
 * message from watch to phone. register, unregister and onDisconnect do nothing.
 */
package com.galteria.detector;

import android.content.Context;

import com.galteria.communication.messages.MessageBuilder;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.server.RequestManager;
import com.galteria.state.CurrentDevice;
import com.galteria.util.ALog;

public class UnitSecurityDetector implements ManagedDetector {

    private Context mContext;

    public UnitSecurityDetector(Context context) {
        mContext = context;
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    @Override
    public void update() {
        ALog.d("UnitSecurityDetector");
        // The message sets payload, destination and source but no action.
        RequestManager.enqueueRequest(mContext,
                new MessageBuilder().setPayload(CurrentDevice.getWatchProfile())
                        .setDestination("phone")
                        .setSource("watch")
                        .build()
        );
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public Long updateFrequency() {
        // Returns null rather than a period, while the two flags below both return true.
        return null;
    }

    @Override
    public boolean updateOnReconnect() {
        return true;
    }

    @Override
    public boolean shouldUpdate() {
        return true;
    }
}
