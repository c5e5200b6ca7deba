/*
 * Fills the ManagedDetector contract without doing any work: register, unregister, update and
 * onDisconnect are empty, updateFrequency returns null, shouldUpdate returns false and
 * updateOnReconnect returns true.
 */
package com.galteria.detector;

import com.galteria.bluetooth.events.EventManager;
import com.galteria.olios.detector.ManagedDetector;

public class ForgotPhoneDetector implements ManagedDetector {
    private final EventManager mEventManager;

    /**
     * The event manager is only stored here.
     */
    public ForgotPhoneDetector(EventManager eventManager) {
        mEventManager = eventManager;
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    @Override
    public void update() {

    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public Long updateFrequency() {
        return null;
    }

    @Override
    public boolean updateOnReconnect() {
        return true;
    }

    @Override
    public boolean shouldUpdate() {
        return false;
    }
}
