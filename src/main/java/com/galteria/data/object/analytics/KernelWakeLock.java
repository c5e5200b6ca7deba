package com.galteria.data.object.analytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class holds the data for Kernel Wake locks and provides helper methods to parse meaningful
 * data from the files located in /sys/kernel/debug/wakeup_sources.
 */
public class KernelWakeLock {

    public String name;
    public int activeCount;
    public int eventCount;
    public int wakeupCount;
    public int expireCount;
    public int activeSince;
    public long totalTime;
    public long maxTime;
    public long lastChange;
    public long preventSuspendTime;

    /**
     * One name column plus nine numeric columns.
     */
    private static int NUMBER_OF_COLUMNS = 10;

    /**
     * All counters are zero and the name is unset; used as a zero baseline for a wake lock not
     * seen before.
     */
    public KernelWakeLock() {

    }

    /**
     * Callers catch ArrayIndexOutOfBoundsException to skip a line too short for the tab-split
     * path.
     */
    public KernelWakeLock(String wakeLock) throws ArrayIndexOutOfBoundsException {


        // Parse with a regex, so that columns separated by any whitespace are accepted.
        Matcher m = Pattern.compile("(.*) \\s*([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)")
                .matcher(wakeLock);

        // The greedy name group backtracks until only the last nine numbers remain, so spaces
        // inside the name are kept. For example, "my lock    3    3    0    0    0    12    5
        // 100    0" gives the name "my lock". This path also reads lines written by toCacheFormat.
        if (m.matches()) {
            this.name = m.group(1).trim();
            this.activeCount = Integer.valueOf(m.group(2));
            this.eventCount = Integer.valueOf(m.group(3));
            this.wakeupCount = Integer.valueOf(m.group(4));
            this.expireCount = Integer.valueOf(m.group(5));
            this.activeSince = Integer.valueOf(m.group(6));
            this.totalTime = Long.valueOf(m.group(7));
            this.maxTime = Long.valueOf(m.group(8));
            this.lastChange = Long.valueOf(m.group(9));
            this.preventSuspendTime = Long.valueOf(m.group(10));
        } else {
            // Collapse repeated tabs, so that the line splits into one field per column.
            while (wakeLock.contains("\t\t")) {
                wakeLock = wakeLock.replace("\t\t", "\t");
            }

            String texts[] = wakeLock.split("\t");

            // Example: 11 tab fields give nameNumberOfElements 1, so the name is texts[0] + " " +
            // texts[1] and texts[2] to texts[10] are the columns.
            this.name = texts[0];

            // The name may span several fields; everything beyond the fixed columns belongs to it.
            int nameNumberOfElements = texts.length - NUMBER_OF_COLUMNS;

            // Merge the fields that make up the name into one string.
            for (int i = 1; i <= nameNumberOfElements; i++) {
                this.name = String.format("%s %s", this.name, texts[i]);
            }
            // With fewer than nine fields these indexes go negative and throw
            // ArrayIndexOutOfBoundsException.
            this.activeCount = Integer.valueOf(texts[texts.length - 9]);
            this.eventCount = Integer.valueOf(texts[texts.length - 8]);
            this.wakeupCount = Integer.valueOf(texts[texts.length - 7]);
            this.expireCount = Integer.valueOf(texts[texts.length - 6]);
            this.activeSince = Integer.valueOf(texts[texts.length - 5]);
            this.totalTime = Long.valueOf(texts[texts.length - 4]);
            this.maxTime = Long.valueOf(texts[texts.length - 3]);
            this.lastChange = Long.valueOf(texts[texts.length - 2]);
            this.preventSuspendTime = Long.valueOf(texts[texts.length - 1]);
        }
    }

    /**
     * Columns are separated by four spaces and the line ends in a newline; the regex path parses
     * these lines back when the cache files are reloaded.
     */
    public String toCacheFormat() {
        return String.format("%s    %s    %s    %s    %s    %s    %s    %s    %s    %s\n",
                this.name, this.activeCount, this.eventCount,
                this.wakeupCount, this.expireCount, this.activeSince,
                this.totalTime, this.maxTime, this.lastChange, this.preventSuspendTime);
    }

    @Override
    public String toString() {
        return "KernelWakeLock{" +
                "name='" + name + '\'' +
                ", activeCount=" + activeCount +
                ", eventCount=" + eventCount +
                ", wakeupCount=" + wakeupCount +
                ", expireCount=" + expireCount +
                ", activeSince=" + activeSince +
                ", totalTime=" + totalTime +
                ", maxTime=" + maxTime +
                ", lastChange=" + lastChange +
                ", preventSuspendTime=" + preventSuspendTime +
                '}';
    }
}
