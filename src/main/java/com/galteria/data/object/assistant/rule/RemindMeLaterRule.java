/*
 * A NotificationRule that records how a reminder is delivered and which contexts trigger it.
 * getAllRemindMeLaterRules narrows every stored rule to this type. When none exist, it falls back
 * to three built-in rules covering the home, work and unknown location contexts. equals and
 * hashCode add the how list to the inherited checks.
 */
package com.galteria.data.object.assistant.rule;

import android.content.ContentResolver;

import com.galteria.olios.model.record.SerializedRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class RemindMeLaterRule extends NotificationRule {
    private static final long serialVersionUID = -8286825873088751052L;
    public static final String TYPE_NAME = RemindMeLaterRule.class.getSimpleName();
    /**
     * Values meant for the how list; the default rules use HOW_REMINDER.
     */
    public static final String HOW_REMINDER = "reminder";
    public static final String HOW_SMS_REPLY = "sms";

    private List<String> how;
    private List<ContextContainer> reminderTriggerContext;

    public List<String> getHow() {
        return how;
    }

    public void setHow(List<String> how) {
        this.how = how;
    }

    public List<ContextContainer> getReminderTriggerContext() {
        return reminderTriggerContext;
    }

    public void setReminderTriggerContext(List<ContextContainer> reminderTriggerContext) {
        this.reminderTriggerContext = reminderTriggerContext;
    }

    /**
     * Walks Rule.getAllRules and keeps only RemindMeLaterRule instances, in their original order.
     * For example, stored rules [AutomaticReplyRule, RemindMeLaterRule, RemindMeLaterRule] yield
     * two rules. When none match, the three defaults are returned instead, so a returned list is
     * never empty.
     */
    public static List<RemindMeLaterRule> getAllRemindMeLaterRules(ContentResolver contentResolver){
        List<Rule> allRules = Rule.getAllRules(contentResolver);
        List<RemindMeLaterRule> remindMeLaterRules = new ArrayList<RemindMeLaterRule>();

        for (Rule rule : allRules) {
            if(rule instanceof RemindMeLaterRule){
                remindMeLaterRules.add((RemindMeLaterRule) rule);
            }
        }

        if (remindMeLaterRules.size() == 0){
            // The defaults are built anew on each call with random ids and are not stored here, so
            // two calls return rules with different ids. This list is also fixed-size, unlike the
            // ArrayList returned otherwise.
            remindMeLaterRules = getDefaultRules();
        }

        return remindMeLaterRules;
    }

    /**
     * Three enabled rules for category "all" using reminder delivery. Context home pairs with
     * trigger context work, context work pairs with home, and context unknown pairs with both home
     * and work. None sets a version, so each keeps the builder's 0.
     */
    private static List<RemindMeLaterRule> getDefaultRules(){
        return Arrays.asList(
                RemindMeLaterRuleBuilder.aRemindMeLaterRule()
                        .setCategories(Collections.singletonList("all"))
                        .setContext(Collections.singletonList(new ContextContainer("location", "home")))
                        .setEnabled(true)
                        .setHow(Collections.singletonList(HOW_REMINDER))
                        .setObjectId(UUID.randomUUID().toString())
                        .setReminderTriggerContext(Arrays.asList(new ContextContainer("location", "work")))
                        .build(),
                RemindMeLaterRuleBuilder.aRemindMeLaterRule()
                        .setCategories(Collections.singletonList("all"))
                        .setContext(Collections.singletonList(new ContextContainer("location", "work")))
                        .setEnabled(true)
                        .setHow(Collections.singletonList(HOW_REMINDER))
                        .setObjectId(UUID.randomUUID().toString())
                        .setReminderTriggerContext(Arrays.asList(new ContextContainer("location", "home")))
                        .build(),
                RemindMeLaterRuleBuilder.aRemindMeLaterRule()
                        .setCategories(Collections.singletonList("all"))
                        .setContext(Collections.singletonList(new ContextContainer("location", "unknown")))
                        .setEnabled(true)
                        .setHow(Collections.singletonList(HOW_REMINDER))
                        .setObjectId(UUID.randomUUID().toString())
                        .setReminderTriggerContext(Arrays.asList(new ContextContainer("location", "home"), new ContextContainer("location", "work")))
                        .build()
        );
    }

    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        // Fresh empty instance on each call, with every field unset.
        return new RemindMeLaterRule();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemindMeLaterRule that = (RemindMeLaterRule) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(how, that.how)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(how)
                .toHashCode();
    }
}
