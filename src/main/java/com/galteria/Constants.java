/*
 * Holds the app's shared constants. It groups them as word-spacing amounts, display format, mode
 * and theme keys with their defaults, intent action and extra keys, temperature and analytics
 * thresholds, font file names, feature flags and a voice-control bitmask. The one piece of
 * behavior is isVoiceControlEnabled, which tests a caller's flag set against the voice-control
 * setting fixed in this class. Every member is static, so no instance is needed.
 */
package com.galteria;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

/**
 * The Constants class consolidates all of the static constants used by the app in a central
 * place. Any new constants or test flag's developed should be added here.
 *
 */
public class Constants {

    /**
     * The three spacing values rise from 0 to 2 to 5.
     */
    public static final int FONT_SPACING_NONE = 0;              //Amount of spacing to use between words in olioText
    public static final int FONT_SPACING_SINGLE = 2;            //Amount of spacing to use between words in olioText
    public static final int FONT_SPACING_DOUBLE = 5;            //Amount of spacing to use between words in olioText

    public static final String FORMAT_DISPLAY_DIGITAL = "DIGITAL";
    public static final String FORMAT_DISPLAY_ANALOG = "ANALOG";
    /**
     * DEFAULT_FORMAT is a compile-time constant copied into each caller's bytecode, as are the
     * other String and primitive defaults here. Changing a value therefore means recompiling the
     * classes that use it.
     */
    public static final String DEFAULT_FORMAT = FORMAT_DISPLAY_ANALOG;

    public static final String MODE_AUTO = "Auto";
    public static final String MODE_DAY = "Day";
    public static final String MODE_NIGHT = "Night";
    public static final String DEFAULT_MODE = MODE_AUTO;

    public static final String THEME_BLACK = "Model1_Black";
    public static final String THEME_GOLD = "Model1_Gold";
    public static final String THEME_STEEL = "Model1_Steel";
    public static final String DEFAULT_LOOK = THEME_STEEL;

    /**
     * The action string comes first, and the EXTRA keys name the values carried with it.
     */
    public static final String SWITCH_COMPLICATION = "switch_complication";
    public static final String SWITCH_COMPLICATION_EXTRA_ID = "switch_complication_id";
    public static final String SWITCH_COMPLICATION_EXTRA_ENABLE = "switch_complication_enable_if_disabled";
    public static final String SWITCH_COMPLICATION_EXTRA_DISMISS = "switch_complication_enable_if_dismiss";

    public static final long[] VIBRATION_PATTERN_STROBE = new long[]{200, 500};
    public static final long VIBRATION_PATTERN_SINGLE = 500;
    
    public static final String PHONE_CALL = "phone_calls";
    public static final String PHONE_CALL_STATE = "phone_call_state";
    
    public static final String INTENT_NAVIGATION_ACTION = "navigation.action";
    public static final String INTENT_NAVIGATION_ACTION_EXTRA_DISTANCE = "navigation.distance";
    public static final String INTENT_NAVIGATION_ACTION_EXTRA_DIRECTION = "navigation.direction";
    public static final String INTENT_NAVIGATION_ACTION_EXTRA_TARGET = "navigation.target";
    public static final String INTENT_NAVIGATION_ACTION_EXTRA_UNITS = "navigation.units";

    /**
     * The temperature thresholds are ordered: restart (50) is below the reduced maximum (55),
     * which is below the main threshold (60).
     */
    public static final float TEMPERATURE_THRESHOLD = 60.0f;
    public static final float RESTART_TEMPERATURE_THRESHOLD = 50.0f;
    public static final float MAX_REDUCED_TEMPERATURE_THRESHOLD = 55.0f;

    public static final String FONT_OLIO_BOOK = "Olio-Regular.ttf";
    public static final String FONT_OLIO_BOLD = "Olio-Bold.ttf";
    public static final String FONT_OLIO_LIGHT = "OlioLight-Regular.ttf";

    public static final String FONT_MONOSPACE_BOLD = "OlioMonospace-Bold.ttf";
    public static final String FONT_MONOSPACE_BOOK = "OlioMonospace-Regular.ttf";
    public static final String BOLD_MONOSPACE_FONT_NAME = "Olio-Bold-Monospace.otf";
    public static final String BOOK_MONOSPACE_FONT_NAME = "Olio-Book-Monospace.otf";

    public static final String DEFAULT_FONT_NAME = Constants.FONT_OLIO_BOLD;

    //The max ms between pairing flow clicks and receiving unit data before kicking back to pairing flow
    public static final int PAIRING_FLOW_UNIT_DATA_TIMEOUT = 45000;


    /**
     * The thresholds work out to 21,600,000 ms (6 h) and 64,800,000 ms (18 h), since the minute
     * terms add zero.
     */
    public static final long DAY_NIGHT_MODE_AM_THRESHOLD = TimeUnit.HOURS.toMillis(6) + TimeUnit.MINUTES.toMillis(0);
    public static final long DAY_NIGHT_MODE_PM_THRESHOLD = TimeUnit.HOURS.toMillis(18) + TimeUnit.MINUTES.toMillis(0);
    public static final String SETTINGS_SHARED_PREF = "settings_prefs";

    /**
     * These are constant booleans, so code guarded by them can be dropped by the Java compiler
     * when they are false.
     */
    public static final boolean FEATURE_PEDOMETER_ENABLED = true;
    public static final boolean FEATURE_PEDOMETER_DEBUG_ENABLED = false;
    public static final boolean FEATURE_NAVIGATION_ENABLED = true;
    public static final boolean FEATURE_NAVIGATION_DEBUG_DIRECTION_RENDERING = false;

    /**
     * These are bit flags, so VC_ENABLED_IOS and VC_ENABLED_ANDROID can be combined with a bitwise
     * OR.
     */
    public static final int VC_DISABLED = 0;
    public static final int VC_ENABLED_IOS = 1;
    public static final int VC_ENABLED_ANDROID = 2;
    /**
     * 1 | 2 gives 3, which sets both platform bits.
     */
    public static final int VC_ENABLED = VC_ENABLED_IOS | VC_ENABLED_ANDROID;
    /**
     * This is the build's fixed voice-control setting; only the Android bit is set.
     */
    private static final int FEATURE_VOICE_CONTROL_ENABLED = VC_ENABLED_ANDROID;
    /**
     * The result is true when any bit of flag matches the Android bit. For example, VC_ENABLED (3)
     * gives 3 & 2 = 2, so true; VC_ENABLED_IOS (1) gives 1 & 2 = 0, so false; VC_DISABLED (0) is
     * always false.
     */
    public static boolean isVoiceControlEnabled(@VoiceControlEnabledFlag int flag) { return (flag & FEATURE_VOICE_CONTROL_ENABLED) != 0; }

    /**
     * SOURCE retention means the annotation is discarded at compile time. It only marks which int
     * parameters expect the VC_ flags.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VoiceControlEnabledFlag {}

    public static final String FORCE_UPDATE_WATCH =  "force_update_watch";
    public static final String FORCE_UPDATE_INTENT_ACTION =  "open_force_update_screen";

    /**
     * Both analytics thresholds are plain ints, unlike the float temperature thresholds above.
     */
    public static final int ANALYTICS_TEMPERATURE_THRESHOLD = 52;
    public static final int ANALYTICS_CHARGE_THRESHOLD = 50;

    public static final String REMINDERS_TITLE = "REMINDERS";
    public static final String TRIGGER_ALL_REMIND_ME_LATERS = "Show all";
    public static final String REMIND_TAG = "remind";
    public static final String LATER_STREAM_REMIND_ME_LATER_ID = "laterStreamRemindMeLaterId";

    /**
     * This is 150 milliseconds.
     */
    public static final long CLICK_VISUAL_TIME_IN_MS = 150;
}
