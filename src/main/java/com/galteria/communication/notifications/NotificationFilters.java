/*
 * Translates notification categories between enum constants, constant names, numeric ANCS category
 * ids, and tag and display strings. fromName and fromANCSValue turn an incoming name or id into a
 * Category, and the enum's methods turn a Category back into a tag or a label. A name that matches
 * nothing falls back to OTHER, but an id that matches nothing gives null, so callers must handle
 * the two misses differently.
 */
package com.galteria.communication.notifications;

public final class NotificationFilters
{
    public final static String CATEGORY_NAME = "category_string";

    /**
     * Resolves by enum constant name, not by tag string. For example, "incoming_call" gives
     * INCOMING_CALL, but the tag "incomingCall" becomes "INCOMINGCALL" and resolves to OTHER; the
     * result is never null.
     */
    public static Category fromName(String name)
    {
        Category category;

        if (name == null)
        {
            category = Category.OTHER;
        }
        else
        {
            try
            {
                // Locale.ROOT keeps the upper-casing independent of the default locale, so
                // locale-specific case rules cannot change which constant a name matches.
                category = Category.valueOf(name.toUpperCase(java.util.Locale.ROOT));
            }
            catch (IllegalArgumentException e)
            {
                // valueOf throws IllegalArgumentException for any name that is not a constant, and
                // that miss is folded into OTHER.
                category = Category.OTHER;
            }
        }

        return category;
    }

    /**
     * Returns the first constant in declaration order whose id equals ancsValue, or null when none
     * does, as for 13.
     */
    public static Category fromANCSValue(int ancsValue)
    {
        Category returnValue = null;
        // Declaration order decides ties: fromANCSValue(-1) returns OLIO_ASSIST, the first
        // constant built by the no-argument constructor, even though other constants also hold -1.
        for (Category category : Category.values())
        {
            if (category.getANCSValue() == ancsValue)
            {
                returnValue = category;
                break;
            }
        }

        return returnValue;
    }

    public static final String INTENT_FILTER = "filter_by_category";
    public static final String TAG_OTHER = "other";
    public static final String TAG_INCOMING_CALL = "incomingCall";
    public static final String TAG_MISSED_CALL = "missedCall";
    public static final String TAG_VOICEMAIL = "voicemail";
    public static final String TAG_SOCIAL = "social";
    public static final String TAG_SCHEDULE = "schedule";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_NEWS = "news";
    public static final String TAG_HEALTH_FITNESS = "health";
    public static final String TAG_BUSINESS_FINANCE = "business";
    public static final String TAG_LOCATION = "location";
    public static final String TAG_ENTERTAINMENT = "entertainment";
    public static final String TAG_MESSAGING = "messaging";
    public static final String TAG_ALL_SMS = "all_sms";
    public static final String TAG_ALL = "all";
    public static final String TAG_NONE = "none";
    public static final String TAG_LATER = "later";
    public static final String TAG_OLIO_ASSIST = "olio";
    public static final String TAG_CALENDAR = "calendar";
    public static final String TAG_WEATHER = "weather";
    public static final String TAG_TIMER = "timer";
    public static final String TAG_ALARM = "alarm";
    public static final String TAG_STOPWATCH = "stopwatch";

    public static final String TAG_REMINDER = "reminder";
    public static final String TAG_BIRTHDAY = "birthday";
    public static final String TAG_TRAVEL = "travel";
    public static final String TAG_MUSIC = "music";
    public static final String TAG_NAVIGATION = "navigation";
    public static final String TAG_VIP = "vip";
    public static final String TAG_SMS = "sms";

    /**
     * Only OTHER through MESSAGING carry real ids, 0 to 12 in that order; every other constant
     * holds -1.
     */
    public enum Category
    {
        /**
         * These constants, and those after MESSAGING, use the no-argument constructor, so adding
         * or reordering one here changes what fromANCSValue(-1) returns.
         */
        OLIO_ASSIST,
        ALARM,
        STOPWATCH,
        TIMER,
        CALENDAR,
        // ANCS categories with their ANCS category ids
        OTHER(0),
        INCOMING_CALL(1),
        MISSED_CALL(2),
        VOICEMAIL(3),
        SOCIAL(4),
        SCHEDULE(5),
        EMAIL(6),
        NEWS(7),
        HEALTH_FITNESS(8),
        BUSINESS_FINANCE(9),
        LOCATION(10),
        ENTERTAINMENT(11),
        MESSAGING(12),
        ALL,
        NONE,
        LATER,
        REMINDER,
        BIRTHDAY,
        TRAVEL,
        WEATHER,
        MUSIC,
        NAVIGATION,
        SMS;

        /**
         * Public and final, so it can be read directly from outside the package, while
         * getANCSValue is package-private.
         */
        public final int ANCSValue;

        /**
         * Delegates to the int constructor so the field is always assigned, with -1 marking a
         * category that has no ANCS id.
         */
        Category()
        {
            this(-1);
        }

        Category(int ancsValue)
        {
            this.ANCSValue = ancsValue;
        }

        int getANCSValue()
        {
            return ANCSValue;
        }

        /**
         * Tags differ from constant names in spelling and case, for example HEALTH_FITNESS gives
         * "health", so a tag is not valid input to fromName.
         */
        public String toTag()
        {
            switch (this)
            {
                case ALL:
                    return TAG_ALL;
                case NONE:
                    return TAG_NONE;
                case LATER:
                    return TAG_LATER;
                case OTHER:
                    return TAG_OTHER;
                case INCOMING_CALL:
                    return TAG_INCOMING_CALL;
                case MISSED_CALL:
                    return TAG_MISSED_CALL;
                case VOICEMAIL:
                    return TAG_VOICEMAIL;
                case SOCIAL:
                    return TAG_SOCIAL;
                case SCHEDULE:
                    return TAG_SCHEDULE;
                case EMAIL:
                    return TAG_EMAIL;
                case NEWS:
                    return TAG_NEWS;
                case HEALTH_FITNESS:
                    return TAG_HEALTH_FITNESS;
                case BUSINESS_FINANCE:
                    return TAG_BUSINESS_FINANCE;
                case LOCATION:
                    return TAG_LOCATION;
                case ENTERTAINMENT:
                    return TAG_ENTERTAINMENT;
                case MESSAGING:
                    return TAG_MESSAGING;
                case OLIO_ASSIST:
                    return TAG_OLIO_ASSIST;
                case CALENDAR:
                    return TAG_CALENDAR;
                case WEATHER:
                    return TAG_WEATHER;
                case TIMER:
                    return TAG_TIMER;
                case ALARM:
                    return TAG_ALARM;
                case STOPWATCH:
                    return TAG_STOPWATCH;
                case REMINDER:
                    return TAG_REMINDER;
                case BIRTHDAY:
                    return TAG_BIRTHDAY;
                case TRAVEL:
                    return TAG_TRAVEL;
                case MUSIC:
                    return TAG_MUSIC;
                case NAVIGATION:
                    return TAG_NAVIGATION;
                case SMS:
                    return TAG_SMS;
                // Every current constant has a case, so this empty result is reached only by a
                // constant added without one.
                default:
                    return "";
            }
        }

        /**
         * Labels are mostly the constant name with underscores turned into spaces, such as
         * MISSED_CALL giving "MISSED CALL". Three are shortened: HEALTH_FITNESS, BUSINESS_FINANCE
         * and OLIO_ASSIST give "HEALTH", "BUSINESS" and "OLIO".
         */
        public String toHumanReadableString()
        {
            switch (this)
            {
                case ALL:
                    return "ALL";
                case NONE:
                    return "NONE";
                case LATER:
                    return "LATER";
                case OTHER:
                    return "OTHER";
                case INCOMING_CALL:
                    return "INCOMING CALL";
                case MISSED_CALL:
                    return "MISSED CALL";
                case VOICEMAIL:
                    return "VOICEMAIL";
                case SOCIAL:
                    return "SOCIAL";
                case SCHEDULE:
                    return "SCHEDULE";
                case EMAIL:
                    return "EMAIL";
                case NEWS:
                    return "NEWS";
                case HEALTH_FITNESS:
                    return "HEALTH";
                case BUSINESS_FINANCE:
                    return "BUSINESS";
                case LOCATION:
                    return "LOCATION";
                case ENTERTAINMENT:
                    return "ENTERTAINMENT";
                case MESSAGING:
                    return "MESSAGING";
                case OLIO_ASSIST:
                    return "OLIO";
                case CALENDAR:
                    return "CALENDAR";
                case WEATHER:
                    return "WEATHER";
                case TIMER:
                    return "TIMER";
                case ALARM:
                    return "ALARM";
                case STOPWATCH:
                    return "STOPWATCH";
                case REMINDER:
                    return "REMINDER";
                case BIRTHDAY:
                    return "BIRTHDAY";
                case TRAVEL:
                    return "TRAVEL";
                case MUSIC:
                    return "MUSIC";
                case NAVIGATION:
                    return "NAVIGATION";
                case SMS:
                    return "SMS";
                default:
                    return "";
            }
        }
    }
}
