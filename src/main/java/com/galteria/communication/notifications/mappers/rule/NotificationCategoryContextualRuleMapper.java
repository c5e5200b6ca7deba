package com.galteria.communication.notifications.mappers.rule;

import android.content.Context;

import com.galteria.communication.notifications.new_notifications.StreamItem;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;
import com.galteria.util.ALog;

import java.util.Arrays;

/**
 * This mapper is for a {@link com.galteria.data.object.assistant.rule.SilenceNotificationsRule}. It applies the rule to
 * any notification whose category is in the rule's category list, or to all notifications if the list contains "all".
 */
public abstract class NotificationCategoryContextualRuleMapper extends ContextualRuleMapper<SilenceNotificationsRule> {

    public NotificationCategoryContextualRuleMapper(Context context, SilenceNotificationsRule rule) {
        super(context, rule);
    }

    protected abstract void categoryMatchedApplyRule(StreamItemBuilder streamItemBuilder);

    /**
     * Matching order: a null category list never matches. "all" matches every item, including one
     * with no category. Otherwise the item's category tag must be in the list.
     */
    protected void contextMatchedApplyRule(StreamItemBuilder streamItemBuilder) {
        // build() is used only to read fields. The rule is applied to the builder itself, so
        // changes stay on the item being assembled.
        StreamItem streamItem = streamItemBuilder.build();
        ALog.d("Inside contextMatchedApplyRule");
        // if the notification is null then it does not do anything
        if (streamItem == null) {
            // A null build result skips the rule and leaves the item unchanged.
            ALog.d("cannot match context for rule. StreamItem null");
        } else {
            if (rule.getCategories() == null) {
                ALog.d("Rule categories are null");
            } else {
                ALog.d("Categories are not null and they are: %s", Arrays.toString(rule.getCategories().toArray()));
            }

            // if the rule's category includes "all", it applies the filter
            if (rule.getCategories() != null && rule.getCategories().contains("all")) {
                ALog.d("Rule matched all notifications. Apply.");
                categoryMatchedApplyRule(streamItemBuilder);

                // if the rule's categories contains the stream item's notification category, it applies the filter
            } else if ((rule.getCategories() != null) && (streamItem.getNotificationCategory() != null) &&
                    rule.getCategories().contains(streamItem.getNotificationCategory().toTag())) {
                ALog.d("Rule matched categories. Apply.");
                categoryMatchedApplyRule(streamItemBuilder);
            }
        }
    }

    @Override
    public String toString() {
        return "NotificationCategoryContextualRuleMapper{} " + super.toString();
    }
}
