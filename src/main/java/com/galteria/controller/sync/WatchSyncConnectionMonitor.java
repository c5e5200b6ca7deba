/*
 * Adapts SyncConnectionMonitor for the watch side. On register it also loads pairing progress, and
 * it calls update when the watch is paired to an Android or iOS device and its Bluetooth link is
 * connected. Messages are sent only when their source is the watch and an end point is the phone,
 * and they go to the phone as create-or-update requests. Each disconnect removes all stored rules.
 */
package com.galteria.controller.sync;

import android.content.Context;
import android.content.Loader;

import com.galteria.communication.bluetooth.SyncConnectionMonitor;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.bluetooth_status.BluetoothNotificationObserver;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.data.object.bluetooth_status.PairingProgressLoader;
import com.galteria.olios.model.SyncEndPoint;
import com.galteria.olios.model.SyncableMessageMonitor;
import com.galteria.server.RequestManager;

public class WatchSyncConnectionMonitor extends SyncConnectionMonitor {

    public WatchSyncConnectionMonitor(Context context) {
        super(context);
    }

    @Override
    public void register() {
        super.register();

        // A new loader and listener are created on each register; unregister detaches this
        // listener and stops loading.
        pairingProgressLoader = new PairingProgressLoader(mContext);
        pairingProgressOnLoadCompleteListener = new Loader.OnLoadCompleteListener<PairingProgress>() {
            @Override
            public void onLoadComplete(Loader<PairingProgress> loader, PairingProgress data) {
                // Any pairing status other than these two leads to no update.
                if (data.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE
                        || data.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
                    BluetoothStatus status = BluetoothStatus.bluetoothStatus(mContentResolver);
                    // Pairing alone is not enough; the watch's Bluetooth status must also report a
                    // connection before update runs.
                    if (status.isConnected(mContentResolver, BluetoothNotificationObserver.Platform.WATCH)) {
                        WatchSyncConnectionMonitor.this.update();
                    }
                }
            }
        };
        // The listener is registered with id 0 before loading starts, so the first load result
        // reaches it.
        pairingProgressLoader.registerListener(0, pairingProgressOnLoadCompleteListener);
        pairingProgressLoader.startLoading();
    }

    @Override
    public void unregister() {
        super.unregister();
        // The null check covers unregister being called when register never ran.
        if (pairingProgressLoader != null) {
            pairingProgressLoader.unregisterListener(pairingProgressOnLoadCompleteListener);
            pairingProgressLoader.stopLoading();
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Every disconnect deletes all rules through the content resolver, after the base class
        // has handled the disconnect.
        Rule.removeAllRules(mContext.getContentResolver());
    }

    @Override
    public boolean shouldSync(SyncableMessageMonitor.SyncableMessage syncableMessage) {
        // Requires a phone end point specifically; a web-only end point is not synced by this
        // monitor.
        return SyncEndPoint.isPhoneSyncable(syncableMessage.getEndPointsFlags()) && SyncEndPoint.isWatchSyncable(syncableMessage.getSourcePointsFlags());
    }

    @Override
    public void sendMessagePayload(MessagePayload messagePayload) {
        RequestManager.enqueueRequest(mContext, new MessageBuilder().setAction(Message.Action.CREATE_OR_UPDATE).setSource("watch").setDestination("phone").setPayload(messagePayload).build());
    }

    /**
     * Package-private fields set in register and used again in unregister.
     */
    PairingProgressLoader pairingProgressLoader;
    Loader.OnLoadCompleteListener<PairingProgress> pairingProgressOnLoadCompleteListener;
}
