/*
 * Reacts to changes in the requests content provider: when a changed row holds a pending message
 * whose payload is a WatchSettingsAction, it carries out the requested Bluetooth or device power
 * step. onChange reads the message through the service's content resolver and then branches on the
 * settings action. The reset branch first powers the adapter on through a promise. Only in that
 * promise's done callback does it unpair devices, clear stored state and power-cycle Bluetooth.
 * The service passed to the constructor is the single shared dependency, used for its content
 * resolver, context, event manager and pairing flag.
 */
package com.galteria.bluetooth.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.power.PowerCycle;
import com.galteria.bluetooth.ble.promise.power.PowerOn;
import com.galteria.communication.actions.Action;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.ActivityLevelsContract;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.transfer.FileTransfer;
import com.galteria.olios.model.DataProvider;
import com.galteria.server.request.RequestsContract;
import com.galteria.util.ALog;

import java.util.List;
import java.util.Set;

import org.jdeferred.DoneCallback;

/**
 * Watches the requests database for watch settings actions and applies them to Bluetooth and device power.
 */
class RequestDatabaseContentObserver extends ContentObserver {

    /**
     * Set once in the constructor and used by every action branch for its content resolver,
     * application context, event manager and paired flag.
     */
    private BluetoothService bluetoothService;

    /**
     * The handler goes to ContentObserver, which runs onChange on that handler's thread when the
     * handler is not null.
     */
    public RequestDatabaseContentObserver(BluetoothService bluetoothService, Handler handler) {
        super(handler);
        this.bluetoothService = bluetoothService;
    }

    /**
     * Returns true if you wish to be notified of changes that were made by you
     */
    @Override
    public boolean deliverSelfNotifications() {
        // Keeps ContentObserver's default of false, so changes made through this observer itself
        // are not reported back to it.
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        // Android delivers changes to the two-argument onChange below, which does not call this
        // method, so this override only runs when called directly.
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Self changes are skipped. Each later check (pending status, non-null message, non-null
        // payload, Action, WatchSettingsAction) must also pass, or the change is ignored without
        // logging.
        if (!selfChange) {

            // Reads the message and its status from the row the changed URI points at.
            RequestsContract.Requests.MessageStatus messageStatus = RequestsContract.Requests.getMessage(bluetoothService.getContentResolver(), uri);
            if (messageStatus.status == RequestsContract.Requests.STATUS_PENDING) {
                Message messageToSend = messageStatus.message;
                if (messageToSend != null) {

                    if(messageToSend.getPayload() != null) {
                        if (messageToSend.getPayload() instanceof Action) {
                            final Action action = (Action)messageToSend.getPayload();
                            if (action instanceof WatchSettingsAction) {
                                ALog.d("Received a WatchSettingsAction");

                                // Fetched once for the off and on branches; the reset branch
                                // fetches the default adapter again inside its callback.
                                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                                final WatchSettingsAction.Action settingsAction = ((WatchSettingsAction)action).getAction();

                                // The actions are compared in order with equals, and an action
                                // matching none of the five branches does nothing.
                                if (settingsAction.equals(WatchSettingsAction.Action.RESET_BLUETOOTH)) {
                                    ALog.d("Attempting to Reset Bluetooth");
                                    // Bonded devices can only be listed and unpaired while the
                                    // adapter is on, since getBondedDevices returns an empty set
                                    // otherwise. So the whole reset waits for the PowerOn promise
                                    // to resolve, and if it never resolves, none of the reset
                                    // steps run.
                                    PowerOn.powerOn(bluetoothService.getApplicationContext())
                                            .promise(null)
                                            .done(new DoneCallback<BleDeferredPowerState.AdapterPowerState>() {
                                                @Override
                                                public void onDone(BleDeferredPowerState.AdapterPowerState result) {
                                                    ALog.d("Device powered on. About to ResetBluetooth");
                                                    Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                                                    // A removeBond failure is logged and the loop moves
                                                    // on, so one device that cannot be unpaired does not
                                                    // stop the rest of the reset.
                                                    for (BluetoothDevice device : devices) {
                                                        ALog.d("About to removeBond for: " + device.getAddress());
                                                        if (!device.removeBond()) {
                                                            ALog.e("Unable to removeBond for: " + device.getAddress());
                                                        }
                                                    }

                                                    // After unpairing, local state is cleared in this
                                                    // order: the event manager's reset, file transfers,
                                                    // the data provider's database, the activity levels
                                                    // provider through its "Reset" call, and finally the
                                                    // paired flag.
                                                    bluetoothService.eventManager.onBluetoothReset();
                                                    cleanUpFileTransfers();
                                                    DataProvider.clearDatabase(bluetoothService);
                                                    bluetoothService.getContentResolver().call(ActivityLevelsContract.CONTENT_URI, "Reset", null, null);
                                                    bluetoothService.setPaired(false);

                                                    // Power cycling comes last, so the adapter restarts
                                                    // only after bonds and stored state are gone.
                                                    PowerCycle.powerCycleBluetooth(bluetoothService);
                                                }
                                            });
                                } else if (settingsAction.equals(WatchSettingsAction.Action.POWER_CYCLE_BLUETOOTH)) {
                                    PowerCycle.powerCycleBluetooth(bluetoothService);
                                } else if (settingsAction.equals(WatchSettingsAction.Action.TURN_BLUETOOTH_OFF)) {
                                    // A disconnect reason with code -5 and empty text is stored
                                    // and saved before the adapter is disabled, so the status is
                                    // already updated when the adapter goes down.
                                    BluetoothStatus
                                            .setDisconnectReason(-5, "", bluetoothService.getContentResolver())
                                            .save(bluetoothService.getContentResolver());
                                    powerOff(bluetoothAdapter);
                                } else if (settingsAction.equals(WatchSettingsAction.Action.TURN_BLUETOOTH_ON)) {
                                    powerOn(bluetoothAdapter);
                                } else if (settingsAction.equals(WatchSettingsAction.Action.TURN_OFF_DEVICE)) {
                                    PowerManager powerManager
                                            = (PowerManager) bluetoothService.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                    // Asks PowerManager to reboot with the reason string shown;
                                    // the platform allows this call only to callers holding the
                                    // reboot permission.
                                    powerManager.reboot(" -p ");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * BluetoothAdapter.enable returns before the adapter is actually on, and its result is not
     * checked here.
     */
    public void powerOn(BluetoothAdapter bluetoothAdapter) {
        ALog.d("Attempting to powerOn");
        bluetoothAdapter.enable();
    }

    /**
     * BluetoothAdapter.disable returns before the adapter is actually off, and its result is not
     * checked here.
     */
    public void powerOff(BluetoothAdapter bluetoothAdapter) {
        ALog.d("Attempting to powerOff");
        bluetoothAdapter.disable();
    }

    /**
     * Removes each stored transfer one at a time through the service's content resolver; an empty
     * list removes nothing.
     */
    private void cleanUpFileTransfers() {
        ALog.d("Removing file transfers");
        List<FileTransfer> fileTransfers = FileTransfer.allTransfers(bluetoothService.getContentResolver());
        for(FileTransfer transfer : fileTransfers) {
            transfer.removeTransfer(bluetoothService.getContentResolver());
        }
    }
}
