// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.hfdevice.BluetoothClccInfo
// (one entry of a +CLCC current-calls reply), which cannot be had here. Written from what
// com.galteria.bluetooth.profiles.HfConnection calls.
package com.elberen.bt.hfdevice;

/**
 * One current call as the phone lists it in a CLCC reply.
 */
public class BluetoothClccInfo {
    private final int index;
    private final int status;
    private final String callNumber;

    /**
     * @param index      the call's index on the phone, from 1
     * @param status     the call's status as CLCC gives it: 0 active, 1 held, 2 dialing, 3 alerting,
     *                   4 incoming, 5 waiting
     * @param callNumber the caller's number, or null when the phone gave none
     */
    public BluetoothClccInfo(int index, int status, String callNumber) {
        this.index = index;
        this.status = status;
        this.callNumber = callNumber;
    }

    public String getCallNumber() {
        return callNumber;
    }

    @Override
    public String toString() {
        return "BluetoothClccInfo{index=" + index + ", status=" + status + ", callNumber='" + callNumber + "'}";
    }
}
