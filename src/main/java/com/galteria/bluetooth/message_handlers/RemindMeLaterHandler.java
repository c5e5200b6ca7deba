/*
 * Turns incoming remind-me-later requests into stored reminders and later replays them to the
 * watch. handle dispatches on the payload type. A RemindMeLaterAction looks up the original
 * StreamItem, matches it against the active remind-me-later rules under the current contexts,
 * saves an ActiveRemindMeLater holding the trigger contexts of every matching rule, and reports
 * the new reminder count. An ActionTriggerAllRemindMeLaterActions re-sends the notification of
 * every stored reminder and deletes each stored entry. Both paths read and write through the
 * ContentResolver given at construction, while the Context is used only to enqueue outgoing
 * messages.
 */
package com.galteria.bluetooth.message_handlers;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.communication.actions.ActionTriggerAllRemindMeLaterActions;
import com.galteria.communication.actions.RemindMeLaterAction;
import com.galteria.communication.messages.Message;
import com.galteria.communication.messages.MessageBuilder;
import com.galteria.communication.messages.handlers.MessageHandler;
import com.galteria.communication.notifications.NotificationContract;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.assistant.rule.ContextContainer;
import com.galteria.data.object.assistant.rule.RemindMeLaterRule;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RemindMeLaterUtils;

import java.util.ArrayList;
import java.util.List;

public class RemindMeLaterHandler implements MessageHandler {
    private Context mContext;
    private ContentResolver mContentResolver;

    public RemindMeLaterHandler(Context context, ContentResolver contentResolver) {
        mContext = context;
        mContentResolver = contentResolver;
    }

    @Override
    public boolean canHandle(Message message) {
        if (message.getPayload() instanceof RemindMeLaterAction) {
            ALog.d("Instance of RemindMeLaterAction");
        }

        if (message.getPayload() instanceof ActionTriggerAllRemindMeLaterActions) {
            ALog.d("Instance of ActionTriggerAllRemindMeLaterActions");
        }

        return (message.getPayload() instanceof RemindMeLaterAction || message.getPayload() instanceof ActionTriggerAllRemindMeLaterActions);
    }

    @Override
    public void handle(Context context, Message message) {
        // Relies on canHandle having been checked first; any other payload falls through to the
        // error log and nothing else happens.
        if (message.getPayload() instanceof RemindMeLaterAction) {
            ALog.d("Remind me later action received");
            onRemindMeLaterActionReceived((RemindMeLaterAction)message.getPayload());
        } else if (message.getPayload() instanceof ActionTriggerAllRemindMeLaterActions) {
            ALog.d("Trigger all remind me later actions received");
            onTriggerAllremindMeLaterActions();
        } else {
            ALog.e("Unable to handle message, this should never happen.");
        }
    }

    @Override
    public void register() {

    }

    @Override
    public void unregister() {

    }

    /**
     * Returns without storing anything when the notification id has no original StreamItem, or
     * when no matching rule covers the item's category, because no trigger contexts are collected
     * in that case.
     */
    private void onRemindMeLaterActionReceived(RemindMeLaterAction remindMeLaterAction) {
        ALog.v("onRemindMeLaterActionReceived");

        StreamItem streamItem = (StreamItem)NotificationContract.Notifications.originalNotificationForId(mContentResolver, remindMeLaterAction.getNotificationId());
        if (streamItem == null) {
            ALog.d("Trying to create a remind me later but the StreamItem was not found.");
            return;
        }

        // Find which category the notification matches, get the category string, and store it.
        String streamItemCategoryTag = streamItem.getNotificationCategory().toTag();
        ALog.v("streamItemCategoryTag: %s", streamItemCategoryTag);

        // Get all the rules in order to determine the remind me reminders the user wants.
        List<? extends Rule> allRemindMeLaterRules = RemindMeLaterRule.getAllRemindMeLaterRules(mContentResolver);

        // Locations other than home or work are treated as unknown when matching rules.
        List<PersonalAssistantContext> context = PersonalAssistantContext.allRecords(mContentResolver);
        // The index only advances once the current record is acceptable: a location such as "gym"
        // is rewritten to "unknown", the same index is checked again, now matches, and j moves on.
        // Only the in-memory list used for matching is changed; this method does not save it.
        for (int j = 0; j < context.size(); ) {
            if (context.get(j).getContextName().equals("location")) {
                String location = context.get(j).getContextValue();
                if (location.equals("home") || location.equals("work") ||
                        location.equals("unknown")) {
                    j++;
                } else {
                    context.get(j).setContextValue("unknown");
                }
            } else {
                j++;
            }
        }

        List<? extends Rule> matching = Rule.activeRulesMatchingContexts(allRemindMeLaterRules, context);

        ArrayList<ContextContainer> reminderTriggerContext = new ArrayList<>();

        for (Rule rule : matching) {
            List<String> ruleCategories = ((RemindMeLaterRule) rule).getCategories();
            for (String ruleCategory : ruleCategories) {
                ALog.v("   ruleCategory: %s", ruleCategory);
            }
            // A rule applies when its categories include the literal "all" or the item's category
            // tag; trigger contexts from every applicable rule are merged, so two matching rules
            // with two contexts each yield four entries, duplicates included.
            if (ruleCategories.contains("all") || ruleCategories.contains(streamItemCategoryTag)) {
                reminderTriggerContext.addAll(((RemindMeLaterRule)rule).getReminderTriggerContext());
            }
        }

        // An empty list means no rule applies, so no reminder is saved and no reply is sent.
        if (reminderTriggerContext.size() > 0) {
            createActiveRemindMeLater(streamItem, reminderTriggerContext);
        }
    }

    private void createActiveRemindMeLater(StreamItem streamItem, List<ContextContainer> reminderTriggerContext) {
        ALog.v("       Creating remind for notification %s - %s", streamItem.getNotificationId(), streamItem.getOverviewTopText());
        for (ContextContainer oneContainer : reminderTriggerContext) {
            ALog.v("           trigger context: %s - %s", oneContainer.name, oneContainer.value);
        }
        // Create a new active remind me later item and store it.
        ActiveRemindMeLater activeRemindMeLater = new ActiveRemindMeLater(streamItem.getNotificationId(), reminderTriggerContext, streamItem.getNotificationCategory(), null);
        activeRemindMeLater.save(mContentResolver);

        // Notify the user by sending a simple remind me later response
        int numberOfActiveRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(mContentResolver).size();
        String messageText;
        // The count is read after the save, so it reflects the store as it now stands; 1 gives the
        // singular text, while 0, 2 or more use the plural form, e.g. 3 gives "You have 3 active
        // reminders".
        if (numberOfActiveRemindMeLaters == 1) {
            messageText = String.format("You have 1 active reminder");
        } else {
            messageText = String.format("You have %s active reminders", numberOfActiveRemindMeLaters);
        }
        Message responseMessage = RemindMeLaterUtils.getRemindMeLaterMessage(messageText, messageText);
        RequestManager.enqueueRequest(mContext, responseMessage);
    }

    /**
     * Each stored reminder is shown before it is deleted by notification id; the delete also
     * happens when showNotification finds no StreamItem, so such a reminder is removed without
     * being shown.
     */
    private void onTriggerAllremindMeLaterActions() {
        List<ActiveRemindMeLater> activeRemindMeLaters = ActiveRemindMeLater.activeRemindMeLaters(mContentResolver);
        for (ActiveRemindMeLater activeRemindMeLater : activeRemindMeLaters) {
            ALog.v("activeRemindMeLater for notification %s", activeRemindMeLater.getNotificationId());
            showNotification(activeRemindMeLater.getNotificationId());
            ActiveRemindMeLater.delete(mContentResolver, activeRemindMeLater.getNotificationId());
        }
    }

    /**
     * Re-sends the original item to the watch, set to launch its detail view and vibrate once; a
     * missing item is only logged.
     */
    private void showNotification(String notificationId) {
        StreamItem streamItem = (StreamItem)NotificationContract.Notifications.originalNotificationForId(mContentResolver, notificationId);
        if (streamItem != null) {
            streamItem.setDisplayType(StreamItem.DisplayType.LAUNCH_DETAIL);
            streamItem.setVibrationType(StreamItem.VibrationType.ONCE);
            Message responseMessage = new MessageBuilder().setPayload(streamItem).setAction(Message.Action.CREATE_OR_UPDATE).setSource("watch").setDestination("watch").build();
            RequestManager.enqueueRequest(mContext, responseMessage);
        } else {
            ALog.d("Trying to trigger a remind me later but the StreamItem was not found.");
        }
    }
}
