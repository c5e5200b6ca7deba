/*
 * Periodic detector contract; updateFrequency is in milliseconds, and null keeps a detector
 * unscheduled.
 */
package com.galteria.olios.detector;

public interface ManagedDetector {

    Long updateFrequency();

    boolean shouldUpdate();

    void update();

    void register();

    void unregister();

    boolean updateOnReconnect();

    void onDisconnect();
}
