/*
 * Assembles SilenceNotificationsRule instances step by step: each setter stores one value and
 * returns the same builder for chaining, and build copies the stored values onto a new rule. The
 * builder can be reused, since build creates a fresh rule on every call, and but starts a second
 * builder seeded from this one's values.
 */
package com.galteria.data.object.assistant.rule;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SilenceNotificationsRuleBuilder {
    private List<String> remind;
    private List<String> exceptions;
    private List<String> categories;
    private List<ContextContainer> context;
    private boolean enabled;
    private String id;
    /**
     * Starts at 0, so a rule built without calling setVersionNumber gets version 0.
     */
    private long versionNumber = 0;
    private boolean active;
    private boolean deletedKey;

    /**
     * Private so that instances come only from aSilenceNotificationsRule.
     */
    private SilenceNotificationsRuleBuilder() {
    }

    public static SilenceNotificationsRuleBuilder aSilenceNotificationsRule() {
        return new SilenceNotificationsRuleBuilder();
    }

    public SilenceNotificationsRuleBuilder setReminders(List<String> remind) {
        this.remind = remind;
        return this;
    }

    public SilenceNotificationsRuleBuilder setExceptions(List<String> exceptions) {
        this.exceptions = exceptions;
        return this;
    }

    public SilenceNotificationsRuleBuilder setCategories(List<String> categories) {
        this.categories = categories;
        return this;
    }

    public SilenceNotificationsRuleBuilder setContext(List<ContextContainer> context) {
        this.context = context;
        return this;
    }

    public SilenceNotificationsRuleBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public SilenceNotificationsRuleBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public SilenceNotificationsRuleBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public SilenceNotificationsRuleBuilder setActive(boolean active) {
        this.active = active;
        return this;
    }

    public SilenceNotificationsRuleBuilder setDeletedKey(boolean deletedKey) {
        this.deletedKey = deletedKey;
        return this;
    }

    public SilenceNotificationsRuleBuilder but() {
        // Carries over remind, exceptions, categories, context, enabled, id and version number
        // into the new builder; active and deletedKey start there at false.
        return aSilenceNotificationsRule().setReminders(remind).setExceptions(exceptions).setCategories(categories).setContext(context).setEnabled(enabled).setId(id).setVersionNumber(versionNumber);
    }

    /**
     * The remind, exceptions and context lists are handed over by reference, so later changes to
     * those lists show in the built rule; values never set stay null or false.
     */
    public SilenceNotificationsRule build() {
        SilenceNotificationsRule silenceNotificationsRule = new SilenceNotificationsRule();
        silenceNotificationsRule.setRemind(remind);
        silenceNotificationsRule.setExceptions(exceptions);
        silenceNotificationsRule.setCategories(categories);
        silenceNotificationsRule.setContext(context);
        silenceNotificationsRule.setEnabled(enabled);
        // The builder's id becomes the rule's object id, which is what getObjectId returns.
        silenceNotificationsRule.setObjectId(id);
        silenceNotificationsRule.setVersionNumber(versionNumber);
        silenceNotificationsRule.setActive(active);
        silenceNotificationsRule.setDeletedKey(deletedKey);
        return silenceNotificationsRule;
    }
}
