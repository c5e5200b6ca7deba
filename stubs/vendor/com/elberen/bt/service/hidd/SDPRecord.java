// Stand-in for the watch vendor's Bluetooth framework class com.elberen.bt.service.hidd.SDPRecord,
// which cannot be had here. Written from what com.galteria.bluetooth.profiles.HidPairingSetup calls.
package com.elberen.bt.service.hidd;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The SDP record a HID device publishes. setResource reads it from a raw text resource: a first
 * line that describes the file, then the service name, the service description, the provider and
 * the HID report descriptor in hex, one per line.
 */
public class SDPRecord {
    private String serviceName;
    private String serviceDescription;
    private String provider;
    private byte[] descriptor;

    /**
     * @throws IOException when the resource cannot be read or lacks a line
     * @throws IllegalArgumentException when the descriptor is not hex
     */
    public void setResource(Context context, int resId) throws IOException {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            readLine(reader);
            serviceName = readLine(reader);
            serviceDescription = readLine(reader);
            provider = readLine(reader);
            descriptor = hexToBytes(readLine(reader).trim());
        } finally {
            in.close();
        }
    }

    byte[] getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return "SDPRecord{serviceName='" + serviceName + "', serviceDescription='" + serviceDescription
                + "', provider='" + provider + "', descriptor=" + (descriptor == null ? 0 : descriptor.length) + " bytes}";
    }

    private static String readLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("SDP record resource ends early");
        }
        return line;
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("SDP record descriptor is not hex: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("SDP record descriptor is not hex: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
