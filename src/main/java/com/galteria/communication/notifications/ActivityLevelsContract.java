package com.galteria.communication.notifications;

import android.net.Uri;

import java.util.Calendar;

public class ActivityLevelsContract {

    public static final String AUTHORITY = "com.galteria.provider.ActivityLevelsProvider";
    public static final String PATH_ACTIVITY_LEVELS = "activity-levels";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, PATH_ACTIVITY_LEVELS));

    public static final String COLUMN_TIME_STAMP = "time-stamp";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_NOTIFICATION_ID = "notification-id";

    public static final String SORT_TS_DESC = "TD";
    public static final String SORT_TS_ASC = "TA";

    /**
     * Holds the time stamp and count columns only.
     */
    public final static String[] ALL_COLUMNS = {COLUMN_TIME_STAMP, COLUMN_COUNT};

    /**
     * Wraps a timestamp as a one-element selection argument array.
     */
    public static String[] time(long timeStamp) {
        return new String[]{Long.toString(timeStamp)};
    }

    /**
     * @return the timestamp at 12 minute mark just before now
     */
    public static long findCurrent12MinBucket() {
        // Uses the default time zone and locale, so buckets follow local wall-clock minutes.
        Calendar cal = Calendar.getInstance();
        findCurrent12MinBucket(cal);
        return cal.getTimeInMillis();
    }

    public static long findCurrent12MinBucket(long value) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(value);
        findCurrent12MinBucket(cal);
        return cal.getTimeInMillis();
    }

    /**
     * Truncates the time in the calendar to the start of its 12 minute bucket. The seconds and
     * milliseconds are set to 0 and the minutes are rounded down to a multiple of 12.
     *
     * @param cal - Instance of GregorianCalendar, for example
     */
    public static void findCurrent12MinBucket(Calendar cal) {
        int minute = cal.get(Calendar.MINUTE);
        // Integer division floors the minute: 47 / 12 = 3, times 12 = 36, so 10:47:33.250 becomes
        // 10:36:00.000. Buckets start at 0, 12, 24, 36 and 48.
        minute = (minute / 12) * 12;
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    public interface Calls {
        String Reset = "Reset";
    }
}
