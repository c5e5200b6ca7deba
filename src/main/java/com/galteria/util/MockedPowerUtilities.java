/*
 * Loads a snapshot of simulated power state from the first line of a CSV file in the olio folder
 * on external storage. The snapshot holds a charging flag, a battery percentage, a temperature and
 * three permission flags. The constructor reads the file once, and the getters only return the
 * stored fields without reading it again. When reading fails, any field not yet parsed keeps its
 * default, false or 0.
 */
package com.galteria.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class MockedPowerUtilities {

    private static final String MOCKED_POWER_FILE = "mocked-power.csv";
    /**
     * Computed once when the class loads, from the external storage directory at that moment.
     */
    private static final String MOCKED_POWER_FOLDER =
            Environment.getExternalStorageDirectory() + File.separator + "olio" + File.separator;

    private boolean isCharging;
    private int batteryPercentage;
    private int temperature;
    private boolean allowCopy;
    private boolean allowUnzip;
    private boolean allowRestart;

    public int getTemperature() {
        return temperature;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public boolean isAllowCopy() {
        return allowCopy;
    }

    public boolean isAllowUnzip() {
        return allowUnzip;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public boolean isAllowRestart() {
        return allowRestart;
    }

    private void readCurrentValuesFromFile() {
        final String mockedPowerFilePath = MOCKED_POWER_FOLDER + MOCKED_POWER_FILE;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mockedPowerFilePath));
            // Only the first line is read; an empty file makes readLine return null, so split
            // throws a NullPointerException that the catch below handles.
            String line = reader.readLine();
            // Fields are read by position as charging, battery, temperature, copy, unzip, restart,
            // e.g. "true,80,35,false,true,false".
            String[] data = line.split(",");
            // Boolean.valueOf gives true only for "true" in any letter case; any other text,
            // including " true", gives false without an error.
            isCharging = Boolean.valueOf(data[0]);
            batteryPercentage = Integer.valueOf(data[1]);
            temperature = Integer.valueOf(data[2]);
            allowCopy = Boolean.valueOf(data[3]);
            allowUnzip = Boolean.valueOf(data[4]);
            allowRestart = Boolean.valueOf(data[5]);
        } catch (FileNotFoundException exception) {
            ALog.e("Could not find mockedpower info file: %s", exception, mockedPowerFilePath);
        } catch (IndexOutOfBoundsException exception) {
            ALog.w("Could not find comma in mocked power info csv.", exception);
        } catch (IOException exception) {
            ALog.w("Problem reading mocked power info file.", exception);
        } catch (NullPointerException exception) {
            ALog.w("format error in mocked power file", exception);
        } catch (NumberFormatException exception) {
            // A number field that is not a plain integer, such as " 80", ends here; the fields
            // before it keep their parsed values.
            ALog.w("format error in mocked power file", exception);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    ALog.w("Problem closing mocked power info file.", exception);
                }
            }
        }
    }

    public MockedPowerUtilities() {
        readCurrentValuesFromFile();
    }
}
