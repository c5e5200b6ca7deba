/*
 * Collects navigation fields into one NavigationNotification, which the constructor creates. Each
 * setter writes one field and returns the builder, so calls can be chained. build() hands back
 * that same instance rather than a copy.
 */
package com.galteria.communication.notifications;

public class NavigationNotificationBuilder {
    NavigationNotification navigationNotification;

    public NavigationNotificationBuilder() {
        navigationNotification = new NavigationNotification();
    }

    public NavigationNotificationBuilder setDirection(int direction) {
        navigationNotification.direction = direction;
        return this;
    }

    public NavigationNotificationBuilder setDistance(int distance) {
        navigationNotification.distance = distance;
        return this;
    }

    public NavigationNotificationBuilder setUnit(int unit) {
        navigationNotification.unit = unit;
        return this;
    }

    public NavigationNotificationBuilder setTarget(String target) {
        navigationNotification.target = target;
        return this;
    }

    public NavigationNotificationBuilder setTimestamp(long timestamp) {
        navigationNotification.timestamp = timestamp;
        return this;
    }

    /**
     * Later setter calls on this builder still change the object returned here, so use a fresh
     * builder for each notification.
     */
    public NavigationNotification build() {
        return navigationNotification;
    }

}
