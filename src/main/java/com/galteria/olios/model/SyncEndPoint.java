/*
 * Bit flags naming sync end points, where each combined constant is the OR of single flags: 3 =
 * WATCH|PHONE, 5 = WATCH|WEB, 6 = PHONE|WEB, 7 = all three.
 */
package com.galteria.olios.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SyncEndPoint {
    @Retention(RetentionPolicy.SOURCE)
    public @interface EndPoint {
    }

    public static final int WATCH = 1;
    public static final int PHONE = 2;
    public static final int WEB = 4;
    public static final int PHONE_WATCH = 3;
    public static final int WATCH_WEB = 5;
    public static final int PHONE_WEB = 6;
    public static final int ALL = 7;

    /**
     * Each check masks one bit, so a combined value passes every check whose bit it contains;
     * PHONE_WATCH (3) passes the watch and phone checks.
     */
    public static boolean isWatchSyncable(final @EndPoint int endPoint) {
        return (endPoint & WATCH) == WATCH;
    }

    public static boolean isPhoneSyncable(final @EndPoint int endPoint) {
        return (endPoint & PHONE) == PHONE;
    }

    public static boolean isWebSyncable(final @EndPoint int endPoint) {
        return (endPoint & WEB) == WEB;
    }

    /**
     * Needs all three bits: 6 & 7 = 6, not 7, so PHONE_WEB is false here.
     */
    public static boolean isAllSyncable(final @EndPoint int endPoint) {
        return (endPoint & ALL) == ALL;
    }
}
