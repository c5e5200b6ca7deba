/*
 * Fluent builder that collects notification fields and copies them into a new ANCSNotification.
 * Each setter stores one value and returns the same builder so calls can be chained. build() can
 * be called repeatedly and makes a fresh object each time from the current values. Fields never
 * set stay null, or 0 for the two int fields.
 */
package com.galteria.communication.bluetooth.channel_messages;

import com.galteria.communication.notifications.NotificationFilters;

public class ANCSNotificationBuilder {
    private String title;
    private String subtitle;
    private String message;
    private NotificationFilters.Category category;
    private int idInteger;
    private String positiveActionLabel;
    private String negativeActionLabel;
    private int databaseId;
    private String appIdentifier;

    /**
     * The private constructor forces callers to start from anANCSNotification().
     */
    private ANCSNotificationBuilder() {
    }

    public static ANCSNotificationBuilder anANCSNotification() {
        return new ANCSNotificationBuilder();
    }

    public ANCSNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ANCSNotificationBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ANCSNotificationBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ANCSNotificationBuilder setCategory(NotificationFilters.Category category) {
        this.category = category;
        return this;
    }

    public ANCSNotificationBuilder setIdInteger(int idInteger) {
        this.idInteger = idInteger;
        return this;
    }

    public ANCSNotificationBuilder setPositiveActionLabel(String positiveActionLabel) {
        this.positiveActionLabel = positiveActionLabel;
        return this;
    }

    public ANCSNotificationBuilder setNegativeActionLabel(String negativeActionLabel) {
        this.negativeActionLabel = negativeActionLabel;
        return this;
    }

    public ANCSNotificationBuilder setAppIdentifier(String identifier) {
        this.appIdentifier = identifier;
        return this;
    }

    public ANCSNotificationBuilder setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
        return this;
    }

    /**
     * Returns a new builder holding all nine current values, so a variant can be changed without
     * altering this builder; the String and enum references are shared, not duplicated.
     */
    public ANCSNotificationBuilder but() {
        return anANCSNotification()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setMessage(message)
                .setCategory(category)
                .setIdInteger(idInteger)
                .setPositiveActionLabel(positiveActionLabel)
                .setNegativeActionLabel(negativeActionLabel)
                .setDatabaseId(databaseId)
                .setAppIdentifier(appIdentifier);
    }

    /**
     * Copies each field across with the notification's setters; the app identifier is stored
     * through setAppName, so the notification exposes it under that name.
     */
    public ANCSNotification build() {
        ANCSNotification aNCSNotification = new ANCSNotification();
        aNCSNotification.setTitle(title);
        aNCSNotification.setSubtitle(subtitle);
        aNCSNotification.setMessage(message);
        aNCSNotification.setCategory(category);
        aNCSNotification.setIdInteger(idInteger);
        aNCSNotification.setPositiveActionLabel(positiveActionLabel);
        aNCSNotification.setNegativeActionLabel(negativeActionLabel);
        aNCSNotification.setDatabaseId(databaseId);
        aNCSNotification.setAppName(appIdentifier);
        return aNCSNotification;
    }
}
