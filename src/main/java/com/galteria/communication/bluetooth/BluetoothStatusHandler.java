package com.galteria.communication.bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.galteria.communication.messages.Message;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.util.ALog;

/**
 * Takes the reports of the RFCOMM and GATT links and hands them to the listener. Link states are
 * also written into the BluetoothStatus row. The profile wrappers call handleMessage directly, so
 * it may run on their thread as well as on the main looper.
 */
public class BluetoothStatusHandler extends Handler {

    /**
     * what codes. A state change carries the state in arg1: 0-4 for RFCOMM, 10-14 for BLE (see the
     * CONNECTION_STATUS values of BluetoothStatus). Read and written bytes carry a byte[] in obj, a
     * message received over GATT carries the Message in obj.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_RECEIVED = 4;

    private final BluetoothMessageListener listener;
    private final ContentResolver contentResolver;

    public BluetoothStatusHandler(BluetoothMessageListener listener, Context context) {
        super(context.getMainLooper());
        this.listener = listener;
        this.contentResolver = context.getContentResolver();
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                ALog.d("BluetoothStatusHandler: connection state: %d", msg.arg1);
                BluetoothStatus status = BluetoothStatus.bluetoothStatus(contentResolver);
                if (msg.arg1 >= BluetoothStatus.CONNECTION_STATUS_BLE_NOT_CONNECTED) {
                    status.setBleConnectionStatus(msg.arg1);
                } else {
                    status.setBluetooth3ConnectionStatus(msg.arg1);
                }
                status.save(contentResolver);
                listener.connectionChanged(msg.arg1);
                break;
            case MESSAGE_READ:
                listener.readBytes((byte[]) msg.obj);
                break;
            case MESSAGE_WRITE:
                listener.wroteBytes((byte[]) msg.obj);
                break;
            case MESSAGE_RECEIVED:
                Message message = (Message) msg.obj;
                if (message != null) {
                    // as for RFCOMM messages in BluetoothService.readBytes
                    message.setDestination("watch");
                    listener.messageReceived(message);
                }
                break;
            default:
                ALog.w("BluetoothStatusHandler: unknown message what: %d", msg.what);
                break;
        }
    }
}
