package com.galteria.jobs.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;

import com.galteria.bluetooth.ble.BleDefinedUUIDs.Characteristic;
import com.galteria.bluetooth.ble.BleDefinedUUIDs.Service;
import com.galteria.bluetooth.ble.promise.communication.BleRequestManager;
import com.galteria.bluetooth.profiles.gatt.GattClientConnection;
import com.galteria.communication.actions.MediaAction;
import com.galteria.communication.actions.MediaActionBuilder;
import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationContract.Notifications;
import com.galteria.communication.notifications.Utilities;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.media.MediaControl;
import com.galteria.server.RequestManager;
import com.galteria.stubs.Iphone;
import com.galteria.stubs.WatchHost;
import com.galteria.stubs.WatchRunner;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * On the iPhone side: ANCS and AMS characteristic changes handed to the BLE request manager as the GATT
 * client link hands them; a media action the watch queues goes to the iPhone over the whole BLE link.
 */
@RunWith(WatchRunner.class)
public class IphoneJobsTest {

    private static IphoneLink connect(WatchHost host) {
        IphoneLink phone = new IphoneLink();
        BleRequestManager manager = new BleRequestManager();
        manager.initialize(phone, host.context());
        manager.handleRequests(GattClientConnection.Status.CONNECTED);
        WatchHost.idle();
        // the session opens with a ping to the phone, answered over the GATT server, which this stand-in does not
        // serve: let it run out of retries so the queue moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        return phone;
    }

    /** The iPhone announces notification uid (category social) and answers the watch's attribute requests. */
    private static void sendAdded(IphoneLink phone, int uid, String title) {
        byte[] uidBytes = {(byte) uid, 0, 0, 0};
        String date = Utilities.formatANCSDate(new Date());
        // Notification Source: added, category social (4), count 1, the uid
        phone.phoneSends(Service.ANCS_SERVICE, Characteristic.ANCS_NOTIFICATION_SOURCE, new byte[]{0, 0, 4, 1, (byte) uid, 0, 0, 0});
        WatchHost.idle();
        // early in the connection the watch asks for message size and date first, then for all attributes
        phone.phoneSends(Service.ANCS_SERVICE, Characteristic.ANCS_DATA_SOURCE,
                IphoneLink.ancsAttributes(uidBytes, 4, "14", 5, date));
        WatchHost.idle();
        phone.phoneSends(Service.ANCS_SERVICE, Characteristic.ANCS_DATA_SOURCE,
                IphoneLink.ancsAttributes(uidBytes, 0, "com.example.chat", 1, title, 2, "", 3, "Lunch at noon?",
                        4, "14", 5, date, 6, "Reply", 7, "Clear"));
    }

    /** An ANCS notification is fetched into ancs_notifications and becomes a StreamItem; removal deletes both. */
    @Test
    public void ancsNotificationAddedThenRemoved() {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        IphoneLink phone = connect(host);
        sendAdded(phone, 5, "Ann Lee");
        NotificationsHost.settle(host);

        List<ANCSNotification> stored = ANCSNotification.notifications(resolver);
        assertEquals(1, stored.size());
        assertEquals("Ann Lee", stored.get(0).getTitle());
        String hashedId = stored.get(0).hashedId();
        Cursor row = NotificationsHost.notificationRow(resolver, hashedId);
        assertNotNull("stream item for the ANCS notification", row);
        StreamItem item = (StreamItem) Notifications.originalNotificationFromCursor(row);
        row.close();
        assertEquals("Ann Lee", item.getOverviewTopText());
        assertEquals("Lunch at noon?", item.getOverviewBottomText());
        assertEquals("com.example.chat", item.getPackage());

        // Notification Source: removed, UID 5
        phone.phoneSends(Service.ANCS_SERVICE, Characteristic.ANCS_NOTIFICATION_SOURCE, new byte[]{2, 0, 4, 1, 5, 0, 0, 0});
        NotificationsHost.settle(host);
        assertTrue(ANCSNotification.notifications(resolver).isEmpty());
        assertNull(NotificationsHost.notificationRow(resolver, hashedId));
    }

    /** With an iPhone paired, a silence rule the phone marks active silences ANCS notifications. */
    @Test
    public void activeSilenceRuleAppliesToAncs() throws Exception {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        PairingProgress pairing = PairingProgress.pairingProgress(resolver);
        pairing.setPairingStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE);
        pairing.save(resolver);
        IphoneLink phone = connect(host);

        sendAdded(phone, 6, "Before the rule");
        NotificationsHost.settle(host);
        host.receive(NotificationsHost.example("examples/notifications-rules.jsonl", "\"objectId\":\"quiet-now\""));
        NotificationsHost.settle(host);
        sendAdded(phone, 7, "After the rule");
        NotificationsHost.settle(host);

        StreamItem before = null;
        StreamItem after = null;
        for (ANCSNotification notification : ANCSNotification.notifications(resolver)) {
            Cursor row = NotificationsHost.notificationRow(resolver, notification.hashedId());
            assertNotNull(notification.getTitle(), row);
            StreamItem item = (StreamItem) Notifications.originalNotificationFromCursor(row);
            row.close();
            if (notification.getTitle().equals("Before the rule")) {
                before = item;
            } else {
                after = item;
            }
        }
        assertEquals(StreamItem.VibrationType.ONCE, before.getVibrationType());
        assertEquals(StreamItem.DisplayType.LAUNCH_NONE, after.getDisplayType());
        assertEquals(StreamItem.VibrationType.NONE, after.getVibrationType());
    }

    /** iPhone: AMS entity updates fill the media_control row once artist, title and playback state are known. */
    @Test
    public void amsEntityUpdatesFillMediaControl() {
        WatchHost host = WatchHost.start();
        ContentResolver resolver = host.context().getContentResolver();
        IphoneLink phone = connect(host);

        phone.phoneSends(Service.AMS_SERVICE, Characteristic.AMS_ENTITY_UPDATE, IphoneLink.amsEntityUpdate(2, 0, "The Artist"));
        phone.phoneSends(Service.AMS_SERVICE, Characteristic.AMS_ENTITY_UPDATE, IphoneLink.amsEntityUpdate(2, 2, "The Song"));
        phone.phoneSends(Service.AMS_SERVICE, Characteristic.AMS_ENTITY_UPDATE, IphoneLink.amsEntityUpdate(2, 3, "180.0"));
        phone.phoneSends(Service.AMS_SERVICE, Characteristic.AMS_ENTITY_UPDATE, IphoneLink.amsEntityUpdate(0, 1, "1,1.0,12.5"));
        WatchHost.idle();
        MediaControl control = MediaControl.mediaControl(resolver);
        assertEquals(MediaControl.MediaState.Playing, control.getMediaState());
        assertEquals("The Artist", control.getTopText());
        assertEquals("The Song", control.getBottomText());
        assertEquals(180000, control.getDuration());
        assertEquals("first complete update sends -1", -1, control.getCurrentTime());
        phone.phoneSends(Service.AMS_SERVICE, Characteristic.AMS_ENTITY_UPDATE, IphoneLink.amsEntityUpdate(0, 1, "0,0.0,20.0"));
        control = MediaControl.mediaControl(resolver);
        assertEquals(MediaControl.MediaState.Paused, control.getMediaState());
        assertEquals(20000, control.getCurrentTime());

    }

    /**
     * iPhone: a MediaAction the watch UI queues for the phone reaches the iPhone's AMS Remote Command
     * characteristic as the command id of the action, once the link's session is connected.
     */
    @Test
    public void mediaActionBecomesAmsRemoteCommand() {
        WatchHost.launch();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // bonded over classic Bluetooth first, as the link tests do; then the iPhone links over BLE
        WatchHost.pairingRequest("5C:F3:70:12:34:56", "Pixel 3", 123456);
        WatchHost.idleUntil(() -> BluetoothStatus.bluetoothStatus(resolver).isBLPaired(), 5000);
        Iphone phone = Iphone.link();
        assertTrue(phone.serveUntil(() -> BluetoothStatus.bluetoothStatus(resolver).getBleConnectionStatus()
                == BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED, 3000));

        RequestManager.enqueueRequest(RuntimeEnvironment.getApplication(), new MessageBuilder().setDestination("phone")
                .setPayload(new MediaActionBuilder().setMediaEvent(MediaAction.MediaEvent.NEXT).build()).build());
        BluetoothGattCharacteristic command = phone.client.getService(Service.AMS_SERVICE)
                .getCharacteristic(Characteristic.AMS_REMOTE_COMMAND);
        assertTrue(phone.serveUntil(() -> command.getValue() != null, 3000));
        assertArrayEquals("AMS RemoteCommandIDNextTrack", new byte[]{3}, command.getValue());
    }
}
