/*
 * Turns Google Maps navigation notifications received over ANCS into NavigationNotification
 * records and supports them on the device. parse trims and lowercases the message and tests it
 * against a static table of regex patterns. The parser paired with the matching pattern fills in
 * action, direction and target, and parse then copies the ANCS id and date. checkDismissal later
 * uses that stored id to delete the navigation record once no ANCS notification with it remains.
 * Other helpers insert records, broadcast the parsed fields, throttle vibration through shared
 * static state, and build test notifications that parse accepts.
 */
package com.galteria.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.ArrayMap;

import com.galteria.communication.bluetooth.channel_messages.ANCSNotification;
import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.NavigationNotification;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.NotificationFilters;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NavigationUtils {

    private static final long VIBRATION_TIME = 500L;

    /**
     * Maps each lowercase instruction pattern to the parser that fills a record from its match;
     * filled once in the static block and only read afterwards.
     */
    private static final ArrayMap<Pattern, NavigationParser> sPatterns;

    static {

        // ArrayMap keeps its keys ordered by hash code, so the index order parse walks need not
        // follow the put order below; when a message fits several patterns, the parser that wins
        // depends on those hash codes.
        sPatterns = new ArrayMap<>();

        // Turn Left/Right at/onto the specified direction
        sPatterns.put(Pattern.compile("^turn (left|right) (at|onto) (.+)$"),
                new DirectionParser(NavigationNotification.A_TURN, 1));

        // Keep Left/Right at the fork to continue towards the named destination
        sPatterns.put(Pattern.compile("^keep (left|right) at the fork( to continue towards (.+))?$"),
                new DirectionParser(NavigationNotification.A_SPLIT, 1));

        // Slight Left/Right onto the given destination
        sPatterns.put(Pattern.compile("^slight (left|right)( onto (.+))?$"),
                new DirectionParser(NavigationNotification.A_SLIGHT, 1));

        // Sharp Left/Right at the given destination
        sPatterns.put(Pattern.compile("^sharp (left|right) at (.+)$"),
                new DirectionParser(NavigationNotification.A_SHARP, 1));

        // At the roundabout take the(1st/2nd/3rd/nth) exit
        // At the roundabout continue straight
        sPatterns.put(Pattern.compile("^at the roundabout, (continue straight|take the ((\\d+)(st|nd|rd|th)|(first|second|third)) exit)$"),
                new RoundaboutParser());

        // Make a U-turn at the given destination
        sPatterns.put(Pattern.compile("^make a u\\-turn at (.+)$"),
                new ConstantParser(NavigationNotification.A_UTURN, NavigationNotification.D_LEFT));

        // Take the next left/right
        sPatterns.put(Pattern.compile("^take the (.+) (left|right)$"),
                new DirectionParser(NavigationNotification.A_TAKE, 2));

        // Take the ramp on the left/right onto the given destination
        sPatterns.put(Pattern.compile("^take the ramp on the (left|right) onto (.+)$"),
                new DirectionParser(NavigationNotification.A_RAMP, 1));

        // Take the ramp to the given destination
        sPatterns.put(Pattern.compile("^take the ramp to (.+)$"),
                new ConstantParser(NavigationNotification.A_RAMP));

        // Turn Left/Right to enter the highway onto the given destination
        sPatterns.put(Pattern.compile("^turn (left|right) to merge onto (.+)$"),
                new DirectionParser(NavigationNotification.A_MERGE, 1));

        // Merge onto the given destination
        sPatterns.put(Pattern.compile("^merge onto (.+)$"),
                new ConstantParser(NavigationNotification.A_MERGE));

        // Take the [given text] exit towards the given destination
        sPatterns.put(Pattern.compile("^take the (.+) exit towards (.+)$"),
                new ConstantParser(NavigationNotification.A_EXIT));

        // Exit onto the given text
        sPatterns.put(Pattern.compile("^exit onto (.+)$"),
                new ConstantParser(NavigationNotification.A_EXIT));

        // Head in the given direction
        ConstantParser forwardParser = new ConstantParser(NavigationNotification.A_KEEP, NavigationNotification.D_STRAIGHT);

        // The bare (.+) branch lets any text after "head " match, e.g. "head north on main st
        // toward oak ave". All three forward patterns share one stateless parser, which sets
        // A_KEEP with D_STRAIGHT.
        sPatterns.put(Pattern.compile("^head (towards (.+)|(.+)( on (.+) toward (.+))?)$"),
                forwardParser);

        // Continue to the given directition
        sPatterns.put(Pattern.compile("^continue onto (.+)$"), forwardParser);

        // Pass by a given point
        sPatterns.put(Pattern.compile("^pass by (.+)$"), forwardParser);

    }

    /**
     * Loads the record stored under NAVIGATION_ID and deletes it only if no ANCS notification with
     * its sourceId is left; if one remains, or no navigation record is stored, nothing changes.
     */
    public static void checkDismissal(ContentResolver cr) {
        final String destination = NavigationNotification.NAVIGATION_ID;
        ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Action=CHECK_IF_ID_MATCH");
        MessagePayload payload = NotificationContract.Notifications.originalNotificationForId(cr, destination);
        if(payload instanceof NavigationNotification) {
            NavigationNotification navNotification = (NavigationNotification)payload;
            ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Action=LOOK_FOR_ID, Id=%s", navNotification.sourceId);
            // sourceId holds the decimal text that parse made from getIdInteger, e.g. "-1234", so
            // it converts back to the same int; non-numeric text would throw
            // NumberFormatException.
            int id = Integer.valueOf(navNotification.sourceId);
            List<ANCSNotification> list = ANCSNotification.notificationsForANCSId(id, cr);
            if(list.isEmpty()) {
                ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Action=CHECK_IF_ID_MATCH, Result=NOT_MATCH_DELETING");
                NotificationContract.Notifications.delete(cr, destination);
            } else {
                ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Action=CHECK_IF_ID_MATCH, Result=MATCH_NOT_DELETING");
            }
        } else {
            ALog.d("Notification=CONTENT_CHANGED, Event=ERASE, Action=CHECK_IF_ID_MATCH, Result=NAVIGATION_NOTIFICATION_NOT_FOUND");
        }
    }

    /**
     * Returns null unless the app name is exactly "com.google.Maps" and a pattern matches the
     * whole trimmed, lowercased message. Example: "Turn left onto Main St" fits the turn pattern,
     * so the record gets A_TURN, D_LEFT and target "Turn left onto Main St" in its original case.
     */
    public static NavigationNotification parse(@NonNull ANCSNotification notification) {
        NavigationNotification navigationNotification = null;
        if("com.google.Maps".equals(notification.getAppName())) {

            String message = notification.getMessage().trim();
            // The patterns are lowercase, so matching runs on this copy while the parsers store
            // the trimmed original as target.
            String lowerMessage = message.toLowerCase();

            // Stored as text; checkDismissal turns it back into an int with Integer.valueOf.
            final String id = String.valueOf(notification.getIdInteger());

            final int count = sPatterns.size();

            // Loop through patterns to find out what matches
            for(int index = 0; index < count; index++) {

                Matcher matcher = sPatterns.keyAt(index).matcher(lowerMessage);

                if(matcher.matches()) {

                    // If match, create the new navigation notification
                    navigationNotification = new NavigationNotification();

                    sPatterns.valueAt(index).parse(matcher, navigationNotification, message, lowerMessage);

                    // And fill in the id and date (for sorting later)
                    navigationNotification.sourceId = id;
                    navigationNotification.timestamp = notification.getANCSDate();

                    // Returning at the first hit means at most one parser runs per message.
                    return navigationNotification;
                }
            }

            ALog.w("Navigation=PARSE, Message='%s', Match=NOT_A_MATCH", message);

        } else {
            ALog.d("Notification=CREATE_UPDATE, From='%s', Category=LOCATION, Action=REJECTED_NOT_GMAPS", notification.getAppName());
        }

        return navigationNotification;
    }

    /**
     * Hands the record to NotificationContract's queued bulk insert; nothing is checked or changed
     * here.
     */
    public static void insertNotification(@NonNull Context context, @NonNull NavigationNotification navigationNotification) {
        NotificationContract.Notifications.queuedBulkInsert(context, navigationNotification);
    }

    /**
     * Time of last vibration from a navigation item.
     */
    private static long lastVibrationTime = 0L;

    /**
     * The minimum time in milliseconds between vibrations from navigation items.
     */
    private static final long MIN_VIBRATION_REPEAT_TIME = 5000;

    /**
     * Vibrates only if more than MIN_VIBRATION_REPEAT_TIME has passed since the last vibration,
     * and lastVibrationTime starts at 0, so the first call vibrates. Example: calls at 10,000,
     * 13,000 and 15,001 ms vibrate at 10,000 and 15,001 only. A gap of exactly 5,000 ms is
     * skipped, and skipped calls don't move the time.
     */
    public static void vibrate(@NonNull Context context) {
        final long now = System.currentTimeMillis();
        if(now - lastVibrationTime > MIN_VIBRATION_REPEAT_TIME) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATION_TIME);
            lastVibrationTime = now;
        }
    }

    /**
     * Broadcasts the record's direction, distance, unit and target as extras on a
     * "navigation.action" intent.
     */
    public static void sendNavigationIntent(@NonNull Context context, @NonNull NavigationNotification navigationNotification) {
        Intent intent = new Intent("navigation.action");
        intent.putExtra("navigation.direction", navigationNotification.direction);
        intent.putExtra("navigation.distance", navigationNotification.distance);
        intent.putExtra("navigation.units", navigationNotification.unit);
        intent.putExtra("navigation.target", navigationNotification.target);
        context.sendBroadcast(intent);
    }

    private static final boolean DEBUG_MESSAGE = false;
    private static final boolean SEND_EVERYTHING = false;

    /**
     * Mutates and returns the given notification so that parse accepts it. It draws a random id
     * and sets it both as four ANCS bytes and as the int. It also sets the Maps app name, the
     * LOCATION category, a title and the current time. The message text is not set here, so parse
     * works on whatever message the object already holds.
     */
    public static ANCSNotification createTestNotification(@NonNull ANCSNotification notification, @NonNull Random random) {

        int id = random.nextInt();
        notification.setANCSId(convertToByteId(id));
        notification.setIdInteger(id);

        notification.setCategory(NotificationFilters.Category.LOCATION);
        notification.setAppName("com.google.Maps");
        notification.setTitle("Navigation Guidance");

        notification.setANCSDate(System.currentTimeMillis());

        return notification;
    }

    /**
     * Splits the int big-endian: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four bytes of -1,
     * because each cast keeps only the low eight bits of the shifted value.
     */
    private static byte[] convertToByteId(int id) {
        byte[] byteId = new byte[4];
        byteId[0] = (byte)(id >> 24);
        byteId[1] = (byte)(id >> 16);
        byteId[2] = (byte)(id >> 8);
        byteId[3] = (byte)(id);

        return byteId;
    }

    /**
     * Sets the unknown action and keeps the whole original message as target; lowerMessage is not
     * read.
     */
    private static void parseUnknownInstruction(String message, NavigationNotification navigationNotification, String lowerMessage) {
        navigationNotification.action = NavigationNotification.NAV_ACTION_UNKNOW;
        navigationNotification.target = message;
    }

    /**
     * Maps "left" and "right" to D_LEFT and D_RIGHT, and any other text to D_STRAIGHT; the
     * argument must not be null, since a switch on a null String throws.
     */
    private static int parseDirection(String direction) {
        int computedDirection = NavigationNotification.D_STRAIGHT;

        switch(direction) {
            case "left":
                computedDirection = NavigationNotification.D_LEFT;
                break;

            case "right":
                computedDirection = NavigationNotification.D_RIGHT;
                break;
        }

        return computedDirection;
    }

    /**
     * Fills a newly created record from a successful match; message is the trimmed original text
     * and lowerMessage the lowercase copy that the matcher ran on.
     */
    private interface NavigationParser {

        void parse(Matcher matcher, NavigationNotification notification, String message, String lowerMessage);
    }

    /**
     * Reads left or right from one capture group and stores it with a fixed action. group is that
     * group's index: 1 for most patterns, 2 for "take the (.+) (left|right)", where "take the next
     * left" gives group 1 "next" and group 2 "left".
     */
    private static class DirectionParser implements NavigationParser {

        final int action;
        final int group;

        DirectionParser(int action, int group) {
            this.action = action;
            this.group = group;
        }

        @Override
        public void parse(Matcher matcher, NavigationNotification navigationNotification, String message, String lowerMessage) {
            ALog.d("Navigation=PARSE, Message='%s', Match=DIRECTION", message);
            navigationNotification.action = this.action;
            String direction = matcher.group(this.group);
            navigationNotification.direction = parseDirection(direction);
            navigationNotification.target = message;
        }
    }

    /**
     * Sets A_ROUND with a direction taken from the instruction: continue straight gives
     * D_STRAIGHT, exits 1 and 2 give D_RIGHT, and any other exit number gives D_LEFT.
     */
    private static class RoundaboutParser implements NavigationParser {

        @Override
        public void parse(Matcher matcher, NavigationNotification navigationNotification, String message, String lowerMessage) {
            int direction;
            ALog.d("Navigation=PARSE, Message='%s', Match=ROUNDABOUT", message);
            String exitOrContinue = matcher.group(1);

            if ("continue straight".equals(exitOrContinue)) {
                direction = NavigationNotification.D_STRAIGHT;
            } else {

                // Group 3 holds the digits of forms like "3rd" and is null for the word forms;
                // e.g. "take the 3rd exit" gives "3", which falls to D_LEFT.
                String directionString = matcher.group(3);
                if (directionString != null) {
                    int exitNumber = Integer.parseInt(directionString);
                    switch (exitNumber) {
                        case 1:
                        case 2:
                            direction = NavigationNotification.D_RIGHT;
                            break;
                        default:
                            direction = NavigationNotification.D_LEFT;
                    }
                } else {
                    // The numeric branch took no part, so group 2 is first, second or third;
                    // "third" falls to the default D_LEFT.
                    final String ordinalNumber = matcher.group(2);
                    switch (ordinalNumber) {
                        case "first":
                            direction = NavigationNotification.D_RIGHT;
                            break;
                        case "second":
                            direction = NavigationNotification.D_RIGHT;
                            break;
                        default:
                            direction = NavigationNotification.D_LEFT;
                            break;
                    }
                }
            }

            navigationNotification.action = NavigationNotification.A_ROUND;
            navigationNotification.direction = direction;
            navigationNotification.target = message;
        }
    }

    /**
     * Applies a fixed action and direction whatever the match holds; the one-argument form uses
     * D_NONE for patterns whose text names no side.
     */
    private static class ConstantParser implements NavigationParser {

        final int action;
        final int direction;

        ConstantParser(int action) {
            this(action, NavigationNotification.D_NONE);
        }

        ConstantParser(int action, int direction) {
            this.action = action;
            this.direction = direction;
        }

        @Override
        public void parse(Matcher matcher, NavigationNotification navigationNotification, String message, String lowerMessage) {
            ALog.d("Navigation=PARSE, Message='%s', Match=CONSTANT", message);
            navigationNotification.action = this.action;
            navigationNotification.direction = this.direction;
            navigationNotification.target = message;
        }
    }

}
