/*
 * Translates Android KeyEvent codes to HID keyboard usage values and builds raw keyboard, consumer
 * and mouse reports. One lazily created instance holds the lookup table, filled in its
 * constructor, while the report builders take plain ints. The first byte of each report is its ID:
 * 0x01 keyboard, 0x02 mouse, 0x03 consumer.
 */
package com.galteria.bluetooth.profiles.hid;

import android.view.KeyEvent;

import java.util.HashMap;

public class KeyMapping {

	/**
	 * A key absent from the map gives null from get, which must be checked before unboxing.
	 */
	public HashMap<Integer, Integer> keyMap = new HashMap<Integer, Integer>();
	private static KeyMapping mInstance;
	static int modifier = 0;
	private KeyMapping() {
		// Marker for keys that have no HID usage
		int value = 10000;
		// Digits follow HID order: 1 to 9 are 30 to 38, and 0 comes last at 39.
		keyMap.put(KeyEvent.KEYCODE_0, 39);
		keyMap.put(KeyEvent.KEYCODE_1, 30);
		keyMap.put(KeyEvent.KEYCODE_2, 31);
		keyMap.put(KeyEvent.KEYCODE_3, 32);
		keyMap.put(KeyEvent.KEYCODE_4, 33);
		keyMap.put(KeyEvent.KEYCODE_5, 34);
		keyMap.put(KeyEvent.KEYCODE_6, 35);
		keyMap.put(KeyEvent.KEYCODE_7, 36);
		keyMap.put(KeyEvent.KEYCODE_8, 37);
		keyMap.put(KeyEvent.KEYCODE_9, 38);
		// Star, pound and at (below) share the usage of 8, 3 and 2, so the usage byte alone can't
		// tell them from the digit. isHandleAndroidExceptionsReq flags these keys.
		keyMap.put(KeyEvent.KEYCODE_STAR, 37);
		keyMap.put(KeyEvent.KEYCODE_POUND, 32);
		keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 82);
		keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 81);
		keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 80);
		keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 79);
		// Letters run consecutively from A at 4, so Z is 4 + 25 = 29.
		keyMap.put(KeyEvent.KEYCODE_A, 4);
		keyMap.put(KeyEvent.KEYCODE_B, 5);
		keyMap.put(KeyEvent.KEYCODE_C, 6);
		keyMap.put(KeyEvent.KEYCODE_D, 7);
		keyMap.put(KeyEvent.KEYCODE_E, 8);
		keyMap.put(KeyEvent.KEYCODE_F, 9);
		keyMap.put(KeyEvent.KEYCODE_G, 10);
		keyMap.put(KeyEvent.KEYCODE_H, 11);
		keyMap.put(KeyEvent.KEYCODE_I, 12);
		keyMap.put(KeyEvent.KEYCODE_J, 13);
		keyMap.put(KeyEvent.KEYCODE_K, 14);
		keyMap.put(KeyEvent.KEYCODE_L, 15);
		keyMap.put(KeyEvent.KEYCODE_M, 16);
		keyMap.put(KeyEvent.KEYCODE_N, 17);
		keyMap.put(KeyEvent.KEYCODE_O, 18);
		keyMap.put(KeyEvent.KEYCODE_P, 19);
		keyMap.put(KeyEvent.KEYCODE_Q, 20);
		keyMap.put(KeyEvent.KEYCODE_R, 21);
		keyMap.put(KeyEvent.KEYCODE_S, 22);
		keyMap.put(KeyEvent.KEYCODE_T, 23);
		keyMap.put(KeyEvent.KEYCODE_U, 24);
		keyMap.put(KeyEvent.KEYCODE_V, 25);
		keyMap.put(KeyEvent.KEYCODE_W, 26);
		keyMap.put(KeyEvent.KEYCODE_X, 27);
		keyMap.put(KeyEvent.KEYCODE_Y, 28);
		keyMap.put(KeyEvent.KEYCODE_Z, 29);
		keyMap.put(KeyEvent.KEYCODE_COMMA, 54);
		keyMap.put(KeyEvent.KEYCODE_PERIOD, 55);
		// Modifier keys map to usage values from 0xe1 to 0xe6, not to bits of the modifier byte.
		keyMap.put(KeyEvent.KEYCODE_ALT_LEFT, 0xe2);
		keyMap.put(KeyEvent.KEYCODE_ALT_RIGHT, 0xe6);
		keyMap.put(KeyEvent.KEYCODE_SHIFT_LEFT, 0xe1);
		keyMap.put(KeyEvent.KEYCODE_SHIFT_RIGHT, 0xe5);
		keyMap.put(KeyEvent.KEYCODE_TAB, 0x2b);
		keyMap.put(KeyEvent.KEYCODE_SPACE, 0x2c);
		keyMap.put(KeyEvent.KEYCODE_SYM, value);
		keyMap.put(KeyEvent.KEYCODE_ENTER, 0x28);
		keyMap.put(KeyEvent.KEYCODE_DEL, 0x2a);
		keyMap.put(KeyEvent.KEYCODE_GRAVE, 0x35);
		keyMap.put(KeyEvent.KEYCODE_MINUS, 0x2d);
		keyMap.put(KeyEvent.KEYCODE_PLUS, 0x2e);
		// PLUS shares 0x2e with EQUALS.
		keyMap.put(KeyEvent.KEYCODE_EQUALS, 0x2e);
		keyMap.put(KeyEvent.KEYCODE_LEFT_BRACKET, 0x2f);
		keyMap.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 0x30);
		keyMap.put(KeyEvent.KEYCODE_BACKSLASH, 0x31);
		keyMap.put(KeyEvent.KEYCODE_SEMICOLON, 0x33);
		keyMap.put(KeyEvent.KEYCODE_APOSTROPHE, 0x34);
		keyMap.put(KeyEvent.KEYCODE_SLASH, 0x38);
		keyMap.put(KeyEvent.KEYCODE_AT, 0x1f);
		keyMap.put(KeyEvent.KEYCODE_NUM, 0x53);
		keyMap.put(KeyEvent.KEYCODE_UNKNOWN, value);
		keyMap.put(KeyEvent.KEYCODE_SOFT_LEFT, value);
		keyMap.put(KeyEvent.KEYCODE_SOFT_RIGHT, value);
		keyMap.put(KeyEvent.KEYCODE_HOME, value);
		keyMap.put(KeyEvent.KEYCODE_BACK, value);
		keyMap.put(KeyEvent.KEYCODE_CALL, value);
		keyMap.put(KeyEvent.KEYCODE_ENDCALL, value);
		keyMap.put(KeyEvent.KEYCODE_EXPLORER, value);
		keyMap.put(KeyEvent.KEYCODE_ENVELOPE, value);
		keyMap.put(KeyEvent.KEYCODE_MUTE, value);

		// Add mapping for Android specific Keys
		keyMap.put(KeyEvent.KEYCODE_MENU, value);
		keyMap.put(KeyEvent.KEYCODE_MUTE, value);
	}

	public static KeyMapping getInstance() {
		if (mInstance == null) {
			mInstance = new KeyMapping();
		}
		return mInstance;
	}

	/**
	 * Builds a 9-byte report: byte 0 is ID 0x01, byte 1 the modifier and byte 3 the usage, with
	 * the rest zero. Both ints keep only their low 8 bits, so screen out the 10000 marker first,
	 * since (byte) 10000 is 16. Example: (0, 4) gives 01 00 00 04 00 00 00 00 00.
	 */
	public static byte[] createKeyDownReport(int modifier, int keyVal) {
		byte[] value = { 0x01, (byte)modifier, 0x00, (byte)keyVal, 0x00, 0x00,
				0x00, 0x00, 0x00 };
		return value;
	}

	/**
	 * Every field after the ID is zero, so no modifier or key is reported as held.
	 */
	public static byte[] createKeyUpReport() {
		byte[] value = { 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		return value;
	}

	/**
	 * Stores the 16-bit code low byte first: 0x1234 gives 03 34 12, and bits above 16 are dropped.
	 */
	public static byte[] createConsumerKeyReport(int consumer) {
		byte[] data = new byte[3];
		data[0] = 0x03;
		data[1] = (byte) (consumer & 0x000000ff);
		data[2] = (byte) ((consumer & 0x0000ff00) >> 8); //shift for 2nd byte
		return data;
	}

	/**
	 * Layout is ID 0x02, x, y, wheel in byte 3, buttons in byte 4, then zeros. x and y are plain
	 * byte casts, so 200 wraps to -56.
	 */
	public byte[] createMouseReport(int btn, int rel_x, int rel_y, int wheel) {
		byte[] value = new byte[8];
		value[0] = 0x02;
		value[1] = (byte) rel_x;
		value[2] = (byte) rel_y;
		int LEFT_CLICK = 0x01;
		int RIGHT_CLICK = 0x02;
		int MIDDLE_CLICK = 0x04;
		// btn is a single code, so at most one bit is set. RIGHT_CLICK (2) gives 0x02, while
		// KEYBOARD_CLICK (3) matches none and gives 0.
		int click = ((btn == HIDConstants.LEFT_CLICK) ? LEFT_CLICK : 0)
				| (((btn == HIDConstants.RIGHT_CLICK) ? RIGHT_CLICK : 0))
				| (((btn == HIDConstants.MIDDLE_CLICK) ? MIDDLE_CLICK : 0));
		value[4] = (byte) click;
		value[3] = 0x00;
		// Only -127 to 126 are copied; any other wheel value, 127 and -128 included, leaves byte 3
		// at 0.
		if ((wheel < 127) && (wheel > -128))
			value[3] = (byte) wheel;
		value[5] = 0x00;
		value[6] = 0x00;
		value[7] = 0x00;
		return value;
	}
	
	/**
	 * True only for MENU and MUTE, both of which map to the marker value.
	 */
	public boolean isAndroidSpecificKey(int keyCode) {
		boolean result = false;;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MUTE:
			result = true;
		default:
		}
		return result;
	}
	
	/**
	 * True for the four keys whose usage another key also has: star, pound, at and plus.
	 */
	public boolean isHandleAndroidExceptionsReq(int keyCode) {
		boolean result = false;;
		switch (keyCode) {
		case KeyEvent.KEYCODE_STAR:
		case KeyEvent.KEYCODE_POUND:
		case KeyEvent.KEYCODE_AT:
		case KeyEvent.KEYCODE_PLUS:
			result = true;
		default:
		}
		return result;
	}
	

}
