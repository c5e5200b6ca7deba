// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.map.BluetoothMessageParameterFilter,
// which cannot be had here. Written from what com.elberen.bt.map.IBluetoothMapClient calls: a
// Parcelable it writes and reads back through CREATOR.
package com.elberen.bt.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Filter on which message parameters a message listing carries. The app sets no
 * criteria, so the stand-in carries none and parcels as nothing.
 */
public class BluetoothMessageParameterFilter implements Parcelable
{
  public static final Parcelable.Creator<BluetoothMessageParameterFilter> CREATOR = new Parcelable.Creator<BluetoothMessageParameterFilter>()
  {
    public BluetoothMessageParameterFilter createFromParcel(Parcel in)
    {
      return new BluetoothMessageParameterFilter();
    }

    public BluetoothMessageParameterFilter[] newArray(int size)
    {
      return new BluetoothMessageParameterFilter[size];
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
