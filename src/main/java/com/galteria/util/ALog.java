/*
 * A static logger. Each level method (v, d, i, w, e) passes its Android priority and the global
 * tag to one private log method; vTag uses a tag given by the caller instead. A call whose
 * priority falls below the chosen Level's priority returns before any formatting. Tag and level
 * are volatile statics, so a setTag or setLevel on one thread is seen by calls on others.
 */
package com.galteria.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * The app's logger. Every line goes through android.util.Log under the tag set by setTag; lines
 * below the level set by setLevel are dropped. A message with args is a String.format format; a
 * format that does not fit its args is logged as it stands, with the args appended.
 */
public final class ALog {
    public enum Level {
        /**
         * Each level carries the android.util.Log priority it compares against. MUTE's
         * Integer.MAX_VALUE is above ERROR, so every call is dropped.
         */
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR), MUTE(Integer.MAX_VALUE);

        private final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private static volatile String sTag = "ALog";
    private static volatile Level sLevel = Level.VERBOSE;

    private ALog() {
    }

    public static void setTag(String tag) {
        sTag = tag;
    }

    public static void setLevel(Level level) {
        sLevel = level;
    }

    public static void v(String msg, Object... args) {
        log(Log.VERBOSE, sTag, msg, null, args);
    }

    public static void v(String msg, Throwable t, Object... args) {
        log(Log.VERBOSE, sTag, msg, t, args);
    }

    public static void vTag(String tag, String msg, Object... args) {
        log(Log.VERBOSE, tag, msg, null, args);
    }

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, sTag, msg, null, args);
    }

    public static void d(String msg, Throwable t, Object... args) {
        log(Log.DEBUG, sTag, msg, t, args);
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, sTag, msg, null, args);
    }

    public static void i(String msg, Throwable t, Object... args) {
        log(Log.INFO, sTag, msg, t, args);
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, sTag, msg, null, args);
    }

    public static void w(String msg, Throwable t, Object... args) {
        log(Log.WARN, sTag, msg, t, args);
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, sTag, msg, null, args);
    }

    public static void e(String msg, Throwable t, Object... args) {
        log(Log.ERROR, sTag, msg, t, args);
    }

    private static void log(int priority, String tag, String msg, Throwable t, Object[] args) {
        // Example: with the level at WARN (priority 5), a DEBUG call (3) returns here, while an
        // ERROR call (6) is logged.
        if (priority < sLevel.priority) {
            return;
        }
        // String.valueOf turns a null message into the text "null" instead of throwing.
        String text = String.valueOf(msg);
        if (args != null && args.length > 0) {
            try {
                // Example of a format that fails: "count %d" with the argument "x" throws
                // IllegalFormatConversionException and is logged as "count %d x".
                text = String.format(text, args);
            } catch (IllegalFormatException e) {
                StringBuilder builder = new StringBuilder(text);
                for (Object arg : args) {
                    builder.append(' ').append(arg);
                }
                text = builder.toString();
            }
        }
        if (t != null) {
            // The stack trace goes after a newline in the same log entry, so message and trace
            // stay together.
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, text);
    }
}
