/*
 * Assembles ActivityTime objects through chained setters: anActivityTime() starts a builder, each
 * setter records one value and returns the same builder, and build() copies every recorded value
 * into a new ActivityTime. All seven day flags start true, so an activity applies to every day
 * unless a day is switched off. The name starts null, and start and end start at 0. but() forks
 * the current state into a separate builder, so variants can be derived without altering the
 * original.
 */
package com.galteria.data.object.user;

public class ActivityTimeBuilder {
    private String name;
    private int start;
    private int end;
    /**
     * Day flags default to true, and only days explicitly set false are excluded; for example,
     * setOnSaturday(false).setOnSunday(false) leaves the five weekdays on.
     */
    private boolean onMonday = true;
    private boolean onTuesday = true;
    private boolean onWednesday = true;
    private boolean onThursday = true;
    private boolean onFriday = true;
    private boolean onSaturday = true;
    private boolean onSunday = true;

    /**
     * Private, so builders are only obtained through anActivityTime().
     */
    private ActivityTimeBuilder() {
    }

    public static ActivityTimeBuilder anActivityTime() {
        return new ActivityTimeBuilder();
    }

    public ActivityTimeBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ActivityTimeBuilder setStart(int start) {
        this.start = start;
        return this;
    }

    public ActivityTimeBuilder setEnd(int end) {
        this.end = end;
        return this;
    }

    public ActivityTimeBuilder setOnMonday(boolean onMonday) {
        this.onMonday = onMonday;
        return this;
    }

    public ActivityTimeBuilder setOnTuesday(boolean onTuesday) {
        this.onTuesday = onTuesday;
        return this;
    }

    public ActivityTimeBuilder setOnWednesday(boolean onWednesday) {
        this.onWednesday = onWednesday;
        return this;
    }

    public ActivityTimeBuilder setOnThursday(boolean onThursday) {
        this.onThursday = onThursday;
        return this;
    }

    public ActivityTimeBuilder setOnFriday(boolean onFriday) {
        this.onFriday = onFriday;
        return this;
    }

    public ActivityTimeBuilder setOnSaturday(boolean onSaturday) {
        this.onSaturday = onSaturday;
        return this;
    }

    public ActivityTimeBuilder setOnSunday(boolean onSunday) {
        this.onSunday = onSunday;
        return this;
    }

    /**
     * Returns a new builder carrying the same ten values; later setter calls on either builder
     * leave the other unchanged.
     */
    public ActivityTimeBuilder but() {
        return anActivityTime().setName(name).setStart(start).setEnd(end).setOnMonday(onMonday).setOnTuesday(onTuesday).setOnWednesday(onWednesday).setOnThursday(onThursday).setOnFriday(onFriday).setOnSaturday(onSaturday).setOnSunday(onSunday);
    }

    /**
     * Each call creates a fresh ActivityTime, so one builder can produce several independent
     * objects. Values are passed through unchecked, so start may exceed end.
     */
    public ActivityTime build() {
        ActivityTime activityTime = new ActivityTime();
        activityTime.setName(name);
        activityTime.setStart(start);
        activityTime.setEnd(end);
        activityTime.setOnMonday(onMonday);
        activityTime.setOnTuesday(onTuesday);
        activityTime.setOnWednesday(onWednesday);
        activityTime.setOnThursday(onThursday);
        activityTime.setOnFriday(onFriday);
        activityTime.setOnSaturday(onSaturday);
        activityTime.setOnSunday(onSunday);
        return activityTime;
    }
}
