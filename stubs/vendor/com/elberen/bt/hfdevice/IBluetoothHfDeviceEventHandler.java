// Stand-in for the watch vendor's Bluetooth framework interface
// com.elberen.bt.hfdevice.IBluetoothHfDeviceEventHandler, which cannot be had here. Written from the
// methods com.galteria.bluetooth.profiles.HfConnection implements.
package com.elberen.bt.hfdevice;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Events of the hands-free (HF) service, registered with BluetoothHfDevice.registerEventHandler.
 * A status of 255 means success; any other status is an error. Events arrive on the main thread.
 */
public interface IBluetoothHfDeviceEventHandler {
    /** The service level connection to the phone changed; states are BluetoothProfile.STATE_*. */
    void onConnectionStateChange(int errCode, BluetoothDevice remoteDevice, int newState, int prevState);

    /** The audio (SCO) link changed: 0 disconnected, 1 connecting, 2 connected. */
    void onAudioStateChange(int newState, int prevState);

    void onIndicatorsUpdate(int[] indValue);

    /**
     * The phone's call state changed. callSetupState: 2 dialing, 3 alerting, 4 incoming, 5 waiting,
     * 6 idle (no call being set up). numActive and numHeld count the calls in progress.
     */
    void onCallStateChange(int status, int callSetupState, int numActive, int numHeld, String number, int addrType);

    /** Voice recognition on the phone: vrState 1 started, 0 stopped. */
    void onVRStateChange(int status, int vrState);

    void onVolumeChange(int volType, int volume);

    void onPhoneBookReadRsp(int status, List<BluetoothPhoneBookInfo> phoneNum);

    void onSubscriberInfoRsp(int status, String number, int addrType);

    void onOperatorSelectionRsp(int status, int mode, String operatorName);

    void onExtendedErrorResult(int errorResultCode);

    /** Reply to BluetoothHfDevice.getCLCC: the phone's current calls, empty when there are none. */
    void onCLCCRsp(int status, List<BluetoothClccInfo> clcc);

    /** Reply to BluetoothHfDevice.sendVendorCmd. */
    void onVendorAtRsp(int status, String atRsp);

    void onRingEvent();

    void onInBandRingStatusEvent(int status);

    /** Reply to BluetoothHfDevice.sendBIA. */
    void onBIAStatus(int status);
}
