package com.galteria.communication.notifications.mappers.rule;

import android.content.Context;

import com.galteria.communication.notifications.mappers.AssistantMapper;
import com.galteria.data.object.assistant.rule.Rule;
import com.galteria.data.object.assistant.rule.SilenceNotificationsRule;

/**
 * This is a factory class for rule mappers. A rule has a rule type, implying a specific kind of action the rule should
 * perform. A mapper will contain the corresponding rule and context. To learn more about this, check {@link
 * com.galteria.data.object.assistant.rule.Rule}, and {@link
 * com.galteria.communication.notifications.mappers.rule.SilenceNotificationRuleMapper}
 */
public class RuleMapperFactory {

    /**
     * Only SilenceNotificationsRule instances get a mapper. Any other rule, including null, yields
     * null, which callers must handle.
     */
    public static AssistantMapper mapperForRule(Rule rule, Context context) {
        if (rule instanceof SilenceNotificationsRule) {
            return new SilenceNotificationRuleMapper(context, (SilenceNotificationsRule) rule);
        } else {
            return null;
        }
    }
}
