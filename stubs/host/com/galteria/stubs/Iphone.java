/*
 * Stand-in for an iPhone, a peer device over BLE (moved here from LinkTest so the link and notifications tests share
 * it): once the watch is started and bonded over classic Bluetooth, it connects to the watch's GATT server, reads the
 * pairing characteristic, bonds over LE and offers its own ANCS and AMS services to the watch's GATT client that
 * connects back (on Robolectric's ShadowBluetoothGatt, which keeps what the watch writes to them). On the watch's
 * Olio service it reads each message the watch notifies in 20-byte packets (id, length, SHA-1, message),
 * acknowledges it as the phone app does, and keeps it.
 */
package com.galteria.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;

import com.galteria.bluetooth.ble.BleDefinedUUIDs;
import com.galteria.communication.messages.Message;
import com.galteria.data.object.test.PingPong;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Iphone {
    public static final String ADDRESS = "7A:11:22:33:44:55";
    /** Read by the phone on connecting to the watch's GATT server; answered once the phone is bonded. */
    public static final UUID PAIRING_CHARACTERISTIC = UUID.fromString("3C10F17E-BD4B-46F6-B9AE-C43736504A56");

    public final BluetoothGattServer server;
    public final BluetoothDevice iphone;
    public final BluetoothGattService watch;
    /** The watch's GATT client connected to the iPhone; its services are the iPhone's (ANCS, AMS). */
    public final BluetoothGatt client;
    public final List<Message> received = new ArrayList<>();
    private final ByteArrayOutputStream packets = new ByteArrayOutputStream();
    private int requestId = 10;
    /** A message with this PingPong test id is refused once (failure ack), as a phone that could not take it. */
    public String refuseOnce;

    private Iphone(BluetoothGattServer server, BluetoothDevice iphone, BluetoothGatt client) {
        this.server = server;
        this.iphone = iphone;
        this.watch = server.getService(BleDefinedUUIDs.Service.WATCH_SERVICE);
        this.client = client;
    }

    /**
     * An iPhone paired and linked over BLE to a watch started and bonded over classic Bluetooth: the watch's GATT
     * client connected to it, the Olio service served.
     */
    public static Iphone link() {
        WatchHost.advance(3000);
        BluetoothGattServer server = ShadowWatchGattServer.lastOpened();
        BluetoothDevice iphone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(server).notifyConnection(iphone);
        WatchHost.advance(100);
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(iphone, 1, 0,
                server.getService(BleDefinedUUIDs.Service.WATCH_SERVICE).getCharacteristic(PAIRING_CHARACTERISTIC));
        WatchHost.pairingRequest(ADDRESS, "iPhone", 654321);
        WatchHost.advance(3000);
        BluetoothGatt client = shadowOf(iphone).getBluetoothGatts().get(0);
        offerServices(client);
        shadowOf(client).notifyConnection(ADDRESS);
        WatchHost.advance(200);
        return new Iphone(server, iphone, client);
    }

    /** Reads what the watch notified so far; acknowledges each complete message. */
    public boolean serve() {
        List<byte[]> notified = ShadowWatchGattServer.notified(BleDefinedUUIDs.Characteristic.OLIO_OUTBOUND_DATA_NOTIFY);
        boolean acked = false;
        synchronized (notified) {
            for (byte[] packet : notified) {
                packets.write(packet, 0, packet.length);
            }
            notified.clear();
        }
        byte[] bytes = packets.toByteArray();
        if (bytes.length >= 28) {
            ByteBuffer frame = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int id = frame.getInt();
            int length = frame.getInt();
            if (bytes.length >= 28 + length) {
                Message message = Message.jsonDecode(Arrays.copyOfRange(bytes, 28, 28 + length));
                received.add(message);
                packets.reset();
                packets.write(bytes, 28 + length, bytes.length - 28 - length);
                boolean refuse = refuseOnce != null && message != null && message.getPayload() instanceof PingPong
                        && refuseOnce.equals(((PingPong) message.getPayload()).getTestId());
                if (refuse) {
                    refuseOnce = null;
                }
                write(BleDefinedUUIDs.Characteristic.OLIO_NOTIFICATION_SOURCE, ByteBuffer.allocate(6)
                        .order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) (refuse ? 1 : 0)).putInt(id).array());
                acked = true;
            }
        }
        return acked;
    }

    public void write(UUID characteristic, byte[] value) {
        shadowOf(server).notifyOnCharacteristicWriteRequest(iphone, requestId++, watch.getCharacteristic(characteristic),
                false, true, 0, value);
        WatchHost.idle();
    }

    /** Serves the link until the condition holds. */
    public boolean serveUntil(BooleanSupplier condition, long millis) {
        return WatchHost.idleUntil(() -> {
            serve();
            return condition.getAsBoolean();
        }, millis);
    }

    public int receivedPings(String testId) {
        int count = 0;
        for (Message message : received) {
            if (message != null && message.getPayload() instanceof PingPong
                    && testId.equals(((PingPong) message.getPayload()).getTestId())) {
                count++;
            }
        }
        return count;
    }

    /** The iPhone's own GATT services the watch subscribes to: ANCS and AMS, each source with its config descriptor. */
    static void offerServices(BluetoothGatt client) {
        BluetoothGattService ancs = new BluetoothGattService(BleDefinedUUIDs.Service.ANCS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattService ams = new BluetoothGattService(BleDefinedUUIDs.Service.AMS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID source : new UUID[] {BleDefinedUUIDs.Characteristic.ANCS_NOTIFICATION_SOURCE, BleDefinedUUIDs.Characteristic.ANCS_DATA_SOURCE,
                BleDefinedUUIDs.Characteristic.AMS_ENTITY_UPDATE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(source,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            (source.equals(BleDefinedUUIDs.Characteristic.AMS_ENTITY_UPDATE) ? ams : ancs).addCharacteristic(characteristic);
            shadowOf(client).allowCharacteristicNotification(characteristic);
        }
        ancs.addCharacteristic(new BluetoothGattCharacteristic(BleDefinedUUIDs.Characteristic.ANCS_CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ams.addCharacteristic(new BluetoothGattCharacteristic(BleDefinedUUIDs.Characteristic.AMS_REMOTE_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(client).addDiscoverableService(ancs);
        shadowOf(client).addDiscoverableService(ams);
    }
}
