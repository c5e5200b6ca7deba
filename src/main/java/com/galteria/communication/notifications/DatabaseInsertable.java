/*
 * Contract for items written to the notification database: filter fields (creation date, package,
 * ID, category), stream vibration and display settings, priority, and a serialized byte form.
 */
package com.galteria.communication.notifications;

import com.galteria.communication.notifications.new_notifications.StreamItem;

import java.util.Date;

public interface DatabaseInsertable {
    //Filterable
    Date getDateCreated();

    String getPackage();

    String getNotificationId();

    NotificationFilters.Category getNotificationCategory();

    //Streamable
    StreamItem.VibrationType getVibrationType();

    StreamItem.DisplayType getDisplayType();

    int getPriority();

    byte[] encodeWithSerialization();

}
