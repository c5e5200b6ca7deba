package com.galteria.jobs.phonedata;

import android.app.AlarmManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: Robolectric's ShadowAlarmManager records setTimeZone (as the default zone) but lets setTime
 * fall through to a binder stub, so the wall-clock times the app sets are recorded here.
 */
@Implements(AlarmManager.class)
public class ClockAlarmManager extends ShadowAlarmManager {
    static final List<Long> times = new ArrayList<>();

    @Implementation
    protected void setTime(long millis) {
        times.add(millis);
    }
}
