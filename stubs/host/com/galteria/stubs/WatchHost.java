/*
 * Host stand-in: what the watch's device gives the app and Robolectric does not (the sticky battery broadcast),
 * and the program's start as the launcher and the system do it: BluetoothService created and started.
 * Used by the start command and by the tests; it gives no project class a special path.
 */
package com.galteria.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.galteria.bluetooth.bluetooth3.BluetoothService;
import com.galteria.communication.messages.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public final class WatchHost {
    private final ServiceController<BluetoothService> controller;

    private WatchHost(ServiceController<BluetoothService> controller) {
        this.controller = controller;
    }

    /** Supplies the device's sticky broadcasts, then creates and starts BluetoothService as the system does. */
    public static WatchHost start() {
        supplyDevice(RuntimeEnvironment.getApplication());
        ServiceController<BluetoothService> controller =
                Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        idle();
        return new WatchHost(controller);
    }

    /** The battery state a watch always has as a sticky broadcast. */
    public static void supplyDevice(Context context) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        context.sendStickyBroadcast(battery);
    }

    public BluetoothService service() {
        return controller.get();
    }

    public Context context() {
        return controller.get();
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
        idle();
    }
}
