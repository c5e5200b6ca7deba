package com.galteria.jobs.phonedata;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galteria.communication.messages.Message;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.request.RequestsContract;
import com.galteria.stubs.WatchHost;

import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test-side help for the phonedata jobs: the example messages, the outbound Requests rows, and waiting. */
final class PhoneData {
    private PhoneData() {
    }

    /** The example lines whose payload has the given type, decoded by Message's own JSON decoding. */
    static List<Message> examples(String payloadType) throws IOException {
        List<Message> messages = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("examples/phonedata.jsonl"), StandardCharsets.UTF_8)) {
            if (line.contains("\"payload\":{\"type\":\"" + payloadType + "\"")) {
                Message message = Message.jsonDecode(line);
                if (message == null) {
                    throw new AssertionError("example does not decode: " + line);
                }
                messages.add(message);
            }
        }
        if (messages.isEmpty()) {
            throw new AssertionError("no example of " + payloadType);
        }
        return messages;
    }

    static Message example(String payloadType) throws IOException {
        return examples(payloadType).get(0);
    }

    /** The link's part on a classic connection to an Android phone: radio on, paired (status 5), bluetooth3 connected. */
    static void connect(ContentResolver resolver) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE, null, resolver);
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(resolver);
        status.setBluetooth3ConnectionStatus(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED);
        status.save(resolver);
        WatchHost.idle();
    }

    /** The device's part: the alarms whose time has come go off (Robolectric only records them). */
    static void fireDueAlarms(Context context) throws PendingIntent.CanceledException {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarm.operation.send();
            }
        }
        WatchHost.idle();
    }

    /** The messages in the Requests provider, oldest first. */
    static List<Message> requests(ContentResolver resolver) {
        List<Message> messages = new ArrayList<>();
        Cursor cursor = resolver.query(RequestsContract.Requests.CONTENT_URI,
                RequestsContract.Requests.getColumnProjection(), null, null, "_id ASC");
        while (cursor != null && cursor.moveToNext()) {
            messages.add(Message.decodeFromSerialization(cursor.getBlob(2)));
        }
        if (cursor != null) {
            cursor.close();
        }
        return messages;
    }

    /** The payloads of the given type in Requests rows bound for the destination. */
    static <T> List<T> requested(ContentResolver resolver, String destination, Class<T> type) {
        List<T> payloads = new ArrayList<>();
        for (Message message : requests(resolver)) {
            if (message != null && destination.equals(message.getDestination()) && type.isInstance(message.getPayload())) {
                payloads.add(type.cast(message.getPayload()));
            }
        }
        return payloads;
    }

    /** Runs the loopers until the condition holds; the app's executors and handler threads run meanwhile. */
    static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            WatchHost.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Lets queued work settle when a test checks that nothing happened. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            WatchHost.idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
