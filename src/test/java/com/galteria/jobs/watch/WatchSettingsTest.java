/*
 * Sends each WatchSettingsAction example in turn through RequestManager to a watch linked to a
 * paired Phone. After each one it waits until both the BluetoothAdapter and the radio status
 * stored in BluetoothStatus agree. The actions run in list order, and each wait starts from the
 * state the previous action left, so the steps cannot be reordered freely. Broadcast counts come
 * from Robolectric's record of every broadcast the app sent.
 */
package com.galteria.jobs.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Watch settings actions queued as Requests rows to the watch, and the radio's state in
 * bluetooth_status.radioStatus.
 */
@RunWith(WatchRunner.class)
public class WatchSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void settingsActionsSwitchTheRadioResetPairingAndTurnTheWatchOff() throws Exception {
        WatchHost host = WatchHost.start();
        Phone phone = Phone.connect(host);
        // The bond made by Phone.connect is checked first, so the reset step below has a bond to
        // remove.
        BluetoothDevice bonded = adapter.getRemoteDevice(Phone.ADDRESS);
        assertTrue(adapter.getBondedDevices().contains(bonded));
        Jobs.waitFor("radio on after the start", () -> adapter.isEnabled() && radioStatus() == BluetoothAdapter.STATE_ON);
        // The actions are taken by position in the example list; the trailing comments name which
        // action each index is.
        List<Message> actions = Jobs.examples(WatchSettingsAction.class);

        RequestManager.enqueueRequest(app, actions.get(0));   // TURN_BLUETOOTH_OFF
        Jobs.waitFor("radio off", () -> !adapter.isEnabled() && radioStatus() == BluetoothAdapter.STATE_OFF);
        assertEquals("-5", BluetoothStatus.bluetoothStatus(resolver).getDisconnectReasonBrief());

        RequestManager.enqueueRequest(app, actions.get(1));   // TURN_BLUETOOTH_ON
        Jobs.waitFor("radio on", () -> adapter.isEnabled() && radioStatus() == BluetoothAdapter.STATE_ON);

        // Turning the radio off earlier already sent one STATE_OFF broadcast, so the power cycle
        // is proven only by a count above this baseline, not by the count being non-zero.
        int offsBefore = radioOffBroadcasts();
        RequestManager.enqueueRequest(app, actions.get(2));   // POWER_CYCLE_BLUETOOTH
        Jobs.waitFor("radio power cycled", () -> radioOffBroadcasts() > offsBefore && adapter.isEnabled()
                && radioStatus() == BluetoothAdapter.STATE_ON);

        RequestManager.enqueueRequest(app, actions.get(3));   // RESET_BLUETOOTH
        Jobs.waitFor("pairing reset", () -> PairingProgress.pairingProgress(resolver).getPairingStatus()
                == PairingProgress.PAIRING_STATUS_NOT_PAIRED);
        assertFalse(BluetoothStatus.bluetoothStatus(resolver).isBLPaired());
        assertFalse(adapter.getBondedDevices().contains(bonded));
        // Exactly one BOND_NONE broadcast is expected, so a reset that unbonds the phone twice
        // also fails.
        assertEquals(1, broadcasts(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_NONE));

        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        RequestManager.enqueueRequest(app, actions.get(4));   // TURN_OFF_DEVICE
        // The power-off action is seen only through the reboot reasons PowerManager's shadow
        // recorded.
        Jobs.waitFor("watch turned off", () -> shadowOf(power).getRebootReasons().contains(" -p "));
        // The phone's link reader is stopped before the host.
        phone.stop();
        host.stop();
    }

    private int radioStatus() {
        return BluetoothStatus.bluetoothStatus(resolver).getRadioStatus();
    }

    private int radioOffBroadcasts() {
        return broadcasts(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
    }

    private int broadcasts(String action, String extra, int value) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Intents lacking the extra read as -1, which equals neither STATE_OFF nor BOND_NONE,
            // so they never count.
            if (action.equals(intent.getAction()) && intent.getIntExtra(extra, -1) == value) {
                count++;
            }
        }
        return count;
    }
}
