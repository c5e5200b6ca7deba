/*
 * Keeps one shared instance that reports Bluetooth adapter power changes through a jdeferred
 * promise and turns the adapter on or off. initialize must run first, because every other instance
 * method uses the adapter, context or main-thread handler it stores. registerBluetoothAdapter
 * creates a fresh deferred, registers a broadcast receiver for adapter state changes and posts the
 * current on/off state. The deferred is only ever notified with progress values; it is never
 * resolved, and it is rejected only when replaced or cancelled. fireCurrentState re-sends the
 * current state later, and cancel tears the listener down.
 */
package com.galteria.bluetooth.ble.promise;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.galteria.util.ALog;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Singleton to manage the power status of the bluetooth radio
 */
public class BleDeferredPowerState {
	/**
	 * While this is false, setWakeLockOn does nothing, so powerOn and powerOff never take a wake
	 * lock.
	 */
	private static final boolean SET_WAKE_LOCK = false;
	
	private static final BleDeferredPowerState BLE_DEFERRED_POWER_STATE = new BleDeferredPowerState();
	BluetoothAdapter bluetoothAdapter;
	Handler mainHandler;
	Context context;
	/**
	 * Static flag that guards initialize, so only the first context passed in is kept.
	 */
	private static Boolean isInitialized = false;
	private PowerManager.WakeLock wakeLock = null;
	private AdapterPowerState currentState = null;
	Deferred<AdapterPowerState, AdapterErrors, AdapterPowerState> bluetoothAdapterStatusDeferredObject;
	private BroadcastReceiver bluetoothAdapterStatusReceiver;

	private BleDeferredPowerState(){}
	public static BleDeferredPowerState getInstance() {
		return BLE_DEFERRED_POWER_STATE;
	}
	public static boolean isInitialized() {
		return BleDeferredPowerState.isInitialized;
	}
	/**
	 * Later calls are ignored, even when they pass a different context.
	 */
	public void initialize(Context context) {
		if (!isInitialized) {
			isInitialized = true;
			this.context = context;
			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			this.mainHandler = new Handler(context.getMainLooper());
		}
	}

	/**
	 * Any state not listed returns null. The receiver uses -1 when the intent has no state extra,
	 * so that case yields ADAPTER_UNKNOWN, while other unmapped values are dropped.
	 */
	public static AdapterPowerState mapAndroidAdapterStateToOlio(int adapterState) {
		AdapterPowerState toReturn = null;
		switch (adapterState) {
		case BluetoothAdapter.STATE_OFF:
			toReturn = AdapterPowerState.ADAPTER_OFF;
			break;
		case BluetoothAdapter.STATE_ON:
			toReturn = AdapterPowerState.ADAPTER_ON;
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			toReturn = AdapterPowerState.ADAPTER_TURNING_OFF;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			toReturn = AdapterPowerState.ADAPTER_TURNING_ON;
			break;				
		case -1:
			toReturn = AdapterPowerState.ADAPTER_UNKNOWN;
			break;				
		}
		return toReturn;
	}
	/**
	 * The wake lock is created lazily. It is acquired only when not held and released only when
	 * held, so repeated calls never acquire or release it twice.
	 */
	private void setWakeLockOn(boolean turnOn) {
		if (SET_WAKE_LOCK) {
			if (this.wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				int levelAndFlags = PowerManager.PARTIAL_WAKE_LOCK;
				this.wakeLock = pm.newWakeLock(levelAndFlags, "OLIO");
			}
			if (turnOn) {
				if (!wakeLock.isHeld()) {
					ALog.d("Acquiring wakeLock");
					wakeLock.acquire();
				}
			} else {
				if (wakeLock.isHeld()) {
					ALog.d("Releasing wakeLock");
					wakeLock.release();
				}
			}
		}
	}
	
	/**
	 * This only requests enabling. The new state reaches subscribers later through the broadcast
	 * receiver, not from this call.
	 */
	public void powerOn() {
		ALog.d("Attempting to powerOn");
		if (!bluetoothAdapter.isEnabled()) {
			ALog.d("Enabling bluetoothAdapter");
			bluetoothAdapter.enable();
			setWakeLockOn(true);			
		}
	}
	public void powerOff() {
		ALog.d("Attempting to powerOff");
		if (bluetoothAdapter.isEnabled()) {
			ALog.d("Disabling bluetoothAdapter");
			bluetoothAdapter.disable();
			setWakeLockOn(false);			
		}
	}
	/**
	 * The two isEnabled branches cover every outcome, so the ADAPTER_UNKNOWN default is always
	 * overwritten with ON or OFF. The value is notified only while the current deferred is still
	 * pending.
	 */
	public void fireCurrentState(int delayMS, Handler handler) {
		handler.postDelayed(
			new Runnable(){
				public void run() {
					AdapterPowerState adapterPowerState = AdapterPowerState.ADAPTER_UNKNOWN;
					if (bluetoothAdapter.isEnabled()) {
						adapterPowerState = AdapterPowerState.ADAPTER_ON;
					} else if (!bluetoothAdapter.isEnabled()) {
						adapterPowerState = AdapterPowerState.ADAPTER_OFF;
					}
					if (bluetoothAdapterStatusDeferredObject != null && bluetoothAdapterStatusDeferredObject.isPending()) {
						bluetoothAdapterStatusDeferredObject.notify(adapterPowerState);
					}
				}
			}, delayMS);
	}
	/**
	 * Clearing the field stops registerBluetoothAdapter from unregistering the same receiver a
	 * second time.
	 */
	public void cancel() {
		if (bluetoothAdapterStatusReceiver != null) {
			context.unregisterReceiver(bluetoothAdapterStatusReceiver);
			bluetoothAdapterStatusReceiver = null;
		}
		if (bluetoothAdapterStatusDeferredObject != null && bluetoothAdapterStatusDeferredObject.isPending()) {
			bluetoothAdapterStatusDeferredObject.reject(AdapterErrors.CANCEL);
		}		
	}
	public Promise<AdapterPowerState, AdapterErrors, AdapterPowerState> registerBluetoothAdapter() {
		Deferred<AdapterPowerState, AdapterErrors, AdapterPowerState> dfd = new DeferredObject<AdapterPowerState, AdapterErrors, AdapterPowerState>();
		Promise<AdapterPowerState, AdapterErrors, AdapterPowerState> promise = dfd.promise();
		// Only one listener is active at a time; a still-pending earlier promise fails with
		// ALREADY_REGISTERED_LISTENER.
		if (this.bluetoothAdapterStatusDeferredObject != null && bluetoothAdapterStatusDeferredObject.isPending()) {
			bluetoothAdapterStatusDeferredObject.reject(AdapterErrors.ALREADY_REGISTERED_LISTENER);
		}
		this.bluetoothAdapterStatusDeferredObject = dfd;
		
		// Unregistering the old receiver keeps exactly one receiver registered.
		if (bluetoothAdapterStatusReceiver != null) {
			context.unregisterReceiver(bluetoothAdapterStatusReceiver);
		}
		bluetoothAdapterStatusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 marks a missing extra and maps to ADAPTER_UNKNOWN.
				final int extraState = -1;
				final int adapterState = 
					(intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) ? intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, extraState) : extraState;

				final AdapterPowerState powerState = mapAndroidAdapterStateToOlio(adapterState);
						
				// Wrap state changes in a handler to ensure that they get executed on the main thread
				if (powerState != null) {
					mainHandler.post(new Runnable(){
						public void run() {
							// The field is read when the runnable runs, so the notification goes
							// to whichever deferred is current at that moment.
							if (bluetoothAdapterStatusDeferredObject.isPending()) {
								bluetoothAdapterStatusDeferredObject.notify(powerState);
							}
						}
					});
				}
			}	
 
		};
		context.registerReceiver(bluetoothAdapterStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Posts the initial state, so subscribers get a value even if no state-change broadcast
		// ever arrives.
		mainHandler.post(new Runnable(){
			public void run() {
				if (bluetoothAdapterStatusDeferredObject.isPending()) {
					if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						bluetoothAdapterStatusDeferredObject.notify(AdapterPowerState.ADAPTER_ON);
					} else {
						bluetoothAdapterStatusDeferredObject.notify(AdapterPowerState.ADAPTER_OFF);
					}
				}
			}
		});
		return promise;
	}
	public static enum AdapterPowerState {
		ADAPTER_ON,
		ADAPTER_OFF,
		ADAPTER_TURNING_OFF,
		ADAPTER_TURNING_ON,
		ADAPTER_UNKNOWN
	}
	public static enum AdapterErrors {
		
		NO_BLUETOOTH_HARDWARE,
		UNKNOWN,
		ALREADY_REGISTERED_LISTENER,
		CANCEL,
		
		TOGGLE_FAILED
	}
}
