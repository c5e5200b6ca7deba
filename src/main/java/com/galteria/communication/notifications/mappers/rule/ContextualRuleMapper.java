package com.galteria.communication.notifications.mappers.rule;

import android.content.ContentResolver;
import android.content.Context;

import com.galteria.communication.notifications.mappers.AssistantMapper;
import com.galteria.communication.notifications.new_notifications.StreamItemBuilder;
import com.galteria.data.object.assistant.rule.Rule;

/**
 * A contextual rule mapper contains a rule and a content resolver. For each received rule, a ContextualRuleMapper
 * holds the rule and applies it to the stream items it maps. Note it is an abstract class. For a more detailed
 * example, check {@link com.galteria.communication.notifications.mappers.rule.SilenceNotificationRuleMapper}
 */
public abstract class ContextualRuleMapper<E extends Rule> implements AssistantMapper {

    E rule;
    Context context;
    ContentResolver contentResolver;

    public E getRule() {
        return rule;
    }

    /**
     * context must not be null. Its content resolver is captured once here for subclasses to use.
     */
    public ContextualRuleMapper(Context context, E rule) {
        this.context = context;
        this.rule = rule;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * The second argument is ignored; only the builder is passed on to the rule check.
     */
    @Override
    public void map(StreamItemBuilder streamItemBuilder, Object obj) {
        contextMatchedApplyRule(streamItemBuilder);
    }

    @Override
    public String toString() {
        return "ContextualRuleMapper{" + ", rule=" + rule + '}';
    }

    protected abstract void contextMatchedApplyRule(StreamItemBuilder streamItemBuilder);
}
