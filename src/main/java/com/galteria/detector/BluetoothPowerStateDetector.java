/*
 * Listens, while registered, for system broadcasts of Bluetooth adapter state changes and writes
 * each new state into the stored BluetoothStatus record. The receiver is created once per
 * detector, so register() and unregister() must be paired on the same Context.
 */
package com.galteria.detector;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galteria.data.object.bluetooth_status.BluetoothStatus;

public class BluetoothPowerStateDetector {
  Context context;
  ContentResolver contentResolver;

  public BluetoothPowerStateDetector(Context context, ContentResolver contentResolver) {
    this.context = context;
    this.contentResolver = contentResolver;
  }
  /**
   * BroadcastReceiver to track the enabling/disabling of bluetooth devices
   */
  private BroadcastReceiver bluetoothAdapterStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The raw adapter state integer is stored unchanged; a broadcast without the extra yields
      // -1.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      // The current record is loaded and only its radio status is changed before saving, so the
      // other stored fields keep their values.
      BluetoothStatus bluetoothStatus = BluetoothStatus.bluetoothStatus(contentResolver);
      bluetoothStatus.setRadioStatus(state);
      bluetoothStatus.save(contentResolver);
    }
  };

  public void register() {
    context.registerReceiver(bluetoothAdapterStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
  }

  public void unregister() {
    // Android throws IllegalArgumentException if the receiver is not currently registered.
    context.unregisterReceiver(bluetoothAdapterStatusReceiver);
  }
}
