/*
 * Two Robolectric tests under WatchRunner that start the app as the launcher does, through
 * WatchHost.launch, and check the first-boot and later-boot paths. The first sets the static
 * first-boot flag and resets it in a finally block, so tests that run after it see a later boot.
 * The second checks the radio, the status row and message handling, and uses LinkTest's helpers
 * for the last. It also checks the wake detector service start and the retry through the error
 * text.
 */
package com.galteria.jobs.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.galteria.app.LaunchActivity;
import com.galteria.bluetoothancs.R;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The launch screen and the service start, the program started as the launcher does (WatchHost.launch). */
@RunWith(WatchRunner.class)
public class LinkStartTest {

    @Test
    public void firstBootShowsGreenScreenAndSwitchAsksForShutdown() {
        // The flag is WatchHost state shared by the whole test run, hence the reset in finally
        // even when an assertion fails.
        WatchHost.setFirstBoot(true);
        try {
            WatchHost host = WatchHost.launch();
            LaunchActivity activity = host.activity();
            assertEquals(Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.root_view).getBackground()).getColor());
            Switch powerSwitch = (Switch) activity.findViewById(R.id.power_switch);
            assertEquals(View.VISIBLE, powerSwitch.getVisibility());
            // On first boot the launch writes the bt_client_fb_stamp file under
            // WatchHost.olioDirectory.
            assertTrue(new File(WatchHost.olioDirectory(), "bt_client_fb_stamp").exists());
            // The list of started activities is cleared so that the next started activity is the
            // one the switch starts, not one started during the launch.
            shadowOf(activity).clearNextStartedActivities();
            powerSwitch.setChecked(false);
            assertEquals(Intent.ACTION_REQUEST_SHUTDOWN, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            WatchHost.setFirstBoot(false);
        }
    }

    @Test
    public void laterBootStartsServiceWakeDetectorAndRetriesMissingUi() throws Exception {
        WatchHost.setFirstBoot(false);
        WatchHost host = WatchHost.launch();
        // the service powered and renamed the radio and reset the status row
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        assertTrue(radio.isEnabled());
        assertEquals("Olio Model One 10:F0", radio.getName());
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(host.context().getContentResolver());
        assertEquals(BluetoothStatus.RADIO_STATUS_ON, status.getRadioStatus());
        // EventManager is up: a message handed to the service reaches its handler
        host.receive(Message.jsonDecode(LinkTest.examples().get(0)));
        assertTrue(WatchHost.idleUntil(() -> LinkTest.pingReceived() != null, 2000));
        assertEquals("rfcomm-ping-1", LinkTest.pingReceived());

        // a later boot: wake detector asked for, the missing experiments UI shown as an error
        boolean wakeDetector = false;
        // Every service the application started is scanned. The |= keeps the result true once the
        // WakeDetectorService component is seen.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            wakeDetector |= started.getComponent() != null
                    && "com.galteria.wakedetector.WakeDetectorService".equals(started.getComponent().getClassName());
        }
        assertTrue(wakeDetector);
        LaunchActivity activity = host.activity();
        TextView error = (TextView) activity.findViewById(R.id.errorTextView);
        // The experiments activity is not yet known to the shadow package manager, so the launch
        // puts a non-empty error text in place of starting it.
        assertTrue(error.getText().length() > 0);

        // once the UI is installed, a tap on the error retries and clears it
        ComponentName ui = new ComponentName("com.galteria.experiments", "com.galteria.experiments.ViewPagerActivity");
        // Adding the activity makes the component resolvable, so the retry can start it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(ui);
        shadowOf(activity).clearNextStartedActivities();
        error.performClick();
        // idle runs the pending main-looper work, so the retry's activity start and the cleared
        // text are in place before the assertions.
        WatchHost.idle();
        assertEquals(ui, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals("", error.getText().toString());
    }
}
