/*
 * Fluent builder for AutomaticReplyRule that also carries fields the rule gets through its setters
 * beyond its own three: context, the enabled flag, an id and a version number. Each setter stores
 * a value and returns the builder. but() forks a builder holding the same values, and build fills
 * a new rule through its setters.
 */
package com.galteria.data.object.assistant.rule;

import java.util.List;

public class AutomaticReplyRuleBuilder {
    private List<String> exceptions;
    private List<String> how;
    private String replyText;
    private List<ContextContainer> context;
    private boolean enabled;
    private String id;
    /**
     * Starts at 0, so an unset version builds a version-0 rule; enabled likewise defaults to
     * false.
     */
    private long versionNumber = 0;

    private AutomaticReplyRuleBuilder() {
    }

    public static AutomaticReplyRuleBuilder anAutomaticReplyRule() {
        return new AutomaticReplyRuleBuilder();
    }

    public AutomaticReplyRuleBuilder setExceptions(List<String> exceptions) {
        this.exceptions = exceptions;
        return this;
    }

    public AutomaticReplyRuleBuilder setHow(List<String> how) {
        this.how = how;
        return this;
    }

    public AutomaticReplyRuleBuilder setReplyText(String replyText) {
        this.replyText = replyText;
        return this;
    }

    public AutomaticReplyRuleBuilder setContext(List<ContextContainer> context) {
        this.context = context;
        return this;
    }

    public AutomaticReplyRuleBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AutomaticReplyRuleBuilder setId(String id) {
        this.id = id;
        return this;
    }

    public AutomaticReplyRuleBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public AutomaticReplyRuleBuilder but() {
        // The fork gets the same list instances, so mutating a list through one builder affects
        // rules built from either.
        return anAutomaticReplyRule().setExceptions(exceptions).setHow(how).setReplyText(replyText).setContext(context).setEnabled(enabled).setId(id).setVersionNumber(versionNumber);
    }

    /**
     * Each call creates a separate rule, so one builder can be reused to build several.
     */
    public AutomaticReplyRule build() {
        AutomaticReplyRule automaticReplyRule = new AutomaticReplyRule();
        automaticReplyRule.setExceptions(exceptions);
        automaticReplyRule.setHow(how);
        automaticReplyRule.setReplyText(replyText);
        automaticReplyRule.setContext(context);
        automaticReplyRule.setEnabled(enabled);
        // The builder's id is applied as the rule's object id.
        automaticReplyRule.setObjectId(id);
        automaticReplyRule.setVersionNumber(versionNumber);
        return automaticReplyRule;
    }
}
