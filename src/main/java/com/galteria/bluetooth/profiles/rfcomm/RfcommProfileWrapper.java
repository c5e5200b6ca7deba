/*
 * Holds the single RFCOMM profile connection used to reach an Android phone and exposes it through
 * the BluetoothProfileConnection interface. initialize must run first: it builds the
 * BluetoothConnection and the handler wrapper, and disconnect, cancelConnectCall, connect and
 * isConnected use the connection without a null check. When the monitoring promise is set up and
 * the device isn't paired to iOS, the connection is started and a RequestContentObserver begins
 * pushing pending requests through writeMessageToBluetooth3Connection. State changes arrive in the
 * handler wrapper, which reports promise progress and updates the pairing status. Resolving or
 * rejecting the promise stops both the connection and the observer.
 */
package com.galteria.bluetooth.profiles.rfcomm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galteria.bluetooth.BluetoothConstants;
import com.galteria.bluetooth.ble.promise.framework.PromiseException;
import com.galteria.bluetooth.ble.promise.framework.SingleActionObject;
import com.galteria.bluetooth.profiles.BluetoothProfileConnection;
import com.galteria.bluetooth.profiles.BluetoothProfileConnectionStatus;
import com.galteria.communication.bluetooth.BluetoothConnection;
import com.galteria.communication.bluetooth.BluetoothStatusHandler;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageConstants;
import com.galteria.data.object.analytics.DumpsysBatteryStatsHelper;
import com.galteria.data.object.bluetooth_status.PairingProgress;
import com.galteria.util.ALog;

import java.nio.ByteBuffer;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;

public class RfcommProfileWrapper extends SingleActionObject<Void, PromiseException, BluetoothProfileConnectionStatus, Void>
	implements BluetoothProfileConnection {

	/**
	 * Created eagerly when the class loads; every caller shares this one instance and its fields.
	 */
	private static RfcommProfileWrapper ourInstance = new RfcommProfileWrapper();

	public static RfcommProfileWrapper getInstance() {
		return ourInstance;
	}

	BluetoothConnectionHandlerWrapper handlerWrapper;
	RequestContentObserver requestContentObserver;
	BluetoothConnection connection;
	ContentResolver contentResolver;

	Handler parentHandler;

	private RfcommProfileWrapper() {
	}

	@Override
	public void disconnect() {

		// With no connected device nothing happens; otherwise the connection is stopped and then
		// started again.
		BluetoothDevice connectedDevice = connection.getConnectedDevice();
		if (connectedDevice != null) {
			connection.stop();
			connection.start();
		}
	}

	@Override
	public BtConnectionType profileType() {
		return BtConnectionType.LEGACY_BLUETOOTH;
	}

	@Override
	public void cancelConnectCall(PairingProgress pairingProgress) {

		// Stops only while the link isn't connected and the pairing status is paired to an Android
		// device; an established link, or any other pairing status, is left alone.
		boolean callStop = connection.getState() != BluetoothConnection.STATE_CONNECTED;
		callStop = callStop && pairingProgress.getPairingStatus() == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE;
		if (callStop) {
			ALog.d("Calling stop on RFComm connection");
			connection.stop();
		}
	}

	public BluetoothDevice getConnectedDevice() {
		return connection != null ? connection.getConnectedDevice() : null;
	}

	@Override
	public AutoConnectType shouldAutoConnect() {
		return AutoConnectType.ON_SCREEN_ON;
	}

	@Override
	public boolean connect(BluetoothDevice device) {

		// True means a connection attempt was started, not that it succeeded. A null device, or a
		// pairing status other than the two checked below, returns false.
		boolean started = false;
		if (device != null) {
			PairingProgress progress = PairingProgress.pairingProgress(contentResolver);
			int status = progress.getPairingStatus();

			if (status == PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE || status == PairingProgress.PAIRING_STATUS_ADVERTISING_GATT_WAITING_BL2_MESSAGE) {
				connection.connect(device);
				started = true;
			}
		}

		return started;
	}

	@Override
	public boolean isConnected() {
		boolean isConnected = connection.getState() == BluetoothConnection.STATE_CONNECTED;
		ALog.d("RfcommProfileWrapper: isConnected: " + isConnected);
		return isConnected;
	}

	@Override
	public Promise<Void, PromiseException, BluetoothProfileConnectionStatus> monitorConnection() {
		return promise(null);
	}

	@Override
	public void initialize(Context context, ContentResolver contentResolver, Handler parentHandler) {
		super.initialize(context);

		this.parentHandler = parentHandler;
		// The no-argument Handler binds to the Looper of the thread calling initialize, so state
		// messages are handled on that thread.
		handlerWrapper = new BluetoothConnectionHandlerWrapper();
		this.contentResolver = contentResolver;
		// The connection is built only on the first initialize; later calls keep it.
		if (connection == null) {
			connection = new BluetoothConnection(context, handlerWrapper);
		}
	}

	@Override
	protected PromiseException calledTwiceRejection() {
		return new PromiseException("Called Twice", PromiseException.Failure.DOUBLE_REGISTER);
	}

	@Override
	protected PromiseException cancelledError() {
		return new PromiseException("Cancelled Error", PromiseException.Failure.CANCEL);
	}

	@Override
	protected void additionalPromise(Deferred<Void, PromiseException, BluetoothProfileConnectionStatus> deferredObject,
			Promise<Void, PromiseException, BluetoothProfileConnectionStatus> promise, Void input) {

		PairingProgress progress = PairingProgress.pairingProgress(contentResolver);
		int status = progress.getPairingStatus();

		// For an iOS pairing nothing is started and no observer is registered, so no requests are
		// forwarded.
		if(status != PairingProgress.PAIRING_STATUS_PAIRED_TO_IOS_DEVICE) {
			connection.start();
			// The observer's Handler uses the main Looper, so its onChange runs on the main
			// thread.
			requestContentObserver = new RequestContentObserver((new Handler(Looper.getMainLooper())), this, contentResolver);
			requestContentObserver.register();
		}
	}

	public boolean writeMessageToBluetooth3Connection(Message message) {
		// Returns false when the connection is missing or its write fails; the frame is built
		// either way.
		byte[] serialized = message.encodeWithSerialization();
		ALog.d("Sending action to Android device: %s", message.getClass().getSimpleName());
		DumpsysBatteryStatsHelper.getInstance()
				.log("bt_update=msg_send bt_msg=%s",
						(message.getPayload() != null) ? message.getPayload().getClass().getSimpleName() : "null");
		ByteBuffer buf = getMessageBufferWithExtraInfo(serialized);
		if (message.getPayload() != null) {
			ALog.d("RfcommProfileWrapper writing message: %s", message.getPayload().getClass().getSimpleName());

		}
		return (connection != null) && connection.write(buf.array());
	}

	/**
	 * Gets a byte buffer of the full message serialized with extra information for the version
	 * of the message and the length.
	 */
	private ByteBuffer getMessageBufferWithExtraInfo(byte[] originalBuffer) {
		int messageLength = originalBuffer.length;

		// The allocation must cover what is written below: one byte from put(byte), four from
		// putInt, then the message. Otherwise ByteBuffer throws BufferOverflowException. For a
		// 10-byte message, the frame is the version byte, then 10 as a big-endian int, then the 10
		// message bytes.
		ByteBuffer byteBuffer = ByteBuffer
				.allocate(MessageConstants.MESSAGE_VERSION_SIZE.intValue()
						+ MessageConstants.MESSAGE_LENGTH_INFO_SIZE.intValue() + messageLength);
		// Add the version number of the message at start of message.
		byteBuffer.put((byte) BluetoothConstants.MESSAGE_VERSION);
		// Add on length of the message
		byteBuffer.putInt(messageLength);
		byteBuffer.put(originalBuffer);
		return byteBuffer;
	}

	private class BluetoothConnectionHandlerWrapper extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == BluetoothStatusHandler.MESSAGE_STATE_CHANGE) {
				switch (msg.arg1) {
					case BluetoothConnection.STATE_CONNECTED:
						ALog.d("BluetoothConnectionStatus: RfcommProfile connected");
						// Progress carries the device from the connection, and the stored pairing
						// status becomes paired to an Android device.
						notifyActionDelayed(new BluetoothProfileConnectionStatus(connection.getConnectedDevice(),
								BluetoothProfile.STATE_CONNECTED));
						PairingProgress.updateStatus(PairingProgress.PAIRING_STATUS_PAIRED_TO_ANDROID_DEVICE, null, contentResolver);
						break;
					case BluetoothConnection.STATE_NONE:
						notifyActionDelayed(new BluetoothProfileConnectionStatus(connection.getConnectedDevice(),
								BluetoothProfile.STATE_DISCONNECTED));
						break;
				}
			}

			// Every message, whether a state change or not, is passed on by calling the parent's
			// handleMessage directly on this thread rather than posting it.
			parentHandler.handleMessage(msg);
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
	 * Shared teardown for resolve and reject. It stops the connection, unregisters the observer
	 * and clears the field, so a repeat call skips the observer.
	 */
	private void unregister() {
		if (connection != null) {
			connection.stop();
		}
		if (requestContentObserver != null) {
			requestContentObserver.unregister();
			requestContentObserver = null;
		}
	}

	@Override
	public void cancel() {
		super.cancel();
	}
}
