/*
 * Sets the device clock and time zone from a received OlioTime through AlarmManager. A reply is
 * dropped when its request timestamp differs from OlioTimeRequester's last request, unless the
 * timestamp is null or the IGNORE_OLIO_TIME marker. The zone must be a known TimeZone ID. Then the
 * time is skipped, set as received, or advanced by the time elapsed since the request. The advance
 * is refused when the offset is negative or 10 minutes or more. A short partial wake lock covers
 * the offset step.
 */
package com.galteria.controller.unit;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import com.galteria.detector.OlioTimeRequester;
import com.galteria.phone_state.OlioTime;
import com.galteria.util.ALog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class OlioTimeUpdater {

    private static String WAKE_LOCK_TAG = "OlioTimeUpdater";
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    public static final long MAX_TIME_OFFSET = 10 * 60 * 1000; // maximum accetable time offset: 10 mins


    public void timeReceived(Context context, OlioTime olioTime) {
        ALog.v("OlioTime In timeReceived()");

        try {
            // The time is formatted in the device's default zone and then parsed in the received
            // zone, so the same wall-clock digits are read as a time in the received zone. For
            // example, 12:00:00.000 local becomes 12:00:00.000 in the received zone.
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            String dateInString = formatter.format(olioTime.getTime());
            TimeZone timeZone = TimeZone.getTimeZone(olioTime.getTimeZone());
            formatter.setTimeZone(timeZone);
            olioTime.setTime(formatter.parse(dateInString));

            Long timeRequested = olioTime.getTimeRequested();
            // A null request time or the IGNORE_OLIO_TIME marker passes; any other value must
            // equal the last request time, or the reply is treated as stale and ignored.
            if ((timeRequested != null)
                    && (!timeRequested.equals(OlioTime.IGNORE_OLIO_TIME))
                    && (!timeRequested.equals(OlioTimeRequester.mLastRequestTime))) {
                ALog.w("TimeRequested (%d) does not equal LastRequestTime (%d)",
                        timeRequested,
                        OlioTimeRequester.mLastRequestTime);
                return;
            }
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Make sure received time zone is among the valid options
            String[] timeZoneArray = TimeZone.getAvailableIDs();
            String timeZoneToSet = olioTime.getTimeZone();
            if ((timeZoneToSet != null) && Arrays.asList(timeZoneArray).contains(timeZoneToSet)) {
                ALog.d("OlioTime Setting the time zone to %s", timeZoneToSet);
                alarm.setTimeZone(timeZoneToSet);
                // With the ignore marker, only the time zone is applied.
                if ((olioTime != null) && (Objects.equals(timeRequested, OlioTime.IGNORE_OLIO_TIME))) {
                    ALog.d("OlioTime Skipping time update");
                }
                else if (timeRequested == null){
                    ALog.w("OlioTime getTimeRequested() == null, setting the time to %s",
                            olioTime.getTime().toString());
                    alarm.setTime(olioTime.getTime().getTime());
                }
                /*
                 * Adjust the received time by how long has passed since the watch
                 * placed the time request (timeRequested).*/
                else {
                    // The lock is taken with a 1 second timeout; releaseWakeLock is called on each
                    // exit from this branch.
                    aquireWakeLock(context);
                    // For example, a request at 1,000,000 ms and a current time of 1,003,000 ms
                    // give an offset of 3,000 ms, which is added to the received time.
                    Long timeOffset = System.currentTimeMillis() - timeRequested;
                    ALog.d("OlioTime Current watch time = %s ;  TimeRequested = %s;  Offset = %d",
                            (new Date(System.currentTimeMillis())).toString(),
                            (new Date(timeRequested)).toString(),
                            timeOffset
                            );
                    // A negative offset means the device clock is now earlier than the request
                    // time. At 600,000 ms or more the reply is too old. In both cases the clock is
                    // left alone.
                    if ((timeOffset < 0) || (timeOffset>= MAX_TIME_OFFSET)) {
                        ALog.w("OlioTime Negative or large timeOffset; ignoring OlioTime");
                        releaseWakeLock();
                        return;
                    }
                    ALog.d("OlioTime Current phone time = %s", olioTime.getTime().toString());
                    alarm.setTime(olioTime.getTime().getTime() + timeOffset);
                    ALog.d("OlioTime new Watch time = %s", (new Date(System.currentTimeMillis())).toString());
                    releaseWakeLock();
                }
            }
            else {
                ALog.e("OlioTime Received time zone isn't in the time zones list or is null");
            }
        }
        catch(Exception e) {
            // Parse errors and the SecurityException that AlarmManager throws when the app may not
            // set the time or zone both end up here.
            ALog.d(e.toString());
            ALog.w("OlioTime Couldn't set the time, not enough permissions", e);
            releaseWakeLock();
        }
        return;
    }

    /**
     * Creates the PowerManager and a non-reference-counted partial wake lock once, then reuses
     * them; a single release therefore frees the lock however many times it was acquired.
     */
    private void aquireWakeLock(Context context) {
        ALog.d("Acquiring WakeLock");
        if (mPowerManager == null) {
            // Create the Wake Lock Manager instance.
            mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            mWakeLock.setReferenceCounted(false);
        }
        // Wake Lock automatically expires in 1 second if not released by the app.
        mWakeLock.acquire(1000);
    }

    /**
     * Does nothing when no wake lock has been created yet.
     */
    private void releaseWakeLock() {
        ALog.d("Releasing WakeLock");
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }
}
