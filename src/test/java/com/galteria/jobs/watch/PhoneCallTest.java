/*
 * Runs a hands-free call from ring to hang-up. The host starts, the phone connects and the phone
 * side then connects the HF profile. After the phone rings, the watch answers, mutes and hangs up
 * through PhoneCallAction messages. Each step is awaited on the stored PhoneCallStatus record and
 * on the last "phone_calls" broadcast, and the final state is read once more through the data
 * provider's URI. A second test reports the adapter on to HidPairingSetup, initializes
 * HidConnection and connects it to the phone's address.
 */
package com.galteria.jobs.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elberen.bt.hfdevice.BluetoothHfDevice;
import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.profiles.HfConnection;
import com.galteria.bluetooth.profiles.HidConnection;
import com.galteria.bluetooth.profiles.HidPairingSetup;
import com.galteria.communication.actions.PhoneCallAction;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.phone.PhoneCallStatus;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Phone calls over the hands-free profile, and the HID device, by call. */
@RunWith(WatchRunner.class)
public class PhoneCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void callRingsIsAnsweredMutedAndHungUpFromTheWatch() throws Exception {
        WatchHost host = WatchHost.start();
        Phone phone = Phone.connect(host);
        // The HF link is opened from the phone's side; idle then lets the watch react, and the
        // assertion checks that the watch marked the profile connected.
        BluetoothHfDevice.phoneConnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS));
        WatchHost.idle();
        assertTrue("BluetoothProfileManager connected the HF profile", HfConnection.getInstance().isConnected());

        BluetoothHfDevice.ring("+15551234567");
        // Both the stored state and the broadcast extra must hold in the same poll, within the 10
        // s limit of Jobs.waitFor.
        Jobs.waitFor("incoming call", () -> callState() == PhoneCallStatus.CALL_SETUP_STATE_INCOMING
                && lastPhoneCallBroadcast() == 4);
        // The number rung as "+15551234567" is stored with dashes.
        assertEquals("+1-555-123-4567", PhoneCallStatus.phoneCallStatus(resolver).getPhoneNumber());

        // Indices 0, 1 and 2 rely on the order of the PhoneCallAction lines in watch.jsonl, as the
        // trailing comments name.
        List<Message> actions = Jobs.examples(PhoneCallAction.class);
        host.receive(actions.get(0));   // ANSWER_PHONE_CALL
        Jobs.waitFor("active call", () -> callState() == PhoneCallStatus.CALL_STATE_ACTIVE
                && lastPhoneCallBroadcast() == 0);

        host.receive(actions.get(1));   // MUTE
        // Mute is checked on the phone's side, not in the watch's record.
        Jobs.waitFor("microphone muted", () -> BluetoothHfDevice.phoneVolume(1) == 0);

        host.receive(actions.get(2));   // HANGUP
        Jobs.waitFor("call ended", () -> callState() == PhoneCallStatus.CALL_SETUP_STATE_IDLE
                && lastPhoneCallBroadcast() == 6);
        // After hang-up the stored number is the empty string.
        assertEquals("", PhoneCallStatus.phoneCallStatus(resolver).getPhoneNumber());

        // Another app reads the call through DataProvider's URI.
        try (Cursor row = resolver.query(Uri.parse("content://com.galteria.olios.model.Data/phone_call_status"),
                null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The provider row carries the same state, 6, as the last broadcast.
            assertEquals(6, row.getInt(row.getColumnIndexOrThrow(PhoneCallStatus.CALL_STATE)));
        }
        BluetoothHfDevice.phoneDisconnect();
        phone.stop();
        host.stop();
    }

    @Test
    public void hidDeviceConnectsToThePhone() {
        // The setup gets ADAPTER_ON directly, and idle lets its work run before the connection is
        // initialized.
        new HidPairingSetup(app).promise(BleDeferredPowerState.AdapterPowerState.ADAPTER_ON);
        WatchHost.idle();
        HidConnection hid = HidConnection.getInstance();
        hid.initialize(app, resolver, new Handler(Looper.getMainLooper()));
        hid.monitorConnection();
        WatchHost.idle();
        assertTrue(hid.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Phone.ADDRESS)));
        WatchHost.idle();
        assertTrue(hid.isConnected());
        // getInstance returns a shared object, so it is cancelled and uninitialized before the
        // test ends.
        hid.cancel();
        hid.uninitialize();
    }

    private int callState() {
        return PhoneCallStatus.phoneCallStatus(resolver).getCallState();
    }

    private int lastPhoneCallBroadcast() {
        // Gives the extra of the last "phone_calls" broadcast, in send order, and -1 when there is
        // none or the extra is absent.
        int state = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("phone_calls".equals(intent.getAction())) {
                state = intent.getIntExtra("phone_call_state", -1);
            }
        }
        return state;
    }
}
