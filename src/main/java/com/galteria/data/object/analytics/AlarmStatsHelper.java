/*
 * Reads per-package alarm counters from the `dumpsys alarm` output and keeps running totals of
 * them in a private SharedPreferences file, so the totals keep growing even when a restart resets
 * the counters. updateSavedAlarmStats does the core work. It reads the current counters and
 * detects a restart from uptime and boot count. It then merges the current values into the totals,
 * using the previous raw snapshot as the baseline, and saves both the merged totals and the new
 * snapshot. Entries are matched by package name plus started-by text and stored as one string of
 * marker-prefixed, semicolon-separated records.
 */
package com.galteria.data.object.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class AlarmStatsHelper {
    public static final String ALARM_STATS_SHARED_PREFERENCES_NAME = "alarm_stats_shared_preferences";
    /**
     * Key of the accumulated totals, which are the values getAlarmStats returns.
     */
    public static final String ALARM_STATS_TOTAL_VALUES_KEY = "alarm_stats_total_values";
    /**
     * Key of the raw counters read on the previous update. They are the baseline for working out
     * growth, and they are blanked when a restart is detected.
     */
    public static final String ALARM_STATS_LAST_VALUES_KEY = "alarm_stats_last_values";
    /**
     * Uptime and boot count from the previous update, compared with the current ones to detect a
     * restart.
     */
    private static final String ALARM_STATS_LAST_ELAPSED_TIME_KEY = "alarm_stats_last_elapsed_time";
    private static final String ALARM_STATS_LAST_BOOT_COUNT_KEY = "alarm_stats_last_boot_count";

    /**
     * Runs a full update first, so the returned totals include the counters as they stand at this
     * call.
     */
    public static ArrayList<AlarmStat> getAlarmStats(Context context) {
        updateSavedAlarmStats(context);
        return loadAlarmsStats(context, ALARM_STATS_TOTAL_VALUES_KEY);
    }

    /**
     * Only the totals are removed; the last snapshot stays. If the next update sees no restart,
     * each stat is re-added as its growth since that snapshot, for example snapshot wakeups 10 and
     * current 12 give a total of 2.
     */
    public static void resetTotalAlarmStats(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(ALARM_STATS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ALARM_STATS_TOTAL_VALUES_KEY);
        editor.apply();
    }

    public static void updateSavedAlarmStats(Context context) {
        final ArrayList<AlarmStat> currentAlarmsStats = getCurrentAlarmStats();
        final ArrayList<AlarmStat> totalAlarmsStats = loadAlarmsStats(context, ALARM_STATS_TOTAL_VALUES_KEY);

        final boolean watchRestarted;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(ALARM_STATS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final long lastElapsedRealTime = sharedPreferences.getLong(ALARM_STATS_LAST_ELAPSED_TIME_KEY, 0);
        final long currentElapsedRealTime = SystemClock.elapsedRealtime();
        final int lastBootCount = sharedPreferences.getInt(ALARM_STATS_LAST_BOOT_COUNT_KEY, -1);
        final int currentBootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);

        // The new uptime and boot count are queued before the comparison below, which uses the
        // values already held in locals.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(ALARM_STATS_LAST_ELAPSED_TIME_KEY, currentElapsedRealTime);
        editor.putInt(ALARM_STATS_LAST_BOOT_COUNT_KEY, currentBootCount);
        // elapsedRealtime counts from boot. A stored value larger than the current one means the
        // device restarted; so does a changed boot count, which also catches a restart whose new
        // uptime has already passed the stored one. On the first run neither is stored, so this
        // is false.
        watchRestarted = (lastElapsedRealTime > currentElapsedRealTime)
                || (lastBootCount != -1 && lastBootCount != currentBootCount);
        if (watchRestarted) {
            // apply() updates the in-memory preferences at once. The blank snapshot is therefore
            // what loadAlarmsStats sees below, so after a restart the growth is measured from
            // zero.
            editor.putString(ALARM_STATS_LAST_VALUES_KEY, "");
        }
        editor.apply();

        // After a restart with no totals, the current counters become both the totals and the
        // baseline. A first run with no totals is not a restart, so it takes the else branch,
        // where each stat is added unchanged because no snapshot exists.
        if ((totalAlarmsStats == null || totalAlarmsStats.size() == 0) && watchRestarted) {
            saveAlarmsStats(context, currentAlarmsStats, ALARM_STATS_TOTAL_VALUES_KEY);
            saveAlarmsStats(context, currentAlarmsStats, ALARM_STATS_LAST_VALUES_KEY);
        } else {
            final ArrayList<AlarmStat> lastAlarmsStats = loadAlarmsStats(context, ALARM_STATS_LAST_VALUES_KEY);
            for (AlarmStat currentALarmStat : currentAlarmsStats) {
                boolean hasTotalSaved = false;

                // The loop does not break, so every total entry sharing the key is merged with the
                // current stat.
                for (AlarmStat totalAlarmStat : totalAlarmsStats) {
                    if (currentALarmStat.hasSameKey(totalAlarmStat)) {
                        hasTotalSaved = true;
                        updateAlarmStat(context, totalAlarmStat, currentALarmStat, lastAlarmsStats);
                    }
                }

                if (!hasTotalSaved) {
                    addAlarmStat(totalAlarmsStats, lastAlarmsStats, currentALarmStat);
                }
            }

            // The snapshot stores the raw counters, not the merged totals, so the next update can
            // subtract them.
            saveAlarmsStats(context, currentAlarmsStats, ALARM_STATS_LAST_VALUES_KEY);
            saveAlarmsStats(context, totalAlarmsStats, ALARM_STATS_TOTAL_VALUES_KEY);
        }
    }

    /**
     * Adds a stat that has no total yet. If the snapshot holds the same key, only the growth since
     * then is added, for example current wakeups 12 and last 10 add 2. With no snapshot entry, the
     * whole current object is added.
     */
    private static void addAlarmStat(ArrayList<AlarmStat> totalAlarmsStats, ArrayList<AlarmStat> lastAlarmsStats, AlarmStat currentAlarmStat) {
        final AlarmStat lastAlarmStat = findLastAlarmStat(currentAlarmStat, lastAlarmsStats);
        if (lastAlarmStat != null) {
            if (lastAlarmStat.equals(currentAlarmStat)) { // If the current alarm stat is equal to the last one, don't bother adding it.
                return;
            }

            // We're assuming that the current alarm stat has incremented its values for the same component compared to the last used alarm stat
            // When that's the case we need to subtract the last values recorded from the ones in the current alarm stat, so we can add only
            // the values incremented.
            final AlarmStat deltaAlarmStat = new AlarmStat();
            deltaAlarmStat.packageName = currentAlarmStat.packageName;
            deltaAlarmStat.detailStartedBy = currentAlarmStat.detailStartedBy;
            deltaAlarmStat.totalTime = currentAlarmStat.totalTime - lastAlarmStat.totalTime;
            deltaAlarmStat.wakeupsCount = currentAlarmStat.wakeupsCount - lastAlarmStat.wakeupsCount;
            deltaAlarmStat.detailAlarmsCount = currentAlarmStat.detailAlarmsCount - lastAlarmStat.detailAlarmsCount;
            deltaAlarmStat.detailTotalTime = currentAlarmStat.detailTotalTime - lastAlarmStat.detailTotalTime;
            deltaAlarmStat.detailWakesCount = currentAlarmStat.detailWakesCount - lastAlarmStat.detailWakesCount;
            totalAlarmsStats.add(deltaAlarmStat);
            return;
        }

        totalAlarmsStats.add(currentAlarmStat);
    }

    /**
     * Merges one current reading into a matching total in place. A total that equals the reading
     * in every field is left alone.
     */
    private static void updateAlarmStat(Context context, AlarmStat alarmStatToUpdate, AlarmStat newAlarmStat, ArrayList<AlarmStat> lastAlarmsStats) {
        if (alarmStatToUpdate.equals(newAlarmStat)) {
            return;
        }

        // A total that is larger than the current counter means the counters restarted from zero
        // since the totals were built. In that case only the growth since the last snapshot is
        // added. Example: total 5000, current 1200, no snapshot gives 6200. When a snapshot exists,
        // only the growth since it is added as well.
        if (findLastAlarmStat(alarmStatToUpdate, lastAlarmsStats) != null ||
            alarmStatToUpdate.totalTime > newAlarmStat.totalTime ||
            alarmStatToUpdate.wakeupsCount > newAlarmStat.wakeupsCount ||
            alarmStatToUpdate.detailWakesCount > newAlarmStat.detailWakesCount ||
            alarmStatToUpdate.detailTotalTime > newAlarmStat.detailTotalTime ||
            alarmStatToUpdate.detailAlarmsCount > newAlarmStat.detailAlarmsCount) {
            long lastTotalTime = 0;
            int lastWakeupCount = 0;
            int lastDetailWakesCount = 0;
            int lastDetailAlarmCount = 0;
            long lastDetailTotalTime = 0;

            // With no snapshot the baselines stay zero, so the whole current value is added to the
            // total.
            final AlarmStat lastAlarmStat = findLastAlarmStat(alarmStatToUpdate, lastAlarmsStats);
            if (lastAlarmStat != null) {
                lastTotalTime = lastAlarmStat.totalTime;
                lastWakeupCount = lastAlarmStat.wakeupsCount;
                lastDetailWakesCount = lastAlarmStat.detailWakesCount;
                lastDetailAlarmCount = lastAlarmStat.detailAlarmsCount;
                lastDetailTotalTime = lastAlarmStat.detailTotalTime;
            }

            alarmStatToUpdate.totalTime += newAlarmStat.totalTime - lastTotalTime;
            alarmStatToUpdate.wakeupsCount += newAlarmStat.wakeupsCount - lastWakeupCount;
            alarmStatToUpdate.detailTotalTime += newAlarmStat.detailTotalTime - lastDetailTotalTime;
            alarmStatToUpdate.detailAlarmsCount += newAlarmStat.detailAlarmsCount - lastDetailAlarmCount;
            alarmStatToUpdate.detailWakesCount += newAlarmStat.detailWakesCount - lastDetailWakesCount;
        } else {
            // No snapshot, and the counters are not below the total in any field, so the counters
            // are taken to have kept running and simply replace it. For example, total 300 and
            // current 450 give 450.
            alarmStatToUpdate.totalTime = newAlarmStat.totalTime;
            alarmStatToUpdate.wakeupsCount = newAlarmStat.wakeupsCount;
            alarmStatToUpdate.detailAlarmsCount = newAlarmStat.detailAlarmsCount;
            alarmStatToUpdate.detailTotalTime = newAlarmStat.detailTotalTime;
            alarmStatToUpdate.detailWakesCount = newAlarmStat.detailWakesCount;
        }
    }

    @Nullable
    private static AlarmStat findLastAlarmStat(AlarmStat alarmStatToSearchFor, ArrayList<AlarmStat> lastAlarmsStats) {
        AlarmStat lastAlarmStat = null;

        if (lastAlarmsStats != null) {
            for (AlarmStat currentLastAlarmStat : lastAlarmsStats) {
                if (alarmStatToSearchFor.hasSameKey(currentLastAlarmStat)) {
                    lastAlarmStat = currentLastAlarmStat;
                }
            }
        }
        return lastAlarmStat;
    }

    /**
     * Runs the dump command and scans its output for the alarm stats section. That section runs
     * from the line containing "Alarm Stats:" to the next blank line. It pairs each detail line
     * starting with "+" with the most recent non-"+" line above it.
     */
    private static ArrayList<AlarmStat> getCurrentAlarmStats() {
        BufferedReader reader = null;
        final ArrayList<AlarmStat> alarmStatsObjects = new ArrayList<>();
        try {
            final Process alarmStatsProcess = Runtime.getRuntime().exec("dumpsys alarm");
            reader = new BufferedReader(new InputStreamReader(alarmStatsProcess.getInputStream()));
            boolean isReadingAlarmStats = false;

            String alarmStatLine = "";

            String line;
            while ((line = reader.readLine()) != null) {
                // Removing the marker and trimming lets a line parse the same whether or not it is
                // flagged active.
                line = line.replace("*ACTIVE*", "").trim();

                if (line.isEmpty()) {
                    isReadingAlarmStats = false;
                } else if (isReadingAlarmStats) {
                    if (!line.startsWith("+")) {
                        // A non-"+" line only becomes the header and is not parsed yet. Every
                        // following "+" line is parsed together with it, so one header can yield
                        // several stats.
                        alarmStatLine = line;
                    } else {
                        try {
                            final AlarmStat alarmStat = parseAlarmStat(alarmStatLine, line);
                            alarmStatsObjects.add(alarmStat);
                        } catch (NumberFormatException exception) {
                            ALog.e("Could not parase alarm stat properly.", exception);
                        }
                    }
                }

                // This check runs after the section handling, so the heading line itself is never
                // parsed as a stat.
                if (line.contains("Alarm Stats:")) {
                    isReadingAlarmStats = true;
                }
            }
        } catch (IOException e) {
            // On a read failure the stats parsed so far, possibly none, are still returned.
            ALog.e("Exception getting batterystats", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    ALog.e("Exception closing buffer", e);
                }
            }
        }

        return alarmStatsObjects;
    }

    /**
     * Splits both lines on single spaces. The header's word 0 is the package, word 1 the time and
     * word 3 the wakeups; word 2 is skipped. The detail's word 0 is the time, word 1 the wakes and
     * word 3 the alarm count.
     */
    private static AlarmStat parseAlarmStat(String alarmStatLine, String alarmStatDetailLine) {
        final String[] words = alarmStatLine.split(" ");

        final AlarmStat alarmStat = new AlarmStat();
        alarmStat.packageName = words[0];
        alarmStat.totalTime = convertFormattedTimeToLong(words[1]);
        alarmStat.wakeupsCount = Integer.valueOf(words[3]);

        final String[] detailWords = alarmStatDetailLine.split(" ");
        alarmStat.detailTotalTime = convertFormattedTimeToLong(detailWords[0]);
        alarmStat.detailWakesCount = Integer.valueOf(detailWords[1]);
        alarmStat.detailAlarmsCount = Integer.valueOf(detailWords[3]);

        String startedBy = "";
        // Words from index 5 onward are joined, each preceded by a space. For example, "a b"
        // becomes " a b", and fewer than six words leave an empty string. Stored keys contain that
        // leading space, and matching depends on it.
        for (int i = 5; i < detailWords.length; i++) {
            startedBy = String.format("%s %s", startedBy, detailWords[i]);
        }
        alarmStat.detailStartedBy = startedBy;

        return alarmStat;
    }

    /**
     * Turns a duration such as "+1h2m3s45ms" into milliseconds. The digits before each unit letter
     * set that unit, so this example gives 3600000 + 120000 + 3000 + 45 = 3723045.
     */
    public static long convertFormattedTimeToLong(String formattedTime) {
        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long millis = 0;

        formattedTime = formattedTime.replace("+", "").trim();
        int numberOfCharactersToParse = formattedTime.length();
        // The final 's' of a trailing "ms" is left out of the scan, so the 'm' ends the
        // millisecond number.
        if (formattedTime.endsWith("ms")) {
            numberOfCharactersToParse = formattedTime.length() - 1;
        }

        String currentNumberString = "";
        for (int i = 0; i < numberOfCharactersToParse; i++) {
            final char c = formattedTime.charAt(i);

            if (Character.isDigit(c)) {
                currentNumberString = String.format("%s%s", currentNumberString, c);
            } else {
                char nextChar = ' ';
                // The next character is read from the full string, which tells minutes ('m' not
                // followed by 's') from milliseconds.
                if (i + 1 < formattedTime.length())
                    nextChar = formattedTime.charAt(i + 1);

                // A unit letter with no digits before it throws NumberFormatException here. Digits
                // at the end with no unit letter are never assigned, so they add nothing.
                final long value = Long.valueOf(currentNumberString);
                if (c == 'd') {
                    days = value;
                } else if (c == 'h') {
                    hours = value;
                } else if (c == 'm' && nextChar != 's') {
                    minutes = value;
                } else if (c == 's') {
                    seconds = value;
                } else if (c == 'm' && nextChar == 's') {
                    millis = value;
                }

                currentNumberString = "";
            }
        }

        // Each part is scaled to milliseconds and summed. All parts are longs, so days do not
        // overflow int.
        return days * 24 * 60 * 60 * 1000 +
               hours * 60 * 60 * 1000 +
               minutes * 60 * 1000 +
               seconds * 1000 +
               millis;
    }

    /**
     * Writes each stat as "SavedAlarmStat:" followed by its record and overwrites the key. An
     * empty list saves an empty string, which loads back as an empty list.
     */
    public static void saveAlarmsStats(Context context, ArrayList<AlarmStat> alarmsStats, String key) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(ALARM_STATS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        String alarmsStatsToSave = "";
        for (AlarmStat alarmStat : alarmsStats) {
            final String alarmStatString = alarmStat.toSaveFormat();
            alarmsStatsToSave = String.format("%sSavedAlarmStat:%s", alarmsStatsToSave, alarmStatString);
        }

        editor.putString(key, alarmsStatsToSave);
        editor.apply();
    }

    /**
     * Splitting on the marker yields an empty first piece. That piece, and any record
     * fromSavedFormat rejects, becomes null and is skipped. A missing key returns an empty list.
     */
    public static ArrayList<AlarmStat> loadAlarmsStats(Context context, String key) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(ALARM_STATS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final ArrayList<AlarmStat> alarmsStats = new ArrayList<>();

        final String savedAlarmsStats = sharedPreferences.getString(key, "");
        if (savedAlarmsStats.length() > 0) {
            final String[] savedAlarmsStatsArray = savedAlarmsStats.split("SavedAlarmStat:");
            for (String savedAlarmStat : savedAlarmsStatsArray) {
                final AlarmStat alarmStat = AlarmStat.fromSavedFormat(savedAlarmStat);

                if (alarmStat != null) {
                    alarmsStats.add(alarmStat);
                }
            }
        }

        return alarmsStats;
    }

    /**
     * One pairing of a header line with a detail line from the dump. The times are in
     * milliseconds, as produced by convertFormattedTimeToLong.
     */
    public static class AlarmStat {
        public String packageName;

        public long totalTime;
        public int wakeupsCount;

        public long detailTotalTime;
        public int detailWakesCount;
        public int detailAlarmsCount;
        public String detailStartedBy;

        @Override
        public String toString() {
            return "AlarmStat{" +
                    "packageName='" + packageName + '\'' +
                    ", totalTime=" + totalTime +
                    ", wakeupsCount=" + wakeupsCount +
                    ", detailTotalTime=" + detailTotalTime +
                    ", detailWakesCount=" + detailWakesCount +
                    ", detailAlarmsCount=" + detailAlarmsCount +
                    ", detailStartedBy='" + detailStartedBy + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlarmStat alarmStat = (AlarmStat) o;

            return new EqualsBuilder()
                    .append(totalTime, alarmStat.totalTime)
                    .append(wakeupsCount, alarmStat.wakeupsCount)
                    .append(detailTotalTime, alarmStat.detailTotalTime)
                    .append(detailWakesCount, alarmStat.detailWakesCount)
                    .append(detailAlarmsCount, alarmStat.detailAlarmsCount)
                    .append(packageName, alarmStat.packageName)
                    .append(detailStartedBy, alarmStat.detailStartedBy)
                    .isEquals();
        }

        /**
         * Identity used to match entries across readings: package name plus started-by text, with
         * the counters ignored.
         */
        public boolean hasSameKey(AlarmStat anotherObject) {
            return packageName.equals(anotherObject.packageName) &&
                   detailStartedBy.equals(anotherObject.detailStartedBy);
        }

        /**
         * Seven fields joined by semicolons and ending with a newline. A package or started-by
         * text containing ';' cannot be read back, because the field count would no longer be
         * seven.
         */
        public String toSaveFormat() {
            return String.format("%s;%d;%d;%d;%d;%d;%s\n", packageName, totalTime, wakeupsCount, detailTotalTime, detailWakesCount, detailAlarmsCount, detailStartedBy);
        }

        /**
         * Splits the record on newlines. Each line must have exactly seven semicolon fields, or
         * the result is null, and a later line overwrites the fields set by an earlier one. A
         * non-numeric count throws NumberFormatException from valueOf.
         */
        public static AlarmStat fromSavedFormat(String savedString) {
            AlarmStat alarmStat = null;

            if(savedString.trim() != "") {
                alarmStat = new AlarmStat();
                final String[] lines = savedString.split("\n");

                if (lines.length > 0) {
                    for (String line : lines) {
                        final String[] fields = line.split(";");
                        if (fields.length != 7) {
                            return null;
                        }
                        alarmStat.packageName = fields[0];
                        alarmStat.totalTime = Long.valueOf(fields[1]);
                        alarmStat.wakeupsCount = Integer.valueOf(fields[2]);
                        alarmStat.detailTotalTime = Long.valueOf(fields[3]);
                        alarmStat.detailWakesCount = Integer.valueOf(fields[4]);
                        alarmStat.detailAlarmsCount = Integer.valueOf(fields[5]);
                        alarmStat.detailStartedBy = fields[6];
                    }
                }
            }

            return alarmStat;
        }
    }
}
