/*
 * Builds a watch-to-watch CREATE_OR_UPDATE Message whose payload is a reminders stream item on the
 * later stream, using the caller's texts as overview bottom text and detail text.
 */
package com.galteria.util;

import com.galteria.communication.actions.ActionTriggerAllRemindMeLaterActions;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;

import java.util.Calendar;

public class RemindMeLaterUtils {

    /**
     * Each call builds a new Message; the item always carries notification id
     * "laterStreamRemindMeLaterId" and the current time as its creation date.
     */
    public static Message getRemindMeLaterMessage (String overViewBottomText, String detailsText){

        // Becomes the payload of the dismiss-action message set on the item below, with the title
        // "Show all".
        ActionTriggerAllRemindMeLaterActions actionTriggerAllRemindMeLaterActions = new ActionTriggerAllRemindMeLaterActions();
        actionTriggerAllRemindMeLaterActions.setTitle("Show all");

        // The item is set with VibrationType NONE, DisplayType LAUNCH_NONE and the REMINDER
        // category.
        StreamItemBuilder remindMeLaterBuilder = new StreamItemBuilder();
        StreamItem remindMeLaterStreamItem = remindMeLaterBuilder
                .setDateCreated(Calendar.getInstance().getTime())
                .setOverviewTopText("REMINDERS")
                .setOverviewBottomText(overViewBottomText)
                .setDetailTitle("REMINDERS")
                .setDetailText(detailsText)
                .setStreamType(StreamItem.StreamType.LATER)
                .setVibrationType(StreamItem.VibrationType.NONE)
                .setDisplayType(StreamItem.DisplayType.LAUNCH_NONE)
                .setNotificationCategory(NotificationFilters.Category.REMINDER)
                .setNotificationId("laterStreamRemindMeLaterId")
                .setDismissAction(new MessageBuilder()
                        .setAction(Message.Action.CREATE_OR_UPDATE)
                                .setDestination("watch")
                                .setSource("watch")
                                .setPayload(actionTriggerAllRemindMeLaterActions)
                                .build())
                .build();

        // The outer message wraps the item with the same action, destination and source as the
        // dismiss message nested inside it.
        MessageBuilder messageBuilder = new MessageBuilder();
        Message message = messageBuilder
                .setAction(Message.Action.CREATE_OR_UPDATE)
                .setDestination("watch")
                .setSource("watch")
                .setPayload(remindMeLaterStreamItem)
                .build();

        return message;
    }
}
