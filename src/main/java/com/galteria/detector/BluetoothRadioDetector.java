/*
 * Detector with no polling: its frequency, update and reconnect hooks return null or false, or do
 * nothing. Instead it reacts to power-state progress events from the PowerState singleton.
 * register() initializes the singleton with the handler and context, then subscribes this
 * detector. Each event maps the adapter state onto a BluetoothStatus radio constant and saves the
 * record. unregister() removes the same listener.
 */
package com.galteria.detector;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.galteria.bluetooth.ble.promise.BleDeferredPowerState;
import com.galteria.bluetooth.ble.promise.power.PowerState;
import com.galteria.data.object.bluetooth_status.BluetoothStatus;
import com.galteria.olios.detector.ManagedDetector;
import com.galteria.util.ALog;

import org.jdeferred.ProgressCallback;

public class BluetoothRadioDetector implements ManagedDetector {
  private Handler handler;
  private Context context;
  private ContentResolver contentResolver;

  public BluetoothRadioDetector(Handler handler, Context context, ContentResolver contentResolver) {
    this.handler = handler;
    this.context = context;
    this.contentResolver = contentResolver;
  }

  @Override
  public Long updateFrequency() {
    // No periodic update: state arrives only through the listener set up in register().
    return null;
  }

  @Override
  public boolean updateOnReconnect() {
    return false;
  }

  @Override
  public boolean shouldUpdate() {
    return false;
  }

  @Override
  public void update() {
  }

  @Override
  public void onDisconnect() {

  }

  @Override
  public void register() {
    // Initialization comes first, so the singleton has the handler and context before the listener
    // is added.
    PowerState.getInstance().initialize(handler, context);
    PowerState.getInstance().registerListener(this).progress(new ProgressCallback<BleDeferredPowerState.AdapterPowerState>() {
      @Override
      public void onProgress(BleDeferredPowerState.AdapterPowerState progress) {
        // The record is re-read on every event, so the save keeps fields written elsewhere since
        // the last event.
        BluetoothStatus bluetoothStatus = BluetoothStatus.bluetoothStatus(contentResolver);
        ALog.d("BluetoothRadioDetector received state: " + progress);
        // Radio status is stored as the BluetoothAdapter state value
        switch (progress) {
          case ADAPTER_ON:
            bluetoothStatus.setRadioStatus(BluetoothStatus.RADIO_STATUS_ON);
            break;
          case ADAPTER_TURNING_OFF:
            bluetoothStatus.setRadioStatus(BluetoothStatus.RADIO_STATUS_TURNING_OFF);
            break;
          case ADAPTER_OFF:
            bluetoothStatus.setRadioStatus(BluetoothStatus.RADIO_STATUS_OFF);
            break;
          case ADAPTER_TURNING_ON:
            bluetoothStatus.setRadioStatus(BluetoothStatus.RADIO_STATUS_TURNING_ON);
            break;
          case ADAPTER_UNKNOWN:
            // UNKNOWN matches the default used when the broadcast carries no state.
            bluetoothStatus.setRadioStatus(BluetoothStatus.RADIO_STATUS_UNKNOWN);
            break;
        }
        // Saves on every event, including repeats of the same state.
        bluetoothStatus.save(contentResolver);
      }
    });
  }

  @Override
  public void unregister() {
    // Removal uses this detector, the same object passed to registerListener.
    PowerState.getInstance().unregisterListener(this);
  }
}
