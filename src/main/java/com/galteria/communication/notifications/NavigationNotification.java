/*
 * Navigation step payload: a maneuver action, a turn direction, a distance with its unit, a target
 * text and a timestamp, all held in public mutable fields. It implements DatabaseInsertable with
 * fixed values (a constant ID and package, the LOCATION category, no vibration or display,
 * priority 0) and derives its creation date from the timestamp. The int constants give the allowed
 * codes, and the source-only annotations mark which field takes which set.
 */
package com.galteria.communication.notifications;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NavigationNotification extends MessagePayload implements Serializable, DatabaseInsertable {

    public static final String NAVIGATION_ID = "com.galteria.apps.NavigationItem.ID";

    public static final int D_NONE = 0;  // direction in : 4 bits
    public static final int D_STRAIGHT = 1;
    public static final int D_LEFT  = 2;
    public static final int D_RIGHT = 3;

    /**
     * SOURCE retention means the compiler drops the annotation; it documents the intended values
     * but enforces nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NavigationDirection {}

    /**
     * Action codes are multiples of 0x10 from 0x10 to 0xB0, so they occupy only the high four bits
     * of a byte and never overlap directions 0 to 3. OR-ing one of each, e.g. A_TURN | D_LEFT,
     * gives 0x22, and both parts can still be read back.
     */
    public static final int A_KEEP = 0x10; // action in : 4 bits
    public static final int A_TURN = 0x20;
    public static final int A_TAKE = 0x30;
    public static final int A_EXIT = 0x40;
    public static final int A_RAMP =  0x50;
    public static final int A_ROUND = 0x60;
    public static final int A_SPLIT = 0x80;
    public static final int A_MERGE = 0x70;
    public static final int A_SLIGHT = 0xA0;
    public static final int A_UTURN = 0x90;
    public static final int A_SHARP = 0xB0;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NavigationAction {}

    public static final int NAV_ACTION_STOP = 0;
    /**
     * 0xF0 sits in the same high nibble as the action codes but above all of them.
     */
    public static final int NAV_ACTION_UNKNOW = 0xF0;

    /**
     * Unit codes for the distance; NAV_UNIT_NONE is also the value an unset unit field holds.
     */
    public static final int NAV_UNIT_NONE = 0x00;
    public static final int NAV_UNIT_KILOMETERS = 0x01;
    public static final int NAV_UNIT_MILES = 0x02;

    @Retention(RetentionPolicy.SOURCE)
    public @interface NavigationUnit {}

    /**
     * Rebuilds instances through the inherited unpackParcel and supplies
     * NavigationNotification-typed arrays.
     */
    public static final Parcelable.Creator<MessagePayload> CREATOR
            = new Parcelable.Creator<MessagePayload>() {
        public MessagePayload createFromParcel(Parcel in) {
            return unpackParcel(in);
        }

        public MessagePayload[] newArray(int size) {
            return new NavigationNotification[size];
        }
    };

    /**
     * All fields start at Java defaults: action 0 (NAV_ACTION_STOP), direction 0 (D_NONE), unit 0
     * (NAV_UNIT_NONE) and timestamp 0.
     */
    public @NavigationAction int action;
    public @NavigationDirection int direction;
    public int distance;
    public @NavigationUnit int unit;
    public String target;
    public long timestamp;
    public String sourceId;

    @Override
    public String getNotificationId() {
        return NAVIGATION_ID;
    }

    /**
     * Treats timestamp as milliseconds since the epoch; an unset timestamp of 0 yields the epoch
     * itself.
     */
    @Override
    public Date getDateCreated() {
        return new Date(timestamp);
    }

    @Override
    public String getPackage() {
        return "com.galteria.apps.NavigationItem";
    }

    @Override
    public NotificationFilters.Category getNotificationCategory() {
        return NotificationFilters.Category.LOCATION;
    }

    @Override
    public StreamItem.VibrationType getVibrationType() {
        return StreamItem.VibrationType.NONE;
    }

    @Override
    public StreamItem.DisplayType getDisplayType() {
        return StreamItem.DisplayType.NONE;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;
        if (other == this)
            return true;
        if (other.getClass() != getClass())
            return false;
        NavigationNotification message = (NavigationNotification) other;
        // Compares the superclass state, action, direction, distance, unit, target and timestamp;
        // sourceId is not compared.
        return new EqualsBuilder().appendSuper(super.equals(other))
                .append(action, message.action)
                .append(direction, message.direction)
                .append(distance, message.distance)
                .append(unit, message.unit)
                .append(target, message.target)
                .append(timestamp, message.timestamp)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, without the superclass hash.
        return new HashCodeBuilder(13, 91)
                .append(action)
                .append(direction)
                .append(distance)
                .append(unit)
                .append(target)
                .append(timestamp)
                .toHashCode();
    }

}
