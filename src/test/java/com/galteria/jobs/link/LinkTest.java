/*
 * Robolectric tests that drive the watch's Bluetooth links end to end through the WatchHost, Phone
 * and Iphone stubs and the watch's content providers. pairedPhone launches the service and pairs
 * an Android phone over classic Bluetooth, and most tests start from it; linkedIphone adds a BLE
 * link to an iPhone on top. pingReceived reads what the test message handler broadcast, and
 * framesFrom and pongSent decode what the watch wrote back over RFCOMM. Time moves through
 * WatchHost.advance, idle and idleUntil, or Iphone.serveUntil while the iPhone stub answers.
 */
package com.galteria.jobs.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.bluetooth.message_handlers.BluetoothTestMessageHandler;
import com.galteria.communication.messages.Message;
import com.galteria.communication.notifications.Utilities;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.test.PingPong;
import com.galteria.server.RequestManager;
import com.galteria.server.request.RequestsContract;
import com.galteria.stubs.Iphone;
import com.galteria.stubs.Phone;
import com.galteria.stubs.ShadowWatchGattServer;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

import org.jdeferred.Promise;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Classic pairing, the BLE link, the RFCOMM link both ways, the status rows following the link. */
@RunWith(WatchRunner.class)
public class LinkTest {
    static final String PHONE_ADDRESS = "5C:F3:70:12:34:56";
    static final String IPHONE_ADDRESS = Iphone.ADDRESS;
    static final UUID PAIRING_CHARACTERISTIC = Iphone.PAIRING_CHARACTERISTIC;
    /**
     * The service UUID the stub phone's RFCOMM connection uses in WatchHost.rfcommLink.
     */
    static final UUID RFCOMM_RECORD = UUID.fromString("8b207c33-b2f4-4035-9551-9c7cd6ae7fe9");

    static List<String> examples() throws IOException {
        return Files.readAllLines(Paths.get("examples/link.jsonl"), StandardCharsets.UTF_8);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The service started the launcher way, then an Android phone pairs over classic Bluetooth. */
    static BluetoothDevice pairedPhone() {
        WatchHost.launch();
        // The passkey 123456 shows up later as the pairing row's extra, as the string "123456".
        BluetoothDevice phone = WatchHost.pairingRequest(PHONE_ADDRESS, "Pixel 3", 123456);
        // The idleUntil result is not checked here; the tests assert on the pairing and status
        // rows afterwards.
        WatchHost.idleUntil(() -> BluetoothStatus.bluetoothStatus(resolver()).isBLPaired(), 5000);
        return phone;
    }

    static String pingReceived() {
        try {
            // The first PING_PONG_RECEIVED broadcast found gives the answer; with none yet the
            // method returns null.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (BluetoothTestMessageHandler.PING_PONG_RECEIVED_ACTION.equals(intent.getAction())) {
                    Message message = (Message) intent.getSerializableExtra(BluetoothTestMessageHandler.MESSAGE_EXTRA);
                    return ((PingPong) message.getPayload()).getTestId();
                }
            }
        } catch (ConcurrentModificationException e) {
            // the link's thread broadcast meanwhile; the caller asks again
        }
        return null;
    }

    @Test
    public void pairingRequestIsConfirmedAndRecorded() {
        BluetoothDevice phone = pairedPhone();
        // TRUE means the watch confirmed the bond on its own, with no user step.
        assertEquals(Boolean.TRUE, shadowOf(phone).getPairingConfirmation());
        PairingProgress progress = PairingProgress.pairingProgress(resolver());
        // After a classic pairing, the pairing row waits for the BL2 message, with the passkey and
        // the phone's address recorded.
        assertEquals(PairingProgress.PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE, progress.getPairingStatus());
        assertEquals("123456", progress.getPairingExtra());
        assertEquals(PHONE_ADDRESS, progress.getPairedDeviceAddress());
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(resolver());
        assertTrue(status.isBLPaired());
        assertEquals("Pixel 3", status.getConnectedDeviceName());
        assertEquals(PHONE_ADDRESS, status.getConnectionAddress());
        // after pairing the RFCOMM link listens for the phone
        assertTrue(WatchHost.idleUntil(() -> BluetoothStatus.bluetoothStatus(resolver()).getBluetooth3ConnectionStatus()
                == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_LISTENING, 2000));
    }

    static List<Message> framesFrom(byte[] bytes) {
        List<Message> messages = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // A frame is the marker byte 2, then a 4-byte big-endian length (ByteBuffer's default
        // order), then the body. More than 5 bytes must remain, the marker plus the length plus at
        // least one body byte. Example: 02 00 00 00 03 followed by three bytes gives one frame
        // with a 3-byte body. A different marker ends the loop after that byte has been read.
        while (buffer.remaining() > 5 && buffer.get() == 2) {
            int length = buffer.getInt();
            // A length larger than what is left means the last frame is incomplete; it is skipped
            // and the frames before it are kept.
            if (buffer.remaining() < length) {
                break;
            }
            byte[] body = new byte[length];
            buffer.get(body);
            messages.add((Message) Utilities.decode(body));
        }
        return messages;
    }

    static String pongSent(WatchHost.RfcommLink link) {
        // received() holds every byte the watch wrote on the link. The first PingPong payload
        // among the decoded frames gives the test id.
        for (Message message : framesFrom(link.received())) {
            if (message.getPayload() instanceof PingPong) {
                return ((PingPong) message.getPayload()).getTestId();
            }
        }
        return null;
    }

    static int linkStatus() {
        return BluetoothStatus.bluetoothStatus(resolver()).getBluetooth3ConnectionStatus();
    }

    @Test
    public void rfcommMessageReachesHandlerAndStatusFollowsLink() throws Exception {
        BluetoothDevice phone = pairedPhone();
        WatchHost.RfcommLink link = WatchHost.rfcommLink(phone, RFCOMM_RECORD);
        assertTrue(WatchHost.idleUntil(() -> linkStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED, 2000));
        assertEquals(PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE, PairingProgress.pairingProgress(resolver()).getPairingStatus());
        assertTrue(BluetoothStatus.isBluetoothConnected(resolver(), BluetoothNotificationObserver.Platform.WATCH));
        // paired, the watch no longer waits for a bond: another device's request is not confirmed
        BluetoothDevice other = WatchHost.pairingRequest("5C:F3:70:AB:CD:EF", "Other", 111111);
        assertNull(shadowOf(other).getPairingConfirmation());
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());

        byte[] bytes = Phone.frame(Phone.examples("link.jsonl").get(0));
        // sent in two pieces, as a socket may deliver it
        link.write(bytes, 0, 7);
        link.write(bytes, 7, bytes.length - 7);
        assertTrue(WatchHost.idleUntil(() -> pingReceived() != null, 3000));
        assertEquals("rfcomm-ping-1", pingReceived());

        // the phone drops the link: the row follows, and the watch listens again
        link.close();
        assertTrue(WatchHost.idleUntil(() -> linkStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_LISTENING, 3000));
        assertFalse(BluetoothStatus.isBluetoothConnected(resolver(), BluetoothNotificationObserver.Platform.WATCH));
    }

    /** A frame cut inside its header, as a socket may deliver it, still arrives whole. */
    @Test
    public void rfcommFrameCutInsideItsHeaderArrives() throws Exception {
        WatchHost host = WatchHost.launch();
        byte[] bytes = Phone.frame(Phone.examples("link.jsonl").get(0));
        // A split at 3 cuts through the length field (the marker plus 2 of its 4 bytes). The bytes
        // go straight to the service's readBytes, with no socket involved.
        host.service().readBytes(Arrays.copyOfRange(bytes, 0, 3));
        host.service().readBytes(Arrays.copyOfRange(bytes, 3, bytes.length));
        assertTrue(WatchHost.idleUntil(() -> pingReceived() != null, 3000));
    }

    @Test
    public void queuedRequestReachesPhoneAndSettles() throws Exception {
        BluetoothDevice phone = pairedPhone();
        Handler main = new Handler(Looper.getMainLooper());
        Context context = RuntimeEnvironment.getApplication();
        Message pong = Phone.examples("link.jsonl").get(2);

        // not connected yet: the request is refused and its promise rejected
        Promise<Void, Void, ?> refused = RequestManager.getInstance().enqueueRequestWithPromise(resolver(), pong, main, context);
        WatchHost.idleUntil(() -> !refused.isPending(), 2000);
        assertTrue(refused.isRejected());

        WatchHost.RfcommLink link = WatchHost.rfcommLink(phone, RFCOMM_RECORD);
        assertTrue(WatchHost.idleUntil(() -> linkStatus() == BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_CONNECTED, 2000));
        Promise<Void, Void, ?> sent = RequestManager.getInstance().enqueueRequestWithPromise(resolver(), pong, main, context);
        // Success means the pong's test id appears among the frames the watch wrote on this link.
        assertTrue(WatchHost.idleUntil(() -> "watch-pong-1".equals(pongSent(link)), 3000));
        assertTrue(WatchHost.idleUntil(() -> !sent.isPending(), 3000));
        assertTrue(sent.isResolved());
        // Only rows whose status is STATUS_SUCCESSFUL are counted, and at least one is required,
        // so other rows in the table do not affect the result.
        Cursor rows = resolver().query(RequestsContract.Requests.CONTENT_URI, null, null, null, null);
        int done = 0;
        while (rows.moveToNext()) {
            if (rows.getInt(rows.getColumnIndexOrThrow(RequestsContract.Requests.COLUMN_NAME_STATUS)) == RequestsContract.Requests.STATUS_SUCCESSFUL) {
                done++;
            }
        }
        rows.close();
        assertTrue(done >= 1);
    }

    @Test
    public void bleLinkAdvertisesPairsIphoneAndConnectsBack() {
        pairedPhone();
        // 3000 ms of scheduler time lets the watch open its GATT server and start advertising.
        WatchHost.advance(3000);
        // the GATT server is up with the watch's service, and the watch advertises it
        BluetoothGattServer server = ShadowWatchGattServer.lastOpened();
        assertNotNull(server.getService(BleDefinedUUIDs.Service.WATCH_SERVICE));
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // Exactly one advertising request, and its data lists the watch service UUID.
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        assertTrue(shadowOf(advertiser).getLastAdvertisingData().getServiceUuids()
                .contains(new ParcelUuid(BleDefinedUUIDs.Service.WATCH_SERVICE)));

        // an iPhone connects, reads the pairing characteristic, is refused until bonded, then bonds over LE
        BluetoothDevice iphone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(IPHONE_ADDRESS);
        shadowOf(server).notifyConnection(iphone);
        WatchHost.advance(100);
        BluetoothGattCharacteristic pairing = server.getService(BleDefinedUUIDs.Service.WATCH_SERVICE)
                .getCharacteristic(PAIRING_CHARACTERISTIC);
        // A read of the pairing characteristic with request id 1 and offset 0 must produce exactly
        // one response; only then does the iPhone bond over LE with passkey 654321.
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(iphone, 1, 0, pairing);
        WatchHost.advance(100);
        assertEquals(1, shadowOf(server).getResponses().size());
        WatchHost.pairingRequest(IPHONE_ADDRESS, "iPhone", 654321);
        WatchHost.advance(3000);

        PairingProgress progress = PairingProgress.pairingProgress(resolver());
        assertEquals(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE, progress.getPairingStatus());
        assertEquals(IPHONE_ADDRESS, progress.getPairedBleDeviceAddress());
        assertEquals("iPhone", progress.getPairedBleDeviceName());
        // the watch connects back to the iPhone as a GATT client; the classic link is dropped for iOS
        assertFalse(shadowOf(iphone).getBluetoothGatts().isEmpty());
        BluetoothStatus status = BluetoothStatus.bluetoothStatus(resolver());
        assertEquals(BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTING, status.getBleConnectionStatus());
        assertEquals(BluetoothStatus.CONNECTION_STATUS_BLUETOOTH3_NOT_CONNECTED, status.getBluetooth3ConnectionStatus());
    }

    /** An iPhone paired and linked over BLE: the watch's GATT client connected to it, the Olio service served. */
    static Iphone linkedIphone() {
        pairedPhone();
        return Iphone.link();
    }

    @Test
    public void bleMessageReachesHandlerAndStatusFollows() throws Exception {
        Iphone phone = linkedIphone();
        // the watch greets the iPhone; once acknowledged the link counts as connected
        assertTrue(phone.serveUntil(() -> BluetoothStatus.bluetoothStatus(resolver()).getBleConnectionStatus()
                == BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED, 3000));

        // the iPhone announces a message (notification id 1), the watch asks for it, the iPhone writes it
        phone.write(BleDefinedUUIDs.Characteristic.OLIO_NOTIFICATION_SOURCE,
                ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put(new byte[3]).putInt(1).array());
        // The watch asks for the message by notifying the control point characteristic; the iPhone
        // writes the data only after that.
        assertTrue(phone.serveUntil(() -> !ShadowWatchGattServer.notified(BleDefinedUUIDs.Characteristic.OLIO_CONTROL_POINT).isEmpty(), 3000));
        byte[] json = examples().get(1).getBytes(StandardCharsets.UTF_8);
        // The BLE data is the JSON_ENCODED_MESSAGE marker, a little-endian 4-byte length, then the
        // JSON, so a 100-byte JSON gives 105 bytes. The RFCOMM frames read by framesFrom use
        // big-endian lengths instead.
        phone.write(BleDefinedUUIDs.Characteristic.OLIO_DATA_SOURCE, ByteBuffer.allocate(5 + json.length)
                .order(ByteOrder.LITTLE_ENDIAN).put(Message.JSON_ENCODED_MESSAGE).putInt(json.length).put(json).array());
        assertTrue(phone.serveUntil(() -> pingReceived() != null, 3000));
        assertEquals("ble-ping-1", pingReceived());
    }

    /** Eight minutes into the BLE session the watch pings the iPhone's keep-alive characteristic with its battery. */
    @Test
    public void keepAlivePingReachesIphoneWithBattery() {
        Iphone phone = linkedIphone();
        assertTrue(phone.serveUntil(() -> BluetoothStatus.bluetoothStatus(resolver()).getBleConnectionStatus()
                == BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED, 3000));
        List<byte[]> pings = ShadowWatchGattServer.notified(BleDefinedUUIDs.Characteristic.KEEP_ALIVE_PING_CHARACTERISTIC);
        assertTrue(pings.isEmpty());
        // 8 * 60 * 1000 = 480000 ms, the eight minutes after which the first keep-alive ping is
        // due.
        WatchHost.advance(8 * 60 * 1000);
        assertFalse(pings.isEmpty());
        // byte 1 the battery status and byte 2 the percentage of the host's battery broadcast (discharging, 80 %)
        byte[] ping = pings.get(0);
        // The ping is 3 bytes. Bytes 1 and 2 are checked against the stubbed battery; byte 0 is
        // not checked here.
        assertEquals(3, ping.length);
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, ping[1]);
        assertEquals(80, ping[2]);
    }

    /**
     * A queued request reaches the iPhone; refused once (failure ack), it is kept and sent again once the cool-down
     * is over, and then settles.
     */
    @Test
    public void queuedRequestReachesIphoneOverBleAndIsRetried() throws Exception {
        Iphone phone = linkedIphone();
        assertTrue(phone.serveUntil(() -> BluetoothStatus.bluetoothStatus(resolver()).getBleConnectionStatus()
                == BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED, 3000));
        // The iPhone stub answers the first "watch-pong-1" it gets with a failure ack.
        phone.refuseOnce = "watch-pong-1";
        Promise<Void, Void, ?> sent = RequestManager.getInstance().enqueueRequestWithPromise(resolver(),
                Phone.examples("link.jsonl").get(2), new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        assertTrue(phone.serveUntil(() -> phone.receivedPings("watch-pong-1") == 1, 5000));
        // After the refusal the promise is still pending, because the request stays queued.
        assertTrue(sent.isPending());
        // after the cool-down the watch sends the retry by itself
        WatchHost.advance(11000);
        assertTrue(phone.serveUntil(() -> phone.receivedPings("watch-pong-1") == 2, 5000));
        assertTrue(phone.serveUntil(() -> !sent.isPending(), 3000));
        assertTrue(sent.isResolved());
    }
}
