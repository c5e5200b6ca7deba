package com.galteria.jobs.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.messages.unit.WatchProfile;
import com.galteria.data.object.analytics.AnalyticsPayload;
import com.galteria.data.object.unit.DeviceStatus;
import com.galteria.data.object.unit.ui.WatchUi;
import com.galteria.looks.LooksContract;
import com.galteria.server.RequestManager;
import com.galteria.stubs.Phone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The detectors BluetoothService starts, from one start of the watch: device status, unit security,
 * watch UI format, battery / Bluetooth / unresponsive-watch / firmware-reboot analytics, log upload and crash logging.
 */
@RunWith(WatchRunner.class)
public class DetectorsTest {
    static final Uri ANALYTICS = Uri.parse("content://com.galteria.data.object.analytics.database.Data/analytics_logs");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void detectorsKeepStatusLogAnalyticsAndSendThemToThePhone() throws Exception {
        long now = System.currentTimeMillis();
        // The last boot: 40% charge 45 minutes ago and no shutdown since (the watch hung, then rebooted).
        app.getSharedPreferences("com.galteria.detector.analytics.UnresponsiveWatchDetector.LastStateInformation", 0).edit()
                .putInt("last_charge", 40).putLong("last_charge_time", now - TimeUnit.MINUTES.toMillis(45)).commit();
        app.getSharedPreferences("com.galteria.detector.analytics.FirmwareRebootDetector.LastStateInformation", 0).edit()
                .putInt("boot_state", 1).putInt("last_charge", 40).putLong("last_charge_time", now - TimeUnit.MINUTES.toMillis(45)).commit();
        WatchHost host = WatchHost.start();
        Jobs.waitFor("radio on", () -> BluetoothAdapter.getDefaultAdapter().isEnabled());

        // 35: the reboot is logged as an unresponsive watch and a firmware crash; the charge is logged.
        Jobs.waitFor("reboot analytics", () -> Jobs.analyticsCount(resolver, "UNRESP_WATCH") == 1
                && Jobs.analyticsCount(resolver, "FW_CRASH") == 1 && Jobs.analyticsCount(resolver, "CHG3") >= 1);
        // 33: the device status record follows the battery.
        assertEquals(80, DeviceStatus.get(resolver).getBatteryLevel());
        assertFalse(DeviceStatus.get(resolver).isCharging());

        // 34: a watch UI record from the phone sets the current look's format.
        host.receive(Jobs.examples(WatchUi.class).get(0));
        Jobs.waitFor("current look format", () -> "DIGITAL".equals(currentLookFormat()));

        // 33 and 35: the watch is put on its charger.
        charging(60);
        Jobs.waitFor("charging status", () -> DeviceStatus.get(resolver).isCharging()
                && DeviceStatus.get(resolver).getBatteryLevel() == 60 && Jobs.analyticsCount(resolver, "BATT") == 1);

        // 34 and 36: the phone connects; the watch profile goes to it, and 5 s later the logs (charging, above 50%).
        Phone phone = Phone.connect(host);
        Jobs.waitFor("watch profile sent", () -> Jobs.sent(phone, WatchProfile.class) != null);
        Jobs.fireTimer(app, "send-logs-detector-alarm");
        Jobs.waitFor("analytics sent", () -> Jobs.sent(phone, AnalyticsPayload.class) != null);
        AnalyticsPayload payload = Jobs.sent(phone, AnalyticsPayload.class);
        assertTrue(payload.getData().containsKey("UNRESP_WATCH"));
        assertTrue(payload.getData().containsKey("BTC"));
        // Delivered over the link (request status 4): the rows it carried are cleared.
        Jobs.waitFor("sent rows cleared", () -> analyticsRowsUpTo(payload.getMaxId()) == 0);

        // 35: the radio goes off and takes the link with it: the Bluetooth session is logged.
        RequestManager.enqueueRequest(app, Jobs.examples(WatchSettingsAction.class).get(0));   // TURN_BLUETOOTH_OFF
        Jobs.waitFor("bluetooth session", () -> Jobs.analyticsCount(resolver, "BTS") == 1);

        // 37: an uncaught exception is logged, then passed to the handler the platform had installed.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("watch crash");
        });
        crashing.start();
        crashing.join();
        Jobs.waitFor("crash logged", () -> Jobs.analyticsCount(resolver, "E_TAG") == 1);
        phone.stop();
        host.stop();
    }

    @Test
    public void shortGapsLowChargeSmallBatteryStepsAndDischargingAreHeldBack() throws Exception {
        long now = System.currentTimeMillis();
        // 29 minutes since the last reading (the limit is 30), and a boot without shutdown at 4% (the floor is 5%).
        app.getSharedPreferences("com.galteria.detector.analytics.UnresponsiveWatchDetector.LastStateInformation", 0).edit()
                .putInt("last_charge", 40).putLong("last_charge_time", now - TimeUnit.MINUTES.toMillis(29)).commit();
        app.getSharedPreferences("com.galteria.detector.analytics.FirmwareRebootDetector.LastStateInformation", 0).edit()
                .putInt("boot_state", 1).putInt("last_charge", 4).putLong("last_charge_time", now - TimeUnit.MINUTES.toMillis(45)).commit();
        WatchHost host = WatchHost.start();
        Jobs.waitFor("this boot recorded", () -> app.getSharedPreferences(
                "com.galteria.detector.analytics.FirmwareRebootDetector.LastStateInformation", 0).getInt("last_charge", 0) == 80
                && app.getSharedPreferences("com.galteria.detector.analytics.UnresponsiveWatchDetector.LastStateInformation", 0)
                .getInt("last_charge", 0) == 80);
        assertEquals(0, Jobs.analyticsCount(resolver, "UNRESP_WATCH"));
        assertEquals(0, Jobs.analyticsCount(resolver, "FW_CRASH"));

        // The device status moves only past 10 points: 80 to 71 is kept back, 80 to 69 is stored.
        discharging(71);
        WatchHost.idle();
        assertEquals(80, DeviceStatus.get(resolver).getBatteryLevel());
        discharging(69);
        Jobs.waitFor("device status at 69", () -> DeviceStatus.get(resolver).getBatteryLevel() == 69);

        // Off the charger below 95%, a reconnect sends the watch profile but no logs.
        Phone phone = Phone.connect(host);
        Jobs.waitFor("watch profile sent", () -> Jobs.sent(phone, WatchProfile.class) != null);
        assertEquals(null, Jobs.timer(app, "send-logs-detector-alarm"));
        phone.stop();
        host.stop();
    }

    private void charging(int level) {
        WatchHost.battery(app, level, true);
    }

    private void discharging(int level) {
        WatchHost.battery(app, level, false);
    }

    private String currentLookFormat() {
        try (Cursor row = resolver.query(LooksContract.CurrentLook.CONTENT_URI, null, null, null, null)) {
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(LooksContract.CurrentLook.COLUMN_NAME_FORMAT)) : null;
        }
    }

    private int analyticsRowsUpTo(int maxId) {
        try (Cursor rows = resolver.query(ANALYTICS, null, "_id <= ?", new String[]{Integer.toString(maxId)}, null)) {
            return rows.getCount();
        }
    }
}
