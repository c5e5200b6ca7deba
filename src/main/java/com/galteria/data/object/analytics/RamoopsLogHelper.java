/*
 * Reads a text file from a fixed folder on external storage line by line and returns its whole
 * contents, with each line ending in a newline. Any failure while opening or reading is logged,
 * and the text read up to that point is returned, so a missing file gives an empty string. The
 * Context argument is not read.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.os.Environment;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper class for reading ramoops log from file system. Requires an external storage read permission.
 */
public class RamoopsLogHelper {

    public static String getRamoopsLog(Context context) {
        File ramoopsFile = new File(pathToRamoops, ramoopsFileName);
        StringBuilder ramoopsLog = new StringBuilder("");
        BufferedReader reader = null;
        String strLine;

        try {
            reader = new BufferedReader(new FileReader(ramoopsFile));
            while ((strLine = reader.readLine()) != null) {
                // readLine strips line terminators, so one "\n" is added back per line; a last
                // line with no terminator in the file still gains one here.
                ramoopsLog.append(strLine).append("\n");
            }
        } catch (FileNotFoundException ex) {
            ALog.e("Could not find ramoops file: %s", ex, ramoopsFile.getAbsolutePath());
        } catch (IndexOutOfBoundsException e) {
            ALog.w("Could not find comma in mocked power info csv.", e);
        } catch (IOException e) {
            ALog.w("Problem reading mocked power info file.", e);
        } catch (NullPointerException e) {
            ALog.w("format error in mocked power file", e);
        } finally {
            // The reader stays null when the FileReader constructor threw, so close is only
            // attempted on an opened file, and a failure to close is ignored so the collected text
            // is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return ramoopsLog.toString();
    }

    /**
     * Built once at class load from the external storage root, so the folder is fixed for the life
     * of the process.
     */
    private static final String pathToRamoops = Environment.getExternalStorageDirectory() + File.separator + "olio";
    private static final String ramoopsFileName = "console-ramoops";
}
