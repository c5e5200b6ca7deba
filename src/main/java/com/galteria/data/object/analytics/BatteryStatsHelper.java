/*
 * Runs the Android dumpsys batterystats command as a separate process and turns its text output
 * into objects. getBatteryStats reads the output line by line and switches between two sections by
 * their header lines. It hands each wake lock line to parsePartialWakeLockLog and each line of the
 * since-last-charge section to parseStatisticsSinceLastCharge, which fills one shared
 * StatisticsSinceLastCharge. Every duration passes through convertFormattedTimeToLong, which turns
 * tokens like 2h or 30m into milliseconds. The two nested classes are mutable holders for the
 * parsed values, and resetBatteryStats runs the same command with --reset.
 */
package com.galteria.data.object.analytics;

import com.galteria.util.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatteryStatsHelper {

    /**
     * Starts the reset command and returns without waiting for it to finish or checking its exit
     * status; a failure to start it is only logged.
     */
    public static void resetBatteryStats() {
        try {
            Runtime.getRuntime().exec("dumpsys batterystats --reset");
        } catch (Exception e) {
            ALog.e("Exception resetting batterystats", e);
        }
    }

    /**
     * Returns one PartialWakeLockLog per line of the partial wake lock section, in output order,
     * followed by a single StatisticsSinceLastCharge as the last element. Callers must therefore
     * check element types or take the last element separately. The statistics object is added even
     * when the command fails, and then it holds only default values.
     */
    public static ArrayList<Object> getBatteryStats() {
        ArrayList<Object> result = new ArrayList<>();
        BufferedReader in = null;
        // Created before the loop so that every line of the section updates the same object, and
        // so that it exists for the final add even after an IOException.
        StatisticsSinceLastCharge statisticsSinceLastCharge = new StatisticsSinceLastCharge();
        try {
            Process batteryStats = Runtime.getRuntime().exec("dumpsys batterystats");
            in = new BufferedReader(new InputStreamReader(batteryStats.getInputStream()));
            // The two flags act as a small state machine: a header line turns one of them on, and
            // a blank line turns both off, ending the section.
            boolean readingPartialWakeLocks = false;
            boolean readingStatisticsSinceLastCharge = false;

            String line = null;
            while ((line = in.readLine()) != null) {

                // Trimming lets a line of only whitespace count as the blank line that ends a
                // section, and it removes indentation before the startsWith prefix tests in
                // parseStatisticsSinceLastCharge.
                line = line.trim();
                if (line.isEmpty()) {
                    readingPartialWakeLocks = readingStatisticsSinceLastCharge = false;
                } else if (readingPartialWakeLocks) {
                    // A line that does not match the wake lock pattern still adds an entry, with a
                    // null process name and zero time and count.
                    PartialWakeLockLog partialWakeLockLog = parsePartialWakeLockLog(line);
                    result.add(partialWakeLockLog);
                } else if (readingStatisticsSinceLastCharge) {
                    parseStatisticsSinceLastCharge(statisticsSinceLastCharge, line);
                }

                // The headers are checked after the dispatch above, so a header line is never
                // passed to a parser; only the lines after it are.
                if (line.contains("All partial wake locks:")) {
                    readingPartialWakeLocks = true;
                }
                if (line.contains("Statistics since last charge:")) {
                    readingStatisticsSinceLastCharge = true;
                }
            }
        } catch(IOException e) {
             // Only IOException is caught here; a NumberFormatException from the parsers
             // propagates to the caller, and the finally block still closes the reader.
             ALog.e("Exception getting batterystats", e);
       } finally {
             if (in != null) {
             try {
                 in.close();
             }
             catch (IOException e) {
                 ALog.e("Exception closing buffer", e);
             }
        }
        }
        result.add(statisticsSinceLastCharge);
        return result;
    }

    /**
     * Updates the given holder from one trimmed line of the since-last-charge section. The line's
     * prefix chooses a branch, and each regex in that branch is tried on its own. A pattern that
     * does not match leaves its field at its previous value, and lines with no known prefix are
     * ignored. Time captures go through convertFormattedTimeToLong, while percentages are kept as
     * text with their % sign.
     */
    public static void parseStatisticsSinceLastCharge(StatisticsSinceLastCharge statisticsSinceLastCharge, String value) {
        Matcher m;
        if (value.startsWith("System starts:")) {
            // The lazy group stops at the first comma, so for a line like System starts: 5,
            // currently on battery: true the stored value is 5.
            Pattern pattern = Pattern.compile("System starts: (.*?),.*");
            m = pattern.matcher(value);
            if (m.find()) {
                statisticsSinceLastCharge.setSystemCharts(m.group(1));
            }
            // The prefix System starts: already contains a space, so lastIndexOf never returns -1
            // here; the stored value is the last word of the line, true in the example above.
            int indexOfLastWhiteSpace = value.lastIndexOf(" ");
            String currentlyOnBattery = value.substring(indexOfLastWhiteSpace + 1);
            statisticsSinceLastCharge.setCurrentlyOnBattery(currentlyOnBattery);
        } else if(value.startsWith("Time on battery: ")) {
            // Take a line like Time on battery: 1h 2m 3s 4ms (95.0%) realtime, 1h 0m 0s 0ms
            // (90.0%) uptime. This group takes 1h 2m 3s 4ms, which becomes 3723004 ms. The next
            // three patterns take 95.0%, then 1h 0m 0s 0ms (3600000 ms), then 90.0%.
            Pattern pattern = Pattern.compile("Time on battery: (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long timeOnBatteryRealtime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTimeOnBatteryRealtime(timeOnBatteryRealtime);
            }
            // The greedy leading .* backtracks to the last open parenthesis whose closing text is
            // followed by realtime, so the uptime percentage later in the line is not taken here.
            pattern = Pattern.compile(".* \\((.*?)\\) realtime.*");
            m = pattern.matcher(value);
            if (m.find()) {
                String  timeOnBatteryRealtimePercentage = m.group(1);
                statisticsSinceLastCharge.setTimeOnBatteryRealtimePercentage(timeOnBatteryRealtimePercentage);
            }
            pattern = Pattern.compile(".* realtime, (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long timeOnBatteryUpTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTimeOnBatteryUptime(timeOnBatteryUpTime);
            }
            pattern = Pattern.compile(".* \\((.*?)\\) uptime");
            m = pattern.matcher(value);
            if (m.find()) {
                String  timeOnBatteryUptimePercentage = m.group(1);
                statisticsSinceLastCharge.setTimeOnBatteryUptimePercentage(timeOnBatteryUptimePercentage);
            }
        }  else if(value.startsWith("Total run time:")) {
            // For Total run time: 2h 0m realtime, 1h 30m uptime, this pattern gives 2h 0m (7200000
            // ms), and the next one gives 1h 30m (5400000 ms).
            Pattern pattern = Pattern.compile(".*: (.*?) realtime.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long totalRunRealtime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTotalRunRealtime(totalRunRealtime);
            }
            pattern = Pattern.compile(".*, (.*?) uptime.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long totalRunUptime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTotalRunUptime(totalRunUptime);
            }
        } else if(value.startsWith("Screen on:")) {
            Pattern pattern = Pattern.compile(".*on: (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenOnTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenOnTime(screenOnTime);
            }
            // The count must be followed by a comma and a space, and Integer.valueOf throws
            // NumberFormatException if the captured text is not a plain integer.
            pattern = Pattern.compile(".*Input events: (.*?), .*");
            m = pattern.matcher(value);
            if (m.find()) {
                int inputEvents = Integer.valueOf(m.group(1));
                statisticsSinceLastCharge.setInputEvents(inputEvents);
            }
        } else if(value.startsWith("Screen brightnesses:")) {
            // Each label is searched separately: the greedy prefix finds the last occurrence of
            // the label followed by a space, and the lazy group stops at the next space and open
            // parenthesis. For dark 1m 0s (10%) dim 2m 0s (20%) this gives 60000 ms dark and
            // 120000 ms dim. Labels that are absent keep their earlier value.
            Pattern pattern = Pattern.compile(".*dark (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenBrightnessesDarkTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenBrightnessesDarkTime(screenBrightnessesDarkTime);
            }
            pattern = Pattern.compile(".*dim (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenBrightnessesDimTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenBrightnessesDimTime(screenBrightnessesDimTime);
            }
            pattern = Pattern.compile(".*medium (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenBrightnessesMediumTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenBrightnessesMediumTime(screenBrightnessesMediumTime);
            }
            pattern = Pattern.compile(".*light (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenBrightnessesLightTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenBrightnessesLightTime(screenBrightnessesLightTime);
            }
            pattern = Pattern.compile(".*bright (.*?) \\(.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long screenBrightnessesBrightTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setScreenBrightnessesBrightTime(screenBrightnessesBrightTime);
            }
        } else if(value.startsWith("Total full wakelock time:")) {
            // The full time must be followed by a space before the comma; the partial time that
            // follows is taken to the end of the line.
            Pattern pattern = Pattern.compile(".*full wakelock time: (.*?) ,.*");
            m = pattern.matcher(value);
            if (m.find()) {
                long totalFullWakelockTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTotalFullWakelockTime(totalFullWakelockTime);
            }
            pattern = Pattern.compile(".*partial wakelock time: (.*?)$");
            m = pattern.matcher(value);
            if (m.find()) {
                long totalPartialWakelockTime = convertFormattedTimeToLong(m.group(1));
                statisticsSinceLastCharge.setTotalPartialWakelockTime(totalPartialWakelockTime);
            }
        }
    }

    /**
     * Parses one wake lock line. The first lazy group takes the text up to the first space after
     * Wake lock and is discarded, and the second runs to the first colon and space and becomes the
     * process name. For Wake lock A B: 1m 2s 3ms (4 times) realtime the result is name B, time
     * 62003 ms and 4 occurrences. When the line does not match, the fields keep their defaults.
     */
    private static PartialWakeLockLog parsePartialWakeLockLog(String value) {
        PartialWakeLockLog partialWakeLogLog = new PartialWakeLockLog();
        Matcher m;
        Pattern pattern = Pattern.compile("Wake lock (.*?) (.*?): (.*?) \\((.*?) times\\) realtime");
        m = pattern.matcher(value);
        if (m.find()) {
            partialWakeLogLog.setProcessName(m.group(2));
            partialWakeLogLog.setTotalTime(convertFormattedTimeToLong(m.group(3)));
            partialWakeLogLog.setNumberOfOccurrences(Integer.valueOf(m.group(4)));
        }
        return partialWakeLogLog;
    }

    /**
     * Sums space-separated tokens by their unit letter. The ms test comes before the m and s tests
     * because a token such as 5ms contains both letters. Tokens with none of these letters, such
     * as empty ones from a double space, add nothing, and a token whose remaining text is not a
     * whole number makes Long.valueOf throw NumberFormatException. Example: 1d 2h 3m 4s 5ms gives
     * 86400000 + 7200000 + 180000 + 4000 + 5 = 93784005. The products are computed in long because
     * each parsed value is a long.
     */
    private static long convertFormattedTimeToLong(String formattedTime) {
        String[] seperateTime = formattedTime.split(" ");
        long result = 0;
        for (String time: seperateTime) {
            if (time.contains("d")) {
                long days = Long.valueOf(time.replace("d", ""));
                result += days * 1000 * 60 * 60 * 24;
            } else if (time.contains("h")) {
                long hours = Long.valueOf(time.replace("h", ""));
                result += hours * 1000 * 60 * 60;
            } else if (time.contains("ms")) {
                long milliSeconds = Long.valueOf(time.replace("ms", ""));
                result += milliSeconds;
            } else if (time.contains("m")) {
                long minutes = Long.valueOf(time.replace("m", ""));
                result += minutes * 1000 * 60;
            } else if (time.contains("s")) {
                long seconds = Long.valueOf(time.replace("s", ""));
                result += seconds * 1000;
            }
        }

        return result;
    }

    /**
     * Mutable holder filled in place by parseStatisticsSinceLastCharge. Time fields are in
     * milliseconds, and percentage fields hold the captured text including the % sign. Any field
     * whose line was absent or unmatched keeps its default of 0 or null.
     */
    public static class StatisticsSinceLastCharge {
        private String systemCharts;
        private String currentlyOnBattery;
        private long timeOnBatteryRealtime;
        private String timeOnBatteryRealtimePercentage;
        private long timeOnBatteryUptime;
        private String timeOnBatteryUptimePercentage;
        private long totalRunRealtime;
        private long totalRunUptime;
        private long screenOnTime;
        private int inputEvents;
        private long screenBrightnessesDarkTime;
        private long screenBrightnessesDimTime;
        private long screenBrightnessesMediumTime;
        private long screenBrightnessesLightTime;
        private long screenBrightnessesBrightTime;
        private long totalFullWakelockTime;
        private long totalPartialWakelockTime;

        public String getSystemCharts() {
            return systemCharts;
        }

        public void setSystemCharts(String systemCharts) {
            this.systemCharts = systemCharts;
        }

        public String getCurrentlyOnBattery() {
            return currentlyOnBattery;
        }

        public void setCurrentlyOnBattery(String currentlyOnBattery) {
            this.currentlyOnBattery = currentlyOnBattery;
        }

        public long getTimeOnBatteryRealtime() {
            return timeOnBatteryRealtime;
        }

        public void setTimeOnBatteryRealtime(long timeOnBatteryRealtime) {
            this.timeOnBatteryRealtime = timeOnBatteryRealtime;
        }

        public String getTimeOnBatteryRealtimePercentage() {
            return timeOnBatteryRealtimePercentage;
        }

        public void setTimeOnBatteryRealtimePercentage(String timeOnBatteryRealtimePercentage) {
            this.timeOnBatteryRealtimePercentage = timeOnBatteryRealtimePercentage;
        }

        public long getTimeOnBatteryUptime() {
            return timeOnBatteryUptime;
        }

        public void setTimeOnBatteryUptime(long timeOnBatteryUptime) {
            this.timeOnBatteryUptime = timeOnBatteryUptime;
        }

        public String getTimeOnBatteryUptimePercentage() {
            return timeOnBatteryUptimePercentage;
        }

        public void setTimeOnBatteryUptimePercentage(String timeOnBatteryUptimePercentage) {
            this.timeOnBatteryUptimePercentage = timeOnBatteryUptimePercentage;
        }

        public long getTotalRunRealtime() {
            return totalRunRealtime;
        }

        public void setTotalRunRealtime(long totalRunRealtime) {
            this.totalRunRealtime = totalRunRealtime;
        }

        public long getTotalRunUptime() {
            return totalRunUptime;
        }

        public void setTotalRunUptime(long totalRunUptime) {
            this.totalRunUptime = totalRunUptime;
        }

        public long getScreenOnTime() {
            return screenOnTime;
        }

        public void setScreenOnTime(long screenOnTime) {
            this.screenOnTime = screenOnTime;
        }

        public int getInputEvents() {
            return inputEvents;
        }

        public void setInputEvents(int inputEvents) {
            this.inputEvents = inputEvents;
        }

        public long getScreenBrightnessesDarkTime() {
            return screenBrightnessesDarkTime;
        }

        public void setScreenBrightnessesDarkTime(long screenBrightnessesDarkTime) {
            this.screenBrightnessesDarkTime = screenBrightnessesDarkTime;
        }

        public long getScreenBrightnessesDimTime() {
            return screenBrightnessesDimTime;
        }

        public void setScreenBrightnessesDimTime(long screenBrightnessesDimTime) {
            this.screenBrightnessesDimTime = screenBrightnessesDimTime;
        }

        public long getScreenBrightnessesMediumTime() {
            return screenBrightnessesMediumTime;
        }

        public void setScreenBrightnessesMediumTime(long screenBrightnessesMediumTime) {
            this.screenBrightnessesMediumTime = screenBrightnessesMediumTime;
        }

        public long getScreenBrightnessesLightTime() {
            return screenBrightnessesLightTime;
        }

        public void setScreenBrightnessesLightTime(long screenBrightnessesLightTime) {
            this.screenBrightnessesLightTime = screenBrightnessesLightTime;
        }

        public long getScreenBrightnessesBrightTime() {
            return screenBrightnessesBrightTime;
        }

        public void setScreenBrightnessesBrightTime(long screenBrightnessesBrightTime) {
            this.screenBrightnessesBrightTime = screenBrightnessesBrightTime;
        }

        public long getTotalFullWakelockTime() {
            return totalFullWakelockTime;
        }

        public void setTotalFullWakelockTime(long totalFullWakelockTime) {
            this.totalFullWakelockTime = totalFullWakelockTime;
        }

        public long getTotalPartialWakelockTime() {
            return totalPartialWakelockTime;
        }

        public void setTotalPartialWakelockTime(long totalPartialWakelockTime) {
            this.totalPartialWakelockTime = totalPartialWakelockTime;
        }

        @Override
        public String toString() {
            // The percentage fields are printed without their % sign, or as null when they were
            // never set.
            return "StatisticsSinceLastCharge{\n " +
                    "systemCharts='" + systemCharts + '\'' +
                    "\n currentlyOnBattery='" + currentlyOnBattery + '\'' +
                    "\n timeOnBatteryRealtime=" + timeOnBatteryRealtime +
                    "\n timeOnBatteryRealtimePercentage='" + (timeOnBatteryRealtimePercentage == null ? null : timeOnBatteryRealtimePercentage.replace("%", "")) + '\'' +
                    "\n timeOnBatteryUptime=" + timeOnBatteryUptime +
                    "\n timeOnBatteryUptimePercentage='" + (timeOnBatteryUptimePercentage == null ? null : timeOnBatteryUptimePercentage.replace("%", "")) + '\'' +
                    "\n totalRunRealtime=" + totalRunRealtime +
                    "\n totalRunUptime=" + totalRunUptime +
                    "\n screenOnTime=" + screenOnTime +
                    "\n inputEvents=" + inputEvents +
                    "\n screenBrightnessesDarkTime=" + screenBrightnessesDarkTime +
                    "\n screenBrightnessesDimTime=" + screenBrightnessesDimTime +
                    "\n screenBrightnessesMediumTime=" + screenBrightnessesMediumTime +
                    "\n screenBrightnessesLightTime=" + screenBrightnessesLightTime +
                    "\n screenBrightnessesBrightTime=" + screenBrightnessesBrightTime +
                    "\n totalFullWakelockTime=" + totalFullWakelockTime +
                    "\n totalPartialWakelockTime=" + totalPartialWakelockTime +
                    '}';
        }
    }

    /**
     * One entry of the partial wake lock section; totalTime is in milliseconds, and a line that
     * failed to match leaves all three fields at their defaults.
     */
    public static class PartialWakeLockLog {
        private int numberOfOccurrences;
        private String processName;
        private long totalTime;

        public int getNumberOfOccurrences() {
            return numberOfOccurrences;
        }

        public void setNumberOfOccurrences(int numberOfOccurrences) {
            this.numberOfOccurrences = numberOfOccurrences;
        }

        public String getProcessName() {
            return processName;
        }

        public void setProcessName(String processName) {
            this.processName = processName;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public void setTotalTime(long totalTime) {
            this.totalTime = totalTime;
        }

        @Override
        public String toString() {
            return "PartialWakeLockLog{" +
                    "numberOfOccurrences='" + numberOfOccurrences + '\'' +
                    ", processName='" + processName + '\'' +
                    ", totalTime='" + totalTime + '\'' +
                    '}';
        }
    }
}
