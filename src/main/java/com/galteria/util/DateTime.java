/*
 * Computes local-time boundaries with GregorianCalendar: the next midnight, 6 AM on the day after
 * today, and whether the current time falls between today's midnight and 6 AM. earlyMorning and
 * isNight both start from midNightTonight, so all three use the default time zone.
 */
package com.galteria.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTime {
    public static Date midNightTonight() {
        Calendar calEnd = new GregorianCalendar();
        calEnd.setTime(new Date());
        // On the default lenient calendar, adding one to DAY_OF_YEAR rolls over the year end, e.g.
        // Dec 31 becomes Jan 1 of the next year, before the time fields are zeroed.
        calEnd.set(Calendar.DAY_OF_YEAR, calEnd.get(Calendar.DAY_OF_YEAR)+1);
        calEnd.set(Calendar.HOUR_OF_DAY, 0); //set hours to 0
        calEnd.set(Calendar.MINUTE, 0); // set minutes to 0
        calEnd.set(Calendar.SECOND, 0); //set seconds to 0
        calEnd.set(Calendar.MILLISECOND, 0);
        Date midnightTonight = calEnd.getTime();
        return midnightTonight;
    }

    public static Date earlyMorning() {
        Calendar calendar = new GregorianCalendar();
        Date midNight = midNightTonight();
        calendar.setTime(midNight);
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        Date earlyMorning = calendar.getTime();
        return earlyMorning;
    }

    public static boolean isNight() {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(midNightTonight());
        // Stepping back one day turns tomorrow's midnight into the start of today, so the window
        // is today 00:00 through 06:00, both ends included.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        Date midNight = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        Date earlyMorning = calendar.getTime();
        Date currentTime = new Date();

        return currentTime.getTime() >= midNight.getTime() && currentTime.getTime() <= earlyMorning.getTime();
    }

}
