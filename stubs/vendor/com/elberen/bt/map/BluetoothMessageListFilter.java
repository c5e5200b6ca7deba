// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.map.BluetoothMessageListFilter,
// which cannot be had here. Written from what com.elberen.bt.map.IBluetoothMapClient calls: a
// Parcelable it writes and reads back through CREATOR.
package com.elberen.bt.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filter on which messages a message listing returns. The app sets no
 * criteria, so the stand-in carries none and parcels as nothing.
 */
public class BluetoothMessageListFilter implements Parcelable
{
  public static final Parcelable.Creator<BluetoothMessageListFilter> CREATOR = new Parcelable.Creator<BluetoothMessageListFilter>()
  {
    public BluetoothMessageListFilter createFromParcel(Parcel in)
    {
      return new BluetoothMessageListFilter();
    }

    public BluetoothMessageListFilter[] newArray(int size)
    {
      return new BluetoothMessageListFilter[size];
    }
  };

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel out, int flags)
  {
  }
}
