/*
 * Adapts GattProfileConnection to the BluetoothProfileConnection interface. monitorConnection
 * returns this object's promise. Its setup subscribes to the GattProfileConnection singleton and
 * turns each GattProgress into pairing-status writes, messages handed synchronously to the parent
 * handler, and BluetoothProfileConnectionStatus notifications. The connected flag follows the
 * latest connect or disconnect event and backs isConnected. initialize passes a wrapping handler
 * to GattProfileConnection; messages that reach this wrapper update this object before going on to
 * the parent.
 */
package com.galteria.bluetooth.profiles.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galteria.bluetooth.ble.promise.BleDeferredException;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.profiles.AcceptIncomingBleBondRequest;
import com.galteria.bluetooth.profiles.BluetoothProfileConnection;
import com.galteria.bluetooth.profiles.BluetoothProfileConnectionStatus;
import com.galteria.communication.actions.WatchSettingsAction;
import com.galteria.communication.actions.WatchSettingsActionBuilder;
import com.galteria.communication.bluetooth.BluetoothStatusHandler;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

/**
 * Single shared instance that reports progress as BluetoothProfileConnectionStatus and fails with
 * PromiseException.
 */
public class GattProfileWrapper extends SingleActionObject<Void, PromiseException, BluetoothProfileConnectionStatus, Void> implements BluetoothProfileConnection {
    Handler parentHandler;
    ContentResolver contentResolver;

    BluetoothConnectionHandlerWrapper handlerWrapper;

    private static GattProfileWrapper ourInstance = new GattProfileWrapper();

    public static GattProfileWrapper getInstance() {
        return ourInstance;
    }

    private GattProfileWrapper() {
    }

    @Override
    public AutoConnectType shouldAutoConnect() {
        return AutoConnectType.ON_SCREEN_ON;
    }

    /**
     * Starts nothing and returns true; the link is driven through the promise that
     * monitorConnection returns.
     */
    @Override
    public boolean connect(BluetoothDevice device) {
        return true;
    }

    @Override
    public void cancelConnectCall(PairingProgress pairingProgress) {

    }

    @Override
    public BtConnectionType profileType() {
        return BtConnectionType.BLE;
    }

    @Override
    public void disconnect() {
    }

    /**
     * Set true on connected events and false on disconnected events, both from the handler wrapper
     * and from the GattProgress callback. Listening and connecting events also clear it, and
     * unregister clears it when a parent handler exists.
     */
    boolean connected = false;

    @Override
    public boolean isConnected() {
        ALog.d("BluetoothConnection GattProfileWrapper: isConnected(): " + connected);
        return connected;
    }

    /**
     * Subscribing here runs the setup in additionalPromise, which attaches this object to
     * GattProfileConnection's promise.
     */
    @Override
    public Promise<Void, PromiseException, BluetoothProfileConnectionStatus> monitorConnection() {
        return promise(null);
    }


    /**
     * Created with the no-argument Handler constructor in initialize, so it binds to the looper of
     * the thread that calls initialize.
     */
    private class BluetoothConnectionHandlerWrapper extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // bluetooth status update
            if (msg.what == BluetoothStatusHandler.MESSAGE_STATE_CHANGE) {
                // Only BLE connected and not-connected states change anything here. The connected
                // case reads the device from the "device" parcelable in the message data. The
                // status notification is sent before the flag is updated.
                switch (msg.arg1) {
                    case BluetoothStatus.CONNECTION_STATUS_BLE_NOT_CONNECTED:
                        ALog.d("BluetoothConnection Ble disconnected");
                        GattProfileWrapper.this.notifyActionDelayed(new BluetoothProfileConnectionStatus(null, BluetoothProfile.STATE_DISCONNECTED));
                        GattProfileWrapper.this.connected = false;
                        break;
                    case BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED:
                        ALog.d("BluetoothConnection Ble Connected");
                        GattProfileWrapper.this.notifyActionDelayed(new BluetoothProfileConnectionStatus((BluetoothDevice) msg.getData().getParcelable("device"), BluetoothProfile.STATE_CONNECTED));
                        GattProfileWrapper.this.connected = true;
                        break;
                    default:
                        break;

                }
            }
            // Every message, whatever its what value, goes to the parent through a direct,
            // synchronous handleMessage call rather than being posted.
            GattProfileWrapper.this.parentHandler.handleMessage(msg);
        }
    }

    @Override
    protected void onReject() {
        unregister();
    }

    @Override
    protected void onResolve() {
        unregister();
    }

    /**
     * Cancels the inner connection, then builds a MESSAGE_STATE_CHANGE message with arg1
     * BLE_NOT_CONNECTED and arg2 0 and delivers it to the parent directly, so the parent always
     * hears of the end of the link.
     */
    private void unregister() {
        GattProfileConnection.getInstance().cancel();
        if (parentHandler != null) {
            // report a disconnect to the parent handler
            Message bleDisconnectedMessage = parentHandler.obtainMessage(BluetoothStatusHandler.MESSAGE_STATE_CHANGE, BluetoothStatus.CONNECTION_STATUS_BLE_NOT_CONNECTED, 0);
            parentHandler.handleMessage(bleDisconnectedMessage);
            connected = false;
        }
    }

    @Override
    protected void additionalPromise(Deferred<Void, PromiseException, BluetoothProfileConnectionStatus> deferredObject, Promise<Void, PromiseException, BluetoothProfileConnectionStatus> promise, Void extras) {
        // Each GattProgress type maps to one action; unknown types, such as
        // BleWaitingForConnection, fall through every branch and are dropped.
        GattProfileConnection.getInstance().promise(null)


                .progress(new ProgressCallback<GattProfileConnection.GattProgress>() {
            @Override
            public void onProgress(final GattProfileConnection.GattProgress progress) {


                ALog.d("BluetoothConnection BluetoothConnectionStatus GattProfileWrapper progress: " + progress.type);
                // Bond success stores PAIRED_TO_IOS_DEVICE. Bond progress stores the bond's own
                // status value as the pairing status. Both pass null as the second argument.
                if (progress.type == GattProfileConnection.GattProgressType.BleBondSuccess) {
                    PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE, null, contentResolver);
                } else if (progress.type == GattProfileConnection.GattProgressType.BleBondProgress) {
                    AcceptIncomingBleBondRequest.BleBondStatus bondStatus = (AcceptIncomingBleBondRequest.BleBondStatus) progress.progress;

                    PairingProgress.updateStatus(bondStatus.status, null, contentResolver);

                } else if (progress.type == GattProfileConnection.GattProgressType.BleDisconnected) {

                    // Unlike in unregister, parentHandler is used here without a null check, so
                    // initialize must have been given a non-null handler.
                    Message bleDisconnectedMessage = parentHandler.obtainMessage(BluetoothStatusHandler.MESSAGE_STATE_CHANGE, BluetoothStatus.CONNECTION_STATUS_BLE_NOT_CONNECTED, 0);
                    parentHandler.handleMessage(bleDisconnectedMessage);

                    notifyActionDelayed(new BluetoothProfileConnectionStatus(null, BluetoothProfile.STATE_DISCONNECTED));
                    connected = false;

                } else if (progress.type == GattProfileConnection.GattProgressType.BleConnected) {
                    Message bleConnectedMessage = parentHandler.obtainMessage(BluetoothStatusHandler.MESSAGE_STATE_CHANGE, BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTED, 0);
                    parentHandler.handleMessage(bleConnectedMessage);

                    notifyActionDelayed(new BluetoothProfileConnectionStatus(null, BluetoothProfile.STATE_CONNECTED));
                    connected = true;
                } else if (progress.type == GattProfileConnection.GattProgressType.BleListening) {
                    // Listening reaches the parent and clears connected, but sends no
                    // BluetoothProfileConnectionStatus notification.
                    Message bleListeningMessage = parentHandler.obtainMessage(BluetoothStatusHandler.MESSAGE_STATE_CHANGE, BluetoothStatus.CONNECTION_STATUS_BLE_LISTENING, 0);
                    parentHandler.handleMessage(bleListeningMessage);

                    connected = false;
                } else if (progress.type == GattProfileConnection.GattProgressType.BleConnecting) {
                    Message bleConnectingMessage = parentHandler.obtainMessage(BluetoothStatusHandler.MESSAGE_STATE_CHANGE, BluetoothStatus.CONNECTION_STATUS_BLE_CONNECTING, 0);
                    parentHandler.handleMessage(bleConnectingMessage);

                    connected = false;
                } else if (progress.type == GattProfileConnection.GattProgressType.MessageReceived) {
                    // a received message is passed on to the parent handler
                    Message message = getMainHandler().obtainMessage(BluetoothStatusHandler.MESSAGE_RECEIVED, progress.progress);
                    parentHandler.handleMessage(message);
                }
            }
        }).fail(new FailCallback<BleDeferredException>() {
            @Override
            public void onFail(BleDeferredException result) {

                // CalledTwice and Cancelled are ignored and leave this action pending. NoDevice
                // queues a RESET_BLUETOOTH settings action addressed to "watch" and then rejects.
                // Every other reason rejects with FAILURE.
                if (result.exceptionReason == BleDeferredException.ExceptionReason.CalledTwice) {
                    // Do nothing
                } else if (result.exceptionReason == BleDeferredException.ExceptionReason.Cancelled) {
                    // Do nothing
                } else if (result.exceptionReason == BleDeferredException.ExceptionReason.NoDevice) {
                    // No paired device address: request a bluetooth reset
                    ALog.e("BluetoothConnection GattProfileWrapper: fail callback received" + result.getMessage());
                    final com.galteria.communication.messages.Message message = new MessageBuilder().setDestination("watch").setPayload(WatchSettingsActionBuilder.aWatchSettingsAction().setTitle("Reset").setDestination("watch").setAction(WatchSettingsAction.Action.RESET_BLUETOOTH).build()).build();
                    RequestManager.enqueueRequest(getContext(), message);
                    rejectAction(new PromiseException("BluetoothConnection GattProfileWrapper fail callback", PromiseException.Failure.FAILURE));
                } else {
                    // For example, a BleDeferredException with a null message becomes a
                    // PromiseException with message "" and failure FAILURE.
                    rejectAction(new PromiseException(result.getMessage() != null ? result.getMessage() : "", PromiseException.Failure.FAILURE));
                }
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                ALog.e("BluetoothConnection GattProfileWrapper: doneCallback received. This shouldn't happen");
            }
        });
    }

    @Override
    protected PromiseException calledTwiceRejection() {
        return new PromiseException("BluetoothConnection Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
    }

    @Override
    protected PromiseException cancelledError() {
        return new PromiseException("BluetoothConnection Cancelled Error", PromiseException.Failure.CANCEL);
    }

    /**
     * The wrapper is created before GattProfileConnection is initialized, so that object receives
     * the wrapper, not the parent handler; the parent is reached only through the wrapper's
     * forwarding.
     */
    @Override
    public void initialize(Context context, ContentResolver contentResolver, Handler handler) {
        super.initialize(context);

        this.handlerWrapper = new BluetoothConnectionHandlerWrapper();
        this.parentHandler = handler;
        this.contentResolver = contentResolver;

        GattProfileConnection.getInstance().initialize(context, contentResolver, handlerWrapper);
    }
}
