/*
 * Accumulates kernel wakeup source statistics across counter restarts. Each call to
 * getKernelWakeTotal reads the kernel's wakeup_sources table and parses each line into a
 * KernelWakeLock keyed by name. It compares each field with the snapshot from the previous read
 * and adds either the increase or, after a drop, the whole value to a running total. Both the
 * snapshot and the totals live in memory and in two cache files, so totals survive process
 * restarts. A non-null mock Context switches every read and write from debugfs and external
 * storage to that Context's private files. resetKernelWakeLocks empties only the totals, so
 * counting resumes from the kept snapshot.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.os.Environment;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the Kernel Wake Locks information. It can provide the total counts of each
 * Kernel Wake Lock accumulated since the saved totals were last reset, because it caches the values
 * of the OS wakeup_sources file on two different files (wakeup_sources_last_object and
 * wakeup_sources_total_count).
 */
public class KernelWakeLockUtils {

    /**
     * Running totals keyed by wake lock name, loaded lazily from the total cache file.
     * getKernelWakeTotal returns this same map object, so a caller holding it sees later updates
     * and resets.
     */
    private HashMap<String, KernelWakeLock> mKernelWakeLocksTotal;
    /**
     * Previous read of wakeup_sources, the baseline for the next deltas; replaced wholesale on
     * each getKernelWakeTotal call.
     */
    private HashMap<String, KernelWakeLock> mKernelWakeLocksLast;

    /**
     * Also the file name read from the mock Context in tests.
     */
    public static final String WAKE_LOCK_LOG_FILE_NAME = "wakeup_sources";
    private static final String WAKE_LOCK_LOG_LOCATION = "/sys/kernel/debug/";
    /**
     * This cache file and the next one sit in the external storage root, or among the mock
     * Context's files in tests.
     */
    public static final String KERNEL_WAKE_LOCK_LAST_OBJECT_FILE_NAME = "wakeup_sources_last_object";
    public static final String KERNEL_WAKE_LOCK_TOTAL_COUNT_OBJECT_FILE_NAME = "wakeup_sources_total_count";

    private static KernelWakeLockUtils mInstance = null;
    /**
     * When set, every file operation goes through this Context instead of the fixed paths.
     */
    private Context mMockContext;

    private KernelWakeLockUtils() {
    }

    public static KernelWakeLockUtils getInstance() {
        if (mInstance == null) {
            mInstance = new KernelWakeLockUtils();
        }

        return mInstance;
    }

    // For unit tests only.
    public void setMockContext(Context context) {
        mMockContext = context;
    }

    /**
     * Returns a HashMap containing the accumulated totals of each wake lock. The values read now are
     * compared to the ones read last time; if a value went down (e.g. after a restart), the whole
     * current value is added to the total, otherwise only the increase.
     *
     * @return HashMap<String, KernelWakeLock> containing the accumulated totals for each wake lock.
     */
    public HashMap<String, KernelWakeLock> getKernelWakeTotal() {

        // If the table cannot be opened this map is empty, and it still becomes the saved snapshot
        // below.
        HashMap<String, KernelWakeLock> currentKernelWakeLocks = this.readCurrentKernelWakeLocks();

        // Loaded once per instance; a reset clears the map instead of nulling it, so the file is
        // not reread afterwards.
        if (mKernelWakeLocksTotal == null) {
            this.mKernelWakeLocksTotal = loadSavedKernelWakeLockFrom(KERNEL_WAKE_LOCK_TOTAL_COUNT_OBJECT_FILE_NAME);
        }
        if (mKernelWakeLocksLast == null) {
            this.mKernelWakeLocksLast = loadSavedKernelWakeLockFrom(KERNEL_WAKE_LOCK_LAST_OBJECT_FILE_NAME);
        }

        for (Map.Entry<String, KernelWakeLock> pair : currentKernelWakeLocks.entrySet()) {

            KernelWakeLock currentKernelWakeLock = pair.getValue();

            KernelWakeLock lastKernelWakeLock = mKernelWakeLocksLast.get(currentKernelWakeLock.name);
            KernelWakeLock totalKernelWakeLock = mKernelWakeLocksTotal.get(currentKernelWakeLock.name);

            // A name absent from the snapshot gets a zeroed baseline, so its whole current value
            // counts as growth: a new source with activeCount 5 adds 5.
            if (lastKernelWakeLock == null) {
                KernelWakeLock defaultKernelWakeLock = new KernelWakeLock();
                defaultKernelWakeLock.name = currentKernelWakeLock.name;
                mKernelWakeLocksLast.put(currentKernelWakeLock.name, defaultKernelWakeLock);
            }
            // A zeroed entry gives the update below a total to add to.
            if (totalKernelWakeLock == null) {

                KernelWakeLock defaultKernelWakeLock = new KernelWakeLock();
                defaultKernelWakeLock.name = currentKernelWakeLock.name;
                mKernelWakeLocksTotal.put(currentKernelWakeLock.name, defaultKernelWakeLock);
            }

            // Relies on both entries existing for this name, which the two checks above ensure.
            this.updateSavedKernelWakeLockWithValuesFrom(currentKernelWakeLock);
        }

        // Update saved hash maps.
        mKernelWakeLocksLast = currentKernelWakeLocks;
        // Both caches are rewritten on every call, each in full.
        this.saveKernelWakeLocksCache(mKernelWakeLocksLast, KERNEL_WAKE_LOCK_LAST_OBJECT_FILE_NAME);
        this.saveKernelWakeLocksCache(mKernelWakeLocksTotal, KERNEL_WAKE_LOCK_TOTAL_COUNT_OBJECT_FILE_NAME);

        return mKernelWakeLocksTotal;
    }

    /**
     * Resets the saved total kernel wake lock counts.
     */
    public void resetKernelWakeLocks() {
        if (mMockContext != null) {
            if (this.mKernelWakeLocksTotal != null) {
                this.mKernelWakeLocksTotal.clear();
            }
            // In tests only the mock Context's private copy is deleted; the snapshot file is kept.
            mMockContext.deleteFile(KERNEL_WAKE_LOCK_TOTAL_COUNT_OBJECT_FILE_NAME);
        } else {
            String path = String.format("%s%s%s", Environment.getExternalStorageDirectory(), File.separator, KERNEL_WAKE_LOCK_TOTAL_COUNT_OBJECT_FILE_NAME);
            File totalKernelWakeLocks = new File(path);

            // Clearing in place also empties any map previously returned to a caller.
            if (this.mKernelWakeLocksTotal != null) {
                this.mKernelWakeLocksTotal.clear();
            }

            // The boolean result is ignored; a failed delete leaves the old totals on disk, though
            // not in memory.
            totalKernelWakeLocks.delete();
        }
    }

    /**
     * Each field follows the same rule: if the current value is at least the last one, add the
     * difference; otherwise the counter restarted, so add the whole current value. Example: last
     * activeCount 7 and current 10 add 3, while last 7 and current 2 add 2. maxTime and lastChange
     * are summed by this same rule.
     */
    private void updateSavedKernelWakeLockWithValuesFrom(KernelWakeLock currentKernelWakeLock) {

        KernelWakeLock lastKernelWakeLock = mKernelWakeLocksLast.get(currentKernelWakeLock.name);
        KernelWakeLock totalKernelWakeLock = mKernelWakeLocksTotal.get(currentKernelWakeLock.name);

        if (lastKernelWakeLock.activeCount <= currentKernelWakeLock.activeCount) {
            totalKernelWakeLock.activeCount += currentKernelWakeLock.activeCount - lastKernelWakeLock.activeCount;
        } else {
            totalKernelWakeLock.activeCount += currentKernelWakeLock.activeCount;
        }

        if (lastKernelWakeLock.eventCount <= currentKernelWakeLock.eventCount) {
            totalKernelWakeLock.eventCount += currentKernelWakeLock.eventCount - lastKernelWakeLock.eventCount;
        } else {
            totalKernelWakeLock.eventCount += currentKernelWakeLock.eventCount;
        }

        if (lastKernelWakeLock.wakeupCount <= currentKernelWakeLock.wakeupCount) {
            totalKernelWakeLock.wakeupCount += currentKernelWakeLock.wakeupCount - lastKernelWakeLock.wakeupCount;
        } else {
            totalKernelWakeLock.wakeupCount += currentKernelWakeLock.wakeupCount;
        }

        if (lastKernelWakeLock.expireCount <= currentKernelWakeLock.expireCount) {
            totalKernelWakeLock.expireCount += currentKernelWakeLock.expireCount - lastKernelWakeLock.expireCount;
        } else {
            totalKernelWakeLock.expireCount += currentKernelWakeLock.expireCount;
        }

        if (lastKernelWakeLock.activeSince <= currentKernelWakeLock.activeSince) {
            totalKernelWakeLock.activeSince += currentKernelWakeLock.activeSince - lastKernelWakeLock.activeSince;
        } else {
            totalKernelWakeLock.activeSince += currentKernelWakeLock.activeSince;
        }

        if (lastKernelWakeLock.totalTime <= currentKernelWakeLock.totalTime) {
            totalKernelWakeLock.totalTime += currentKernelWakeLock.totalTime - lastKernelWakeLock.totalTime;
        } else {
            totalKernelWakeLock.totalTime += currentKernelWakeLock.totalTime;
        }

        if (lastKernelWakeLock.maxTime <= currentKernelWakeLock.maxTime) {
            totalKernelWakeLock.maxTime += currentKernelWakeLock.maxTime - lastKernelWakeLock.maxTime;
        } else {
            totalKernelWakeLock.maxTime += currentKernelWakeLock.maxTime;
        }

        if (lastKernelWakeLock.lastChange <= currentKernelWakeLock.lastChange) {
            totalKernelWakeLock.lastChange += currentKernelWakeLock.lastChange - lastKernelWakeLock.lastChange;
        } else {
            totalKernelWakeLock.lastChange += currentKernelWakeLock.lastChange;
        }

        if (lastKernelWakeLock.preventSuspendTime <= currentKernelWakeLock.preventSuspendTime) {
            totalKernelWakeLock.preventSuspendTime += currentKernelWakeLock.preventSuspendTime - lastKernelWakeLock.preventSuspendTime;
        } else {
            totalKernelWakeLock.preventSuspendTime += currentKernelWakeLock.preventSuspendTime;
        }
    }

    private HashMap<String, KernelWakeLock> readCurrentKernelWakeLocks() {

        HashMap<String, KernelWakeLock> kernelWakeLocks = new HashMap<>();

        FileInputStream stream = null;
        try {

            // Tests place a copy of the table under the same name in the mock Context's files.
            if (mMockContext != null) {
                stream = mMockContext.openFileInput(WAKE_LOCK_LOG_FILE_NAME);
            } else {
                File wakeLockLog = new File(String.format("%s%s", WAKE_LOCK_LOG_LOCATION, WAKE_LOCK_LOG_FILE_NAME));
                stream = new FileInputStream(wakeLockLog);
            }

            BufferedReader bufferedLogcatReader = new BufferedReader(new InputStreamReader(stream));

            String line;
            // The real table starts with a column header, so the first line is always skipped.
            boolean isFirst = true;

            while ((line = bufferedLogcatReader.readLine()) != null) {

                // Skip the header line.
                if (isFirst) {
                    isFirst = false;
                    continue;
                }

                // A line with too few tab-separated fields makes the KernelWakeLock constructor
                // throw ArrayIndexOutOfBoundsException; the line is logged and skipped. A name
                // seen twice keeps the later line.
                try {
                    KernelWakeLock kernelWakeLock = new KernelWakeLock(line);
                    kernelWakeLocks.put(kernelWakeLock.name, kernelWakeLock);
                } catch (ArrayIndexOutOfBoundsException e) {
                    ALog.e("KernelWakeLockUtils parsed bad wake lock line", e);
                }
            }
        } catch (IOException e) {
            ALog.e("Error opening the wakeup_sources file", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return kernelWakeLocks;
    }

    /**
     * Reads a cache written by saveKernelWakeLocksCache. Those files have no header, and their
     * four-space separators are parsed by the regex branch of KernelWakeLock, so every line is
     * read.
     */
    private HashMap<String, KernelWakeLock> loadSavedKernelWakeLockFrom(String fileName) {
        HashMap<String, KernelWakeLock> kernelWakeLocks = new HashMap<>();

        FileInputStream stream = null;
        try {

            if (mMockContext != null) {
                // Creates the file in the mock Context if it does not exist yet.
                stream = this.inputStreamForTests(fileName, stream);
            } else {
                String path = String.format("%s%s%s", Environment
                        .getExternalStorageDirectory(), File.separator, fileName);

                File file = new File(path);

                // A missing cache is created empty and yields an empty map, the same as a cache
                // with no lines.
                if (!file.exists()) {
                    file.createNewFile();
                    return kernelWakeLocks;
                }
                stream = new FileInputStream(file);
            }

            BufferedReader bufferedLogcatReader = new BufferedReader(new InputStreamReader(stream));

            String line;

            while ((line = bufferedLogcatReader.readLine()) != null) {

                try {
                    KernelWakeLock kernelWakeLock = new KernelWakeLock(line);
                    kernelWakeLocks.put(kernelWakeLock.name, kernelWakeLock);
                } catch (ArrayIndexOutOfBoundsException e) {
                    ALog.e("KernelWakeLockUtils attempted to parse a bad line", e);
                }
            }
        } catch (IOException e) {
            // On a read error the map holds whatever lines were parsed before the error.
            ALog.e("Error opening saved kernel wake locks", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return kernelWakeLocks;
    }

    /**
     * The incoming stream argument is only overwritten; the result comes from openFileInput alone.
     */
    private FileInputStream inputStreamForTests(String fileName, FileInputStream stream) {
        try {
            stream = mMockContext.openFileInput(fileName);
        } catch (FileNotFoundException e) {
            // Create the file, then open it again.
            try {
                // Opening for output creates an empty private file, so the second openFileInput
                // can succeed.
                FileOutputStream createOutputStream = mMockContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                createOutputStream.flush();
                createOutputStream.close();
            } catch (Exception pException) {
                ALog.e("File doesn't exist.", pException);
            }
            try {
                // If the file still cannot be opened, null is returned.
                stream = mMockContext.openFileInput(fileName);
            } catch (FileNotFoundException ignored) {
            }
        }
        return stream;
    }

    /**
     * Both branches truncate the target file, so it holds exactly the given map, one toCacheFormat
     * line per entry in HashMap iteration order.
     */
    private void saveKernelWakeLocksCache(HashMap<String, KernelWakeLock> kernelWakeLockHashMap, String fileName) {
        FileOutputStream stream = null;

        try {

            if (mMockContext != null) {
                stream = mMockContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                String path = String.format("%s%s%s", Environment.getExternalStorageDirectory(), File.separator, fileName);
                File file = new File(path);
                stream = new FileOutputStream(file);
            }

            for (Map.Entry<?, ?> pair : kernelWakeLockHashMap.entrySet()) {

                KernelWakeLock kernelWakeLock = (KernelWakeLock) pair.getValue();
                // Encodes with the platform default charset.
                stream.write(kernelWakeLock.toCacheFormat().getBytes());
            }
            stream.flush();
        } catch (IOException e) {
            // A failed write is only logged; the caller still saves the other file and returns the
            // in-memory totals.
            ALog.e("Error writing on saved kernel wake locks");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
