/*
 * Keeps a process-wide debug log of battery-related lines in a text file under external storage,
 * and makes timestamped copies of that file and of the system battery stats dump. open, called
 * with shouldLog true, starts a background HandlerThread and opens an appending writer. log,
 * makeOlioDumpsysCopy and close post tasks to that thread, so writing, copying with truncation,
 * and closing run one at a time in posting order. makeBatteryStatsCopy instead runs on the
 * caller's thread. When shouldLog is false, every public method except getInstance does nothing.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.galteria.comunication.R;
import com.galteria.util.ALog;
import com.galteria.util.SharedUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DumpsysBatteryStatsHelper {
    /**
     * This single shared instance means the state below is shared by every caller of getInstance.
     */
    private static final DumpsysBatteryStatsHelper theInstance = new DumpsysBatteryStatsHelper();


    public static DumpsysBatteryStatsHelper getInstance() {
        return theInstance;
    }

    /***********************************************************************
     * Logging the debug stats
     ***********************************************************************/

    private static final String OLIO_DUMPSYS_TXT = "olio_dumpsys.txt";
    private static final String CPU_STATS_TXT = "olio_cpu_stats.txt";
    private static final String BATTERY_STATS_COPY_PREFIX = "battery_stats_";
    private static final String CPU_STATS_COPY_PREFIX = "cpu_stats_";
    private static final String OLIO_DUMPSYS_COPY_PREFIX = "olio_dumpsys_";
    /**
     * Stamps file names with milliseconds and the zone offset after an underscore. The one
     * instance is shared, so formatDate locks it, because SimpleDateFormat keeps mutable state
     * while formatting.
     */
    private static final SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS_Z");

    private static String formatDate(long time) {
        synchronized (myDateFormat) {
            return myDateFormat.format(time);
        }
    }
    /**
     * Writer for the running log, which after open is used and replaced inside background tasks.
     * It stays null if the file could not be opened, and is set to null once close has run.
     */
    private BufferedWriter writer;

    Context context;
    private String fileLocation;

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Every public method checks this gate, and each open call sets it, so a later open with false
     * turns later calls into no-ops.
     */
    private boolean shouldLog = false;

    public void open(Context context, boolean shouldLog) {
        this.shouldLog = shouldLog;
        if (shouldLog) {
            ALog.d("DumpsysBatteryStatsHelper: open");
            // Builds the directory path with a trailing separator: the external storage root, then
            // the base_file_directory string resource.
            fileLocation = Environment.getExternalStorageDirectory() + File.separator
                    + context.getResources().getString(R.string.base_file_directory) + File.separator;
            this.context = context;
            mBackgroundThread = new HandlerThread("DumpsysBattStatsHelperThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            mBackgroundThread.start();
            mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

            try {
                File file = new File(fileLocation, OLIO_DUMPSYS_TXT);
                // Opening in append mode keeps lines from earlier opens in the file until a copy
                // truncates it.
                FileOutputStream fout = new FileOutputStream(file, true);
                writer = new BufferedWriter(new OutputStreamWriter(fout));
            } catch (IOException e) {
                // On failure writer is not assigned, and log tasks skip the write while it is
                // null.
                ALog.e("DumpsysBatteryStatsHelper couldn't open file", e);
            }
        }
    }

    public void close() {
        if (shouldLog) {
            ALog.d("DumpsysBatteryStatsHelper: close");
            if (mBackgroundThread != null) {
                // Closing runs as a queued task, after any log or copy tasks posted before it.
                mBackgroundHandler.post(new Runnable() {
                    public void run() {
                        if (writer == null)
                            return;
                        try {
                            writer.close();
                            writer = null;
                        } catch (IOException e) {
                            ALog.e("DumpsysBatteryStatsHelper couldn't close file");
                        }
                    }
                });
                // quitSafely lets tasks already queued, including the close above, finish before
                // the looper stops, and tasks posted after that are not run.
                mBackgroundThread.quitSafely();
            }
        }
    }

    public void log(String str2format, Object... args) {
        if (shouldLog) {
            // Both clocks are captured on the calling thread, so the stamp marks when log was
            // called rather than when the task runs.
            long processorClockTime = SystemClock.elapsedRealtime();
            long currentTime   = System.currentTimeMillis();
            log(processorClockTime, currentTime, str2format, args);
        }
    }

    public void log(final long processorClockTime, final long currentTime, final String str2format, final Object... args) {
        if (shouldLog) {
            ALog.d("DumpsysBatteryStatsHelper: log");
            mBackgroundHandler.post(new Runnable() {
                public void run() {

                    // Get battery level
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    // Passing a null receiver returns the current sticky battery intent without
                    // registering anything.
                    Intent batteryStatus = context.registerReceiver(null, ifilter);
                    // -1 is written when the battery state is unavailable.
                    int batteryLevel = -1;
                    if (batteryStatus == null) {
                        ALog.w("WatchTransfer: battery state unknown");
                    } else {
                        batteryLevel = SharedUtils.batteryPercentage(batteryStatus);
                    }


                    // The battery level is still read when no file is open, and only the write is
                    // skipped.
                    if (writer == null)
                        return;
                    try {
                        // Each line starts with three comma-separated numbers, such as
                        // 5000,1000,80, followed by the caller's formatted text, such as x=3 for
                        // the format x=%d with argument 3.
                        writer.append(String.format(Locale.US, "%d,%d,%d,", processorClockTime, currentTime, batteryLevel));
                        writer.append(String.format(Locale.US, str2format, args));
                        writer.newLine();
                        // Flushing after each line puts every written line in the file before a
                        // later copy task reads it.
                        writer.flush();
                    } catch (IOException e) {
                        ALog.e("DumpsysBatteryStatsHelper couldn't write to file", e);
                    }
                }
            });
        }
    }

    public void makeBatteryStatsCopy(long currentTime, Context context) {
        if (shouldLog) {
            ALog.d("DumpsysBatteryStatsHelper makeBatteryStatsCopy");
            String dateString = formatDate(currentTime);
            // The name is the prefix, then the formatted timestamp, then .txt, and an existing
            // file with that name is overwritten.
            String outputFileName = String.format(Locale.US, "%s%s.txt", BATTERY_STATS_COPY_PREFIX, dateString);
            String outPutFileLocation = Environment.getExternalStorageDirectory() + File.separator
                    + context.getResources().getString(R.string.base_file_directory) + File.separator;
            BufferedReader reader = null;
            BufferedWriter writer = null;

            try {

                File file = new File(outPutFileLocation, outputFileName);
                FileOutputStream fout = new FileOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(fout));

                // Runs the dumpsys command and copies its standard output into the new file line
                // by line.
                Process process = Runtime.getRuntime().exec("dumpsys batterystats");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String strLine;
                while ((strLine = reader.readLine()) != null) {
                    writer.write(strLine);
                    writer.newLine();
                }
            } catch (IOException e) {
                ALog.e("Exception getting batterystats", e);
            } finally {
                // The two streams are closed separately, so a failed reader close still lets the
                // writer close.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        ALog.e("Exception closing buffer", e);
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        ALog.e("Exception closing buffer", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the running log to a timestamped file, then truncates it if the copy succeeded. Both steps run in one task
     * on the background thread, so a line posted meanwhile is written after the truncation and is
     * never lost between the two.
     */
    public void makeOlioDumpsysCopy(final long currentTime, final Context context) {
        if (shouldLog) {
            mBackgroundHandler.post(new Runnable() {
                public void run() {
                    ALog.d("DumpsysBatteryStatsHelper makeOlioDumpsysCopy");
                    String dateString = formatDate(currentTime);
                    // The copy is named from its prefix and the caller's timestamp, and is written
                    // to the same directory as the running log.
                    String outputFileName = String.format(Locale.US, "%s%s.txt", OLIO_DUMPSYS_COPY_PREFIX, dateString);
                    String outPutFileLocation = Environment.getExternalStorageDirectory() + File.separator
                            + context.getResources().getString(R.string.base_file_directory) + File.separator;
                    String inPutFileLocation = Environment.getExternalStorageDirectory() + File.separator
                            + context.getResources().getString(R.string.base_file_directory) + File.separator;

                    BufferedReader reader = null;
                    BufferedWriter writer = null;
                    // Set only after every line has been copied and the copy flushed.
                    boolean copied = false;

                    try {

                        File file = new File(outPutFileLocation, outputFileName);
                        FileOutputStream fout = new FileOutputStream(file);
                        writer = new BufferedWriter(new OutputStreamWriter(fout));

                        // No log task can write to this file during the read, because this task
                        // holds the background thread until it finishes.
                        File newFile = new File(inPutFileLocation, OLIO_DUMPSYS_TXT);
                        FileInputStream fin = new FileInputStream(newFile);
                        reader = new BufferedReader(new InputStreamReader(fin));
                        String strLine;
                        while ((strLine = reader.readLine()) != null) {
                            writer.write(strLine);
                            writer.newLine();
                        }
                        writer.flush();
                        copied = true;
                    } catch (IOException e) {
                        ALog.e("Exception getting batterystats", e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                ALog.e("Exception closing buffer", e);
                            }
                        }
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (IOException e) {
                                ALog.e("Exception closing buffer", e);
                            }
                        }
                    }

                    // After a failed copy the writer keeps appending to the existing file, so the
                    // next copy still includes these lines.
                    if (!copied)
                        return;
                    //let's delete the file from local storage and open the writer again
                    try {

                        // The current writer is closed before its file is replaced.
                        if (DumpsysBatteryStatsHelper.this.writer != null)
                            DumpsysBatteryStatsHelper.this.writer.close();

                        // fileLocation comes from open and names the same directory computed
                        // above.
                        File file = new File(fileLocation, OLIO_DUMPSYS_TXT);
                        // Opening without append empties the running log, and later log tasks
                        // write through this new writer.
                        FileOutputStream fout = new FileOutputStream(file);
                        DumpsysBatteryStatsHelper.this.writer = new BufferedWriter(new OutputStreamWriter(fout));
                    } catch (IOException e) {
                        ALog.e("unable to close the writer while deleting the file");
                    }
                }
            });
        }
    }
}
