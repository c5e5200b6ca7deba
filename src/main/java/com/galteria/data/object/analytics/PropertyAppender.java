package com.galteria.data.object.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Locale;

/**
 * A class to help calculate the lifetime total of Android system properties
 * that generate independent event values for each calculation.
 *
 * The cumulative total of a counter value must handle resets of the underlying
 * value, which could be due to phone reset or device reboot.
 */
public class PropertyAppender {

    private static final String PROPERTY_FILE_NAME = "property-appender-data";
    private static final String LAST_SAVED_TIME_NAME_PATTERN = "%s-last-saved-time";
    private static final String TOTAL_VALUE_NAME_PATTERN = "%s-current-value";
    private static final String LAST_SAVED_VALUE_NAME_PATTERN = "%s-last-saved-value";

    private Context context;
    private String propertyName;
    /**
     * Loaded at construction. Each instance has its own copy, so two appenders for the same name
     * overwrite each other's saves and the last save wins.
     */
    private PropertyAppenderData data;

    private PropertyAppender(String propertyName, Context context) {
        this.propertyName = propertyName;
        this.context = context;
        data = PropertyAppenderData.getDataForName(propertyName, context);
    }

    /**
     * Returns a new appender on each call, loading the current saved state for the name.
     */
    public static PropertyAppender propertyAppenderForName(String propertyName, Context context) {
        return new PropertyAppender(propertyName, context);
    }

    /**
     * Updates the current running total based on the value and
     * system uptime at time of event.
     * @param value the current system value.
     * @param currentElapsedTime the current system uptime.
     */
    protected void addData(long value, long currentElapsedTime) {
        long newValue;
        // Example: total 100 and last value 40; value 55 with time not going back gives 115. Value
        // 10 is added whole, giving 110, and any time earlier than the saved one also adds the
        // whole value.
        if (data.lastSavedTime <= currentElapsedTime && data.lastSavedValue <= value) {
            // Neither the uptime nor the value went backwards, so only add the increase.
            newValue = data.totalValue + value - data.lastSavedValue;
        } else {
            // In this case, we likely either have:
            // - A device reset, so associate the data with the restarted baseline.
            // - A counter value rollover.
            newValue = data.totalValue + value;
        }
        data.totalValue = newValue;
        data.lastSavedTime = currentElapsedTime;
        data.lastSavedValue = value;
        // Saved after every call. apply() writes to disk asynchronously but updates the in-memory
        // preferences at once, so getProperyValue sees the new total.
        PropertyAppenderData.saveDataForName(propertyName, data, context);
    }

    /**
     * Updates the current running total based on the value and current uptime.
     * @param value the current system value.
     */
    public void addData(long value) {
        long currentElapsedTime = SystemClock.elapsedRealtime();
        this.addData(value, currentElapsedTime);
    }

    /**
     * Clear the saved total value to zero.
     */
    public void clear() {
        // Only the total is zeroed; the last value and time stay as the baseline, so the next
        // addData adds only growth since the clear.
        data.totalValue = 0;
        PropertyAppenderData.saveDataForName(propertyName, data, context);
    }


    /**
     * Returns the report value for the current data series.
     * @return The report value for the current data series.
     */
    public long getProperyValue() {
        // Rereads the saved state rather than this instance's copy.
        return PropertyAppenderData.getDataForName(propertyName, context).totalValue;
    }

    /**
     * Persisted state for one property, stored as three keys per name in a shared preferences
     * file; for example, "<name>-current-value" holds the total.
     */
    private static class PropertyAppenderData {

        public long lastSavedTime;
        public long totalValue;
        public long lastSavedValue;

        /**
         * Missing keys read as 0, so a new name starts with no baseline and its first value is
         * added whole.
         */
        private static PropertyAppenderData getDataForName(String name, Context context) {
            PropertyAppenderData data = new PropertyAppenderData();
            SharedPreferences preferences =
                    context.getSharedPreferences(PROPERTY_FILE_NAME, Context.MODE_PRIVATE);
            data.lastSavedTime = preferences.getLong(
                    String.format(Locale.US, LAST_SAVED_TIME_NAME_PATTERN, name), 0);
            data.totalValue = preferences.getLong(
                    String.format(Locale.US, TOTAL_VALUE_NAME_PATTERN, name), 0);
            data.lastSavedValue = preferences.getLong(
                    String.format(Locale.US, LAST_SAVED_VALUE_NAME_PATTERN, name), 0);
            return data;
        }

        private static void saveDataForName(String name, PropertyAppenderData data, Context context) {
            SharedPreferences preferences =
                    context.getSharedPreferences(PROPERTY_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(String.format(Locale.US, LAST_SAVED_TIME_NAME_PATTERN, name), data.lastSavedTime);
            editor.putLong(String.format(Locale.US, TOTAL_VALUE_NAME_PATTERN, name), data.totalValue);
            editor.putLong(String.format(Locale.US, LAST_SAVED_VALUE_NAME_PATTERN, name), data.lastSavedValue);
            editor.apply();
        }
    }
}
