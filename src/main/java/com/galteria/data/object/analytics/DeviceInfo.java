/*
 * A mutable holder of device-usage totals and two state flags, filled and read directly through
 * its public fields, with no logic beyond a readable toString.
 */
package com.galteria.data.object.analytics;

public class DeviceInfo {

    // Bluetooth
    public long bluetoothConnectedTotalTime;
    public long bluetoothDisconnectedTotalTime;
    public long bluetoothOnTotalTime;
    public long bluetoothOffTotalTime;

    // Display brightness
    public long brightnessLowTotalTime;
    /**
     * Low, medium, high and auto are separate totals, and nothing here checks that they add up to
     * any whole.
     */
    public long brightnessMediumTotalTime;
    public long brightnessHighTotalTime;
    public long brightnessAutoTotalTime;

    /**
     * The two booleans hold current state rather than accumulated time, and every field keeps its
     * default of 0 or false until a caller assigns it.
     */
    public boolean isDownloadingSoftwareUpdate;
    public long doNotDisturbOnTotalTime;
    public long doNotDisturbOffTotalTime;
    public boolean isDoNotDisturbEnabled;

    // Gestures
    public long gestureHighTotalTime;
    public long gestureMedTotalTime;
    public long gestureLowTotalTime;
    public long gestureOffTotalTime;

    // Tap
    public long tapHighTotalTime;
    /**
     * Tap has three levels and no off total, unlike gestures.
     */
    public long tapMedTotalTime;
    public long tapLowTotalTime;

    @Override
    public String toString() {
        // Lists every field in declaration order as name=value pairs inside DeviceInfo{...}, for
        // example bluetoothConnectedTotalTime=0.
        return "DeviceInfo{" +
                "bluetoothConnectedTotalTime=" + bluetoothConnectedTotalTime +
                ", bluetoothDisconnectedTotalTime=" + bluetoothDisconnectedTotalTime +
                ", bluetoothOnTotalTime=" + bluetoothOnTotalTime +
                ", bluetoothOffTotalTime=" + bluetoothOffTotalTime +
                ", brightnessLowTotalTime=" + brightnessLowTotalTime +
                ", brightnessMediumTotalTime=" + brightnessMediumTotalTime +
                ", brightnessHighTotalTime=" + brightnessHighTotalTime +
                ", brightnessAutoTotalTime=" + brightnessAutoTotalTime +
                ", isDownloadingSoftwareUpdate=" + isDownloadingSoftwareUpdate +
                ", doNotDisturbOnTotalTime=" + doNotDisturbOnTotalTime +
                ", doNotDisturbOffTotalTime=" + doNotDisturbOffTotalTime +
                ", isDoNotDisturbEnabled=" + isDoNotDisturbEnabled +
                ", gestureHighTotalTime=" + gestureHighTotalTime +
                ", gestureMedTotalTime=" + gestureMedTotalTime +
                ", gestureLowTotalTime=" + gestureLowTotalTime +
                ", gestureOffTotalTime=" + gestureOffTotalTime +
                ", tapHighTotalTime=" + tapHighTotalTime +
                ", tapMedTotalTime=" + tapMedTotalTime +
                ", tapLowTotalTime=" + tapLowTotalTime +
                '}';
    }
}
