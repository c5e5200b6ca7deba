/*
 * Watches the Bluetooth status table through a ContentResolver and turns each change into a
 * connected or disconnected answer for one Platform. The constructor reads the current state
 * first, and register() then subscribes to the table URI. Each onChange re-queries through
 * BluetoothStatus.isBluetoothConnected and calls connectionStatusUpdate only when the answer
 * differs from the last one. Subclasses supply the callbacks, and unregister() stops delivery.
 */
package com.galteria.data.object.bluetooth_status;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.galteria.util.ALog;

public abstract class BluetoothNotificationObserver extends ContentObserver {
    ContentResolver contentResolver;
    Platform mPlatform;
    ConnectionStatusChange previousConnectionStatus;
    public enum Platform { WATCH, PHONE }
    public enum ConnectionStatusChange { DISCONNECTED, CONNECTED }
    public BluetoothNotificationObserver(ContentResolver contentResolver, Handler handler, Platform platform) {
        super(handler);
        this.contentResolver = contentResolver;
        mPlatform = platform;
        // Seeding from the live table means the first notification after construction reports a
        // change only if the state has really flipped, rather than always firing once.
        previousConnectionStatus = (BluetoothStatus.isBluetoothConnected(contentResolver, mPlatform))
            ? ConnectionStatusChange.CONNECTED
            : ConnectionStatusChange.DISCONNECTED;

    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    public void register()
    {
        // notifyForDescendants is true, so a change on any URI under the table URI, such as a
        // single row URI, also triggers onChange.
        contentResolver.registerContentObserver(new BluetoothStatus().tableUri(), true, this);
    }

    public void unregister()
    {
        contentResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        ConnectionStatusChange newStatus;
        if (BluetoothStatus.isBluetoothConnected(contentResolver, mPlatform)) {
            ALog.i("CONNECTED (was %s)", previousConnectionStatus == ConnectionStatusChange.CONNECTED ? "CONNECTED" : "DISCONNECTED");
            newStatus = ConnectionStatusChange.CONNECTED;
        } else {
            ALog.i("DISCONNECTED (was %s)", previousConnectionStatus == ConnectionStatusChange.CONNECTED ? "CONNECTED" : "DISCONNECTED");
            newStatus = ConnectionStatusChange.DISCONNECTED;
        }
        // Example: previous was DISCONNECTED and the re-query says CONNECTED, so the callback gets
        // CONNECTED and the stored value moves; a later notification while still connected only
        // logs.
        if (newStatus != previousConnectionStatus) {
            connectionStatusUpdate(newStatus);
            previousConnectionStatus = newStatus;
        }
    }

    protected ContentResolver getContentResolver() {
        return contentResolver;
    }

    public abstract void statusUpdate(BluetoothStatus bluetoothStatus);
    public abstract void connectionStatusUpdate(ConnectionStatusChange connectionStatusChange);
}
