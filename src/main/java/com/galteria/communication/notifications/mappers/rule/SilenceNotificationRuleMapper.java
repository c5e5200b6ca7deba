package com.galteria.communication.notifications.mappers.rule;

import android.content.Context;

import com.galteria.communication.notifications.NotificationFilters;
import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.ActiveRemindMeLater;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.data.object.user.FavoriteContacts;
import com.galteria.data.object.user.OlioContact;
import com.galteria.server.RequestManager;
import com.galteria.util.ALog;
import com.galteria.util.RemindMeLaterUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * A rule mapper for {@link com.galteria.data.object.assistant.rule.SilenceNotificationsRule}, which silences
 * notifications matching the rule, unless they come from a VIP contact and the rule excepts VIPs. If the rule asks
 * for a reminder, the notification is hidden and an active remind-me-later is recorded.
 */
public class SilenceNotificationRuleMapper extends NotificationCategoryContextualRuleMapper {

    public SilenceNotificationRuleMapper(Context context, SilenceNotificationsRule rule) {
        super(context, rule);
    }

    /**
     * A VIP match returns before anything is changed, so the item is neither silenced nor turned
     * into a reminder.
     */
    @Override
    protected void categoryMatchedApplyRule(StreamItemBuilder streamItem) {
       /* If the rule exception contains VIP call, then for each of the saved favorite(VIP) contacts,
        * check and see if the notification contains the name of VIP contact
        */
        if (rule.getExceptions() != null && rule.getExceptions().contains("vip")) {
            for (OlioContact favoriteContact : FavoriteContacts.get(contentResolver).getFavoriteContacts()) {
                // The builder is built again for each contact to read the overview text.
                String overviewText = streamItem.build().getOverviewTopText();
                if (overviewText != null && favoriteContact != null) {
                    // Build the full name from whichever of first and last name are available
                    String fName = (favoriteContact.getFirstName() != null) ? favoriteContact.getFirstName() : "";
                    String lName = (favoriteContact.getLastName() != null) ? favoriteContact.getLastName() : "";
                    // For example, first name "Ann" with a null last name gives "Ann". Both null
                    // gives "", and that contact is skipped.
                    String contactFullName = (fName + " " + lName).trim();
                    if (!contactFullName.isEmpty()) {
                        // A contact matches on either getName() or the built full name, ignoring
                        // case. StringUtils returns false when either string is null.
                        if (StringUtils.containsIgnoreCase(overviewText, favoriteContact.getName()) ||
                                StringUtils.containsIgnoreCase(overviewText, contactFullName)) {
                            ALog.d("SilenceNotificationRuleMapper: rule mapper hit the VIP exception, do not set silent");
                            return;
                        }
                    }
                }
            }
        }

        // Set the notification to be silent
        ALog.d("SilenceNotificationRuleMapper: Rule mapper, setting this notification to silent");
        // Silencing comes before the reminder check, so a reminder is only created for an item
        // that is also silenced.
        streamItem.setSilenced();

        // Remind case, check the rule whether it contains the "remind" string.
        if (rule.getRemind() != null && rule.getRemind().contains("remind")) {
            ALog.e("SilenceNotificationRuleMapper: has a remind");
            // With a reminder the item is also hidden from display.
            streamItem.setDisplayType(StreamItem.DisplayType.NONE);
            String notificationId = streamItem.build().getNotificationId();
            NotificationFilters.Category category = streamItem.build().getNotificationCategory();

            ActiveRemindMeLater reminder = new ActiveRemindMeLater(notificationId, null, category, rule.getObjectId
                    ());
            reminder.save(contentResolver);

            // count the active remind-me-laters for the message text
            int numOfActiveReminders = ActiveRemindMeLater.activeRemindMeLaters(contentResolver).size();
            String reminderString;

            // Exactly one reminder gets the singular wording. 0 and all other counts use the
            // plural form.
            if (numOfActiveReminders == 1) {
                reminderString = String.format("You have 1 active reminder");
            } else {
                reminderString = String.format("You have %s active reminders", numOfActiveReminders);
            }

            // Enqueue the remind-me-later message
            RequestManager.enqueueRequest(context, RemindMeLaterUtils.getRemindMeLaterMessage(reminderString,
                    reminderString));
        }
    }

    @Override
    public String toString() {
        return "SilenceNotificationRuleMapper{} " + super.toString();
    }
}
