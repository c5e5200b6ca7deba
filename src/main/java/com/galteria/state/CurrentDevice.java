package com.galteria.state;

import android.bluetooth.BluetoothAdapter;
import android.os.Environment;

import com.galteria.communication.messages.unit.WatchProfile;
import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Contains methods to access the current state of the current device.
 */
public class CurrentDevice {
	/**
	 * Unique identifier for this device.
	 */
	public static String unitId(){
		// The unit id is the local Bluetooth adapter's hardware address.
		return BluetoothAdapter.getDefaultAdapter().getAddress();
	}

	/**
	 * Returns the currently installed software version using the version file firmware_update_latest.txt
	 * in external storage.
	 */
	public static String getSoftwareVersion() {
		// Returns "" when the version file is missing or unreadable, or when its first line has no
		// comma. For example, a first line "1.2.3,abc" yields "1.2.3".
		String softwareVersion = "";
		String fileName =  Environment.getExternalStorageDirectory() + File.separator + "olio" + File.separator + "firmware_update_latest.txt";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName), 256);
			softwareVersion = br.readLine();
			if (softwareVersion == null) softwareVersion = "";
			// When there is no comma, indexOf returns -1 and substring throws
			// IndexOutOfBoundsException, which is caught below.
			softwareVersion = softwareVersion.substring(0, softwareVersion.indexOf(","));
		}
		catch (FileNotFoundException e){
			ALog.w("Could not find version info file: %s", e, fileName);
		}
		catch (IndexOutOfBoundsException e){
			ALog.w("Could not find comma in version info csv.", e);
		}
		catch (IOException e) {
			ALog.w("Problem reading version info file.", e);
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					ALog.w("Problem closing version info file.", e);
				}
			}
		}
		return softwareVersion;
	}
	
	/**
	 * Returns the details of the connected watch, based on the version and model in the version file
	 * in external storage.
	 */
	public static WatchProfile getWatchProfile() {
		String softwareVersion = "";
		String fileName =  Environment.getExternalStorageDirectory() + File.separator + "olio" + File.separator + "firmware_update_latest.txt";
		BufferedReader br = null;
		// Read before the file, so the profile carries the unit id even when the file read fails.
		String unitId = CurrentDevice.unitId();
		String model = "";
		try {
			br = new BufferedReader(new FileReader(fileName), 256);
			final String line = br.readLine();
			// Parse out the version and model from the one line
			final String[] split = (line == null ? "" : line).split(",");
			softwareVersion = split[0].trim();
			model = split[1].trim();
		}
		catch (FileNotFoundException e){
			ALog.w("Could not find version info file: %s", e, fileName);
		}
		catch (IndexOutOfBoundsException e){
			ALog.w("Could not find comma in version info csv.", e);
		}
		catch (IOException e) {
			ALog.w("Problem reading version info file.", e);
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					ALog.w("Problem closing version info file.", e);
				}
			}
		}
		return new WatchProfile(unitId, model, softwareVersion);
	}
}
