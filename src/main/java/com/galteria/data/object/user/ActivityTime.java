/*
 * Value holder for a named daily span with a start, an end and one on/off flag per weekday, set
 * through the no-argument constructor and setters and compared by every field, name included.
 */
package com.galteria.data.object.user;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A named span of the day (start to end) and the weekdays it applies to. Kept in ActivityTimes
 * under its normalized name.
 */
public class ActivityTime implements Serializable {

    /**
     * Keep this fixed, or previously serialized instances will no longer deserialize.
     */
    private static final long serialVersionUID = 6085714235916478925L;

    private String name;
    /**
     * start and end are stored as given; nothing in this class fixes their unit, checks their
     * range or requires start to come before end.
     */
    private int start;
    private int end;
    /**
     * The seven weekday flags are independent and all start false, so a fresh instance applies to
     * no day until at least one of their setters is called.
     */
    private boolean onMonday;
    private boolean onTuesday;
    private boolean onWednesday;
    private boolean onThursday;
    private boolean onFriday;
    private boolean onSaturday;
    private boolean onSunday;

    public ActivityTime() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isOnMonday() {
        return onMonday;
    }

    public void setOnMonday(boolean onMonday) {
        this.onMonday = onMonday;
    }

    public boolean isOnTuesday() {
        return onTuesday;
    }

    public void setOnTuesday(boolean onTuesday) {
        this.onTuesday = onTuesday;
    }

    public boolean isOnWednesday() {
        return onWednesday;
    }

    public void setOnWednesday(boolean onWednesday) {
        this.onWednesday = onWednesday;
    }

    public boolean isOnThursday() {
        return onThursday;
    }

    public void setOnThursday(boolean onThursday) {
        this.onThursday = onThursday;
    }

    public boolean isOnFriday() {
        return onFriday;
    }

    public void setOnFriday(boolean onFriday) {
        this.onFriday = onFriday;
    }

    public boolean isOnSaturday() {
        return onSaturday;
    }

    public void setOnSaturday(boolean onSaturday) {
        this.onSaturday = onSaturday;
    }

    public boolean isOnSunday() {
        return onSunday;
    }

    public void setOnSunday(boolean onSunday) {
        this.onSunday = onSunday;
    }

    /**
     * Equal only when the name, both times and all seven weekday flags match, so two spans with
     * the same times and days but different names are not equal; a null name equals only another
     * null name.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            ActivityTime that = (ActivityTime) o;
            result = new EqualsBuilder()
                    .append(start, that.start)
                    .append(end, that.end)
                    .append(onMonday, that.onMonday)
                    .append(onTuesday, that.onTuesday)
                    .append(onWednesday, that.onWednesday)
                    .append(onThursday, that.onThursday)
                    .append(onFriday, that.onFriday)
                    .append(onSaturday, that.onSaturday)
                    .append(onSunday, that.onSunday)
                    .append(name, that.name)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal spans hash the same; changing any
        // field after the instance has gone into a hash set or map changes its hash and leaves it
        // in the wrong bucket.
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(start)
                .append(end)
                .append(onMonday)
                .append(onTuesday)
                .append(onWednesday)
                .append(onThursday)
                .append(onFriday)
                .append(onSaturday)
                .append(onSunday)
                .toHashCode();
    }
}
