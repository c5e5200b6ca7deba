/*
 * Fluent builder for RemindMeLaterRule. It covers the rule's own how and reminderTriggerContext
 * plus categories, context, the enabled flag, the object id and the version. The static factory is
 * the only way to get one, and each setter stores a value and returns the builder. but() copies
 * all seven values into a new builder, and build sets them on a fresh rule. Lists are passed by
 * reference throughout, never copied.
 */
package com.galteria.data.object.assistant.rule;

import java.util.List;

public class RemindMeLaterRuleBuilder {
    private List<String> how;
    private List<ContextContainer> reminderTriggerContext;
    private List<String> categories;
    private List<ContextContainer> context;
    private boolean enabled;
    private String objectId;
    /**
     * By default the version is 0 and enabled is false, and all other fields start null.
     */
    private long versionNumber = 0;

    private RemindMeLaterRuleBuilder() {
    }

    public static RemindMeLaterRuleBuilder aRemindMeLaterRule() {
        return new RemindMeLaterRuleBuilder();
    }

    public RemindMeLaterRuleBuilder setHow(List<String> how) {
        this.how = how;
        return this;
    }

    public RemindMeLaterRuleBuilder setReminderTriggerContext(List<ContextContainer> reminderTriggerContext) {
        this.reminderTriggerContext = reminderTriggerContext;
        return this;
    }

    public RemindMeLaterRuleBuilder setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public RemindMeLaterRuleBuilder setContext(List<ContextContainer> context) {
        this.context = context;
        return this;
    }

    public RemindMeLaterRuleBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public RemindMeLaterRuleBuilder setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public RemindMeLaterRuleBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public RemindMeLaterRuleBuilder but() {
        // The new builder shares the same list instances, so mutating a list obtained from one
        // builder changes rules built by both.
        return aRemindMeLaterRule().setHow(how).setReminderTriggerContext(reminderTriggerContext).setCategories(categories).setContext(context).setEnabled(enabled).setObjectId(objectId).setVersionNumber(versionNumber);
    }

    /**
     * Each call creates a distinct rule, so repeated builds from one builder give separate objects
     * that share the same lists.
     */
    public RemindMeLaterRule build() {
        RemindMeLaterRule remindMeLaterRule = new RemindMeLaterRule();
        remindMeLaterRule.setHow(how);
        remindMeLaterRule.setReminderTriggerContext(reminderTriggerContext);
        remindMeLaterRule.setCategories(categories);
        remindMeLaterRule.setContext(context);
        remindMeLaterRule.setEnabled(enabled);
        remindMeLaterRule.setObjectId(objectId);
        remindMeLaterRule.setVersionNumber(versionNumber);
        return remindMeLaterRule;
    }
}
