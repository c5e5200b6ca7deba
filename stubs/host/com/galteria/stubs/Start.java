/*
 * The program's start command (README): runs the watch app under Robolectric as the watch does, the launcher
 * first, and prints what the screen shows and the state the service reached.
 *   mvn -B -q test -Dtest=Start
 * Not named *Test, so a plain `mvn test` does not run it. Other start parts (e.g. the phone) hook in through
 * WatchHost.launch(), which starts the program and returns the host.
 * With -Dmessages=FILE (one JSON Message a line, e.g. examples/start.jsonl) the phone stand-in (Phone) then pairs,
 * connects over RFCOMM, sends the file's messages and prints what the watch stored:
 *   mvn -B -q test -Dtest=Start -Dmessages=examples/start.jsonl
 * With -Dfiles=DIR the phone answers the watch's chunk requests with the files in DIR; -Dcharging=true starts the
 * watch on its charger, where it lets transfers run:
 *   mvn -B -q test -Dtest=Start -Dmessages=examples/updates.jsonl -Dfiles=examples/updates-files -Dcharging=true
 */
package com.galteria.stubs;

import android.bluetooth.BluetoothAdapter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.galteria.app.LaunchActivity;
import com.galteria.bluetoothancs.R;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;

import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(WatchRunner.class)
public class Start {
    @Test
    public void start() {
        WatchHost.setFirstBoot(Boolean.parseBoolean(System.getProperty("firstBoot", "false")));
        WatchHost.setCharging(Boolean.parseBoolean(System.getProperty("charging", "false")));
        WatchHost host = WatchHost.launch();
        print(host, System.out);
        String messages = System.getProperty("messages");
        if (messages != null) {
            String files = System.getProperty("files");
            Phone.run(host, new File(messages), files == null ? null : new File(files), System.out);
        }
    }

    /** Prints the launch screen and the service's state. */
    public static void print(WatchHost host, PrintStream out) {
        LaunchActivity activity = host.activity();
        Drawable background = activity.findViewById(R.id.root_view).getBackground();
        View powerSwitch = activity.findViewById(R.id.power_switch);
        TextView error = (TextView) activity.findViewById(R.id.errorTextView);
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        out.println("screen: background="
                + (background instanceof ColorDrawable
                        ? String.format("#%08X", ((ColorDrawable) background).getColor()) : "none")
                + " powerSwitch=" + (powerSwitch.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " errorText=\"" + error.getText() + "\"");
        out.println("radio: enabled=" + radio.isEnabled() + " name=\"" + radio.getName() + "\"");
        out.println("service: BluetoothStatus " + BluetoothStatus.bluetoothStatus(host.context().getContentResolver()));
        out.println("service: PairingProgress " + PairingProgress.pairingProgress(host.context().getContentResolver()));
    }
}
