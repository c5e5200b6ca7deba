/*
 * Host stand-in: what the watch's device gives the app and Robolectric does not (the sticky battery broadcast,
 * the radio's address, the olio/ directory on external storage, the first-boot marker /system/vendor/olio, a
 * phone's pairing request through the radio), and the program's start as the launcher and the system do it:
 * LaunchActivity created and resumed, then the BluetoothService it asked for created and started; time passing
 * with the alarms that fall due. A phone's side of the links: pairingRequest, rfcommConnect/rfcommLink; a BLE
 * phone uses ShadowWatchGattServer. The radio's own answers come from the shadows ShadowWatchBluetoothAdapter,
 * ShadowWatchBluetoothDevice, ShadowWatchGattServer and ShadowWatchBluetoothManager; WatchRunner gives each test a
 * fresh process.
 * Used by the start command and by the tests; it gives no project class a special path.
 */
package com.galteria.stubs;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.galteria.app.LaunchActivity;
import com.galteria.bluetooth.bluetooth3.BluetoothService;
import com.galteria.communication.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public final class WatchHost {
    /** The radio's own address, as the watch's Bluetooth chip reports it. */
    public static final String WATCH_ADDRESS = "00:43:A8:23:10:F0";
    /** Present on a watch whose Android setup is done: LaunchActivity's first-boot check reads it. */
    public static final File FIRST_BOOT_MARKER = new File("/system/vendor/olio");
    /** Whether the next start finds the watch on its charger (setCharging). */
    private static boolean charging;

    private final ServiceController<BluetoothService> controller;
    private final ActivityController<LaunchActivity> launcher;

    private WatchHost(ServiceController<BluetoothService> controller, ActivityController<LaunchActivity> launcher) {
        this.controller = controller;
        this.launcher = launcher;
    }

    /**
     * Starts the program the way the watch does: the launcher creates and resumes LaunchActivity, which asks
     * for BluetoothService; the system then creates and starts that service. Used by the start command.
     */
    public static WatchHost launch() {
        supplyDevice(RuntimeEnvironment.getApplication());
        supplyInstalledActivities();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName());
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class, main).setup();
        Intent serviceIntent = null;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null
                    && BluetoothService.class.getName().equals(started.getComponent().getClassName())) {
                serviceIntent = started;
            }
        }
        if (serviceIntent == null) {
            throw new IllegalStateException("LaunchActivity did not start BluetoothService");
        }
        ServiceController<BluetoothService> controller =
                Robolectric.buildService(BluetoothService.class, serviceIntent).create().startCommand(0, 1);
        idle();
        return new WatchHost(controller, launcher);
    }

    /**
     * Starting an activity fails as on the watch when nothing installed answers it: the experiments UI is another
     * app, not installed here; the system's shutdown screen is there.
     */
    public static void supplyInstalledActivities() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName shutdown = new ComponentName("android", "com.android.internal.app.ShutdownActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(shutdown);
        IntentFilter filter = new IntentFilter(Intent.ACTION_REQUEST_SHUTDOWN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(shutdown, filter);
    }

    /** Makes the next launch a first boot (Android setup done, no stamp yet) or a later boot. */
    public static void setFirstBoot(boolean firstBoot) {
        File stamp = new File(olioDirectory(), "bt_client_fb_stamp");
        if (firstBoot) {
            FIRST_BOOT_MARKER.mkdirs();
            stamp.delete();
        } else {
            FIRST_BOOT_MARKER.delete();
        }
    }

    /** The app's directory on external storage that the watch's image provides. */
    public static File olioDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "olio");
    }

    /** Supplies the device's sticky broadcasts, then creates and starts BluetoothService as the system does. */
    public static WatchHost start() {
        supplyDevice(RuntimeEnvironment.getApplication());
        ServiceController<BluetoothService> controller =
                Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        idle();
        return new WatchHost(controller, null);
    }

    /** Makes the battery of the next start the one of a watch on its charger (plugged, charging) or off it. */
    public static void setCharging(boolean onCharger) {
        charging = onCharger;
    }

    /** The battery state a watch always has as a sticky broadcast, the radio's address and olio/. */
    public static void supplyDevice(Context context) {
        // The platform gives each app process a default handler for uncaught exceptions (it ends the process); the
        // host's prints the exception and leaves the JVM to the test runner.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> throwable.printStackTrace());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(WATCH_ADDRESS);
        olioDirectory().mkdirs();
        battery(context, 80, charging);
    }

    /** The device's sticky battery broadcast: the level in percent, on the charger (USB, charging) or discharging. */
    public static void battery(Context context, int level, boolean onCharger) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, onCharger ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, onCharger
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public BluetoothService service() {
        return controller.get();
    }

    public Context context() {
        return controller.get();
    }

    /** The launch screen, when the program was started by launch(); else null. */
    public LaunchActivity activity() {
        return launcher == null ? null : launcher.get();
    }

    /**
     * A phone asks the radio to pair: the radio sends the pairing request (numeric comparison with the given key)
     * to the app's receivers (the system orders it; Robolectric's ordered delivery fails when a receiver's work
     * sends the next broadcast, so it is sent plainly). The bond follows once the watch confirms (ShadowWatchBluetoothDevice).
     */
    public static BluetoothDevice pairingRequest(String phoneAddress, String phoneName, int key) {
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(phoneAddress);
        shadowOf(phone).setName(phoneName);
        Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, key);
        RuntimeEnvironment.getApplication().sendBroadcast(request);
        idle();
        return phone;
    }

    /**
     * A paired phone opens the RFCOMM link to the service record the app listens on (waits up to 5 s for the app to
     * listen). Returns the watch's end of the link: write the phone's bytes to shadowOf(socket).getInputStreamFeeder(),
     * read what the watch sends from shadowOf(socket).getOutputStreamSink() (start reading it before the watch runs
     * again, as a phone does: the pipe is small and the watch's writes wait for room), or use rfcommLink, which does
     * that.
     */
    public static BluetoothSocket rfcommConnect(BluetoothDevice phone, UUID serviceRecord) {
        ShadowWatchBluetoothAdapter radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        long end = System.currentTimeMillis() + 5000;
        while (radio.listeningSocket(serviceRecord) == null && System.currentTimeMillis() < end) {
            idle();
        }
        BluetoothServerSocket server = radio.listeningSocket(serviceRecord);
        if (server == null) {
            throw new IllegalStateException("The watch does not listen on " + serviceRecord);
        }
        return shadowOf(server).deviceConnected(phone);
    }

    /** rfcommConnect, with the phone's end reading what the watch writes. */
    public static RfcommLink rfcommLink(BluetoothDevice phone, UUID serviceRecord) {
        return new RfcommLink(rfcommConnect(phone, serviceRecord));
    }

    /**
     * The phone's end of an RFCOMM link (Robolectric's socket pipes): write() reaches the watch's socket; what the
     * watch writes is read at once, as a phone does, and kept for received().
     */
    public static final class RfcommLink {
        private final BluetoothSocket socket;
        private final ByteArrayOutputStream fromWatch = new ByteArrayOutputStream();

        RfcommLink(BluetoothSocket socket) {
            this.socket = socket;
            final InputStream sink = shadowOf(socket).getOutputStreamSink();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    int count;
                    while ((count = sink.read(buffer)) >= 0) {
                        synchronized (fromWatch) {
                            fromWatch.write(buffer, 0, count);
                        }
                    }
                } catch (IOException e) {
                    // the link is gone
                }
            }, "PhoneRfcommReader");
            reader.setDaemon(true);
            reader.start();
        }

        public BluetoothSocket socket() {
            return socket;
        }

        public void write(byte[] bytes, int offset, int length) throws IOException {
            shadowOf(socket).getInputStreamFeeder().write(bytes, offset, length);
            shadowOf(socket).getInputStreamFeeder().flush();
        }

        /** The phone drops the link. */
        public void close() throws IOException {
            shadowOf(socket).getInputStreamFeeder().close();
        }

        /** All bytes the watch has written so far. */
        public byte[] received() {
            synchronized (fromWatch) {
                return fromWatch.toByteArray();
            }
        }
    }

    /**
     * Lets the given time pass on the main looper, running what falls due (delayed starts, timeouts), and fires
     * the alarms that fall due as the system's alarm service does (Robolectric's only records them).
     */
    private static long advanced;
    private static final Map<ShadowAlarmManager.ScheduledAlarm, Long> ALARMS_SEEN = new IdentityHashMap<>();

    public static void advance(long millis) {
        long remaining = millis;
        do {
            long step = Math.min(remaining, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            remaining -= step;
            advanced += step;
            fireDueAlarms();
            idle();
        } while (remaining > 0);
    }

    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        ALARMS_SEEN.keySet().retainAll(scheduled);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            Long seenAt = ALARMS_SEEN.putIfAbsent(alarm, advanced);
            boolean due;
            if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) {
                // the app reads the wall clock unshadowed: the time let pass since the alarm was set is added to it
                due = alarm.triggerAtTime <= System.currentTimeMillis() + advanced - (seenAt == null ? advanced : seenAt);
            } else {
                due = alarm.triggerAtTime <= SystemClock.elapsedRealtime();
            }
            if (due) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most timeoutMillis (other threads may feed it); the
     * main looper's clock moves on 10 ms a round, so what the radio and the app delay happens too.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            advance(10);
        }
        return true;
    }

    /** Hands a message to the service as the link does when one arrives from the phone. */
    public void receive(Message message) {
        controller.get().messageReceived(message);
        idle();
    }

    /** Runs what is due on the main looper, then on the background loopers. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    public void stop() {
        controller.destroy();
        if (launcher != null) {
            launcher.pause().stop().destroy();
        }
        idle();
    }
}
