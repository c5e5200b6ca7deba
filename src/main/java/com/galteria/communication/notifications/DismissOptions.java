/*
 * Plain mutable holder for the tag, numeric ID and package name that together identify a
 * notification to cancel.
 */
package com.galteria.communication.notifications;

/**
 * Class to hold the notification cancellation options
 */
public class DismissOptions {
    public String tag;
    public int notificationId;
    public String packageName;

    public DismissOptions(String tag, int notificationId, String packageName) {
        this.tag = tag;
        this.notificationId = notificationId;
        this.packageName = packageName;
    }
}
