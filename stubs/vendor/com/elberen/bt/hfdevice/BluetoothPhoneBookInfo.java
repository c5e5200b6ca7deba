// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.hfdevice.BluetoothPhoneBookInfo
// (one phone book entry of a phone book read reply), which cannot be had here. The app only
// receives lists of it and reads nothing from them, so it has no members.
package com.elberen.bt.hfdevice;

/**
 * One phone book entry read from the phone. The stand-in phone sends no phone book.
 */
public class BluetoothPhoneBookInfo {
}
