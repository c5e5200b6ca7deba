/*
 * Defines the shared base for stored assistant rules: each rule carries a list of name/value
 * context conditions, enabled, active and deleted flags, an object id and an expiration, and is
 * persisted as a serialized user record. Static helpers load every stored rule through a content
 * resolver, delete the registered rule types, and filter a rule list down to enabled rules whose
 * conditions match the current context snapshot. The type names in ruleClasses tie these helpers
 * together: RuleLoader checks change notifications against them and removeAllRules deletes by
 * them, so a new subclass must add its TYPE_NAME there to be recognised.
 */
package com.galteria.data.object.assistant.rule;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;
import com.galteria.data.object.context.PersonalAssistantContext;
import com.galteria.olios.model.SerializedUserRecordMessagePayload;
import com.galteria.olios.model.record.SerializedRecord;
import com.galteria.util.ALog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Base class that defines what one of these rules looks like.
 */
@SuppressWarnings({"WeakerAccess", "NullableProblems"})
public abstract class Rule extends SerializedUserRecordMessagePayload {

    private static final long serialVersionUID = 2725992826898739729L;
    // Type names accepted by isRuleType and deleted by removeAllRules; Arrays.asList gives a
    // fixed-size list, so adding to it at runtime throws UnsupportedOperationException.
    public static final List<String> ruleClasses = Arrays.asList(
            AutomaticReplyRule.TYPE_NAME,
            RemindMeLaterRule.TYPE_NAME,
            SilenceNotificationsRule.TYPE_NAME);

    // Conditions that must all hold for the rule to apply; a null list means the rule never
    // matches, while an empty list matches any context.
    private List<ContextContainer> context;
    private boolean enabled;
    private String objectId;
    private boolean deletedKey;
    private boolean active;
    private long expiration;

    public List<ContextContainer> getContext() {
        return context;
    }

    public void setContext(List<ContextContainer> context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeletedKey() {
        return deletedKey;
    }

    public void setDeletedKey(boolean deletedKey) {
        this.deletedKey = deletedKey;
    }

    // The URI comes from a default SerializedRecord instance, so it is the same whichever rule
    // subclass asks for it.
    public static Uri tableUri() {
        return SerializedRecord.staticFactory().getRecordInstance().tableUri();
    }

    @Override
    public String typeName() {
        return getClass().getSimpleName();
    }

    // A null or unlisted name, such as a change URI without a typeName parameter, returns false.
    public static boolean isRuleType(String typeName) {
        return ruleClasses.contains(typeName);
    }

    // Reads every stored record, whatever its type, and keeps those whose deserialized object is a
    // Rule, in store order; disabled and deleted-flagged rules are included too.
    public static List<Rule> getAllRules(ContentResolver cr) {
        List<SerializedRecord> allRecords = SerializedRecord.allRecords(cr);
        List<Rule> allRules = new ArrayList<>();

        for (int i = 0; i < allRecords.size(); i++) {
            SerializedRecord rec = allRecords.get(i);
            if (rec.getObject() instanceof Rule) {
                allRules.add((Rule) rec.getObject());
            }
        }

        return allRules;
    }

    // Deletes with one call per entry in ruleClasses, so stored rules of any type not listed there
    // are left in place.
    public static void removeAllRules(ContentResolver cr) {
        ALog.d("RemoveAllRules called");
        for (String typeName : ruleClasses) {
                SerializedRecord.deleteByType(typeName, cr);
        }
    }

    // Returns a new list of the enabled rules whose conditions match, keeping input order and
    // leaving the input untouched; the active flag is not consulted here.
    public static <T extends Rule> List<T> activeRulesMatchingContexts(List<T> rules, List<PersonalAssistantContext> contexts) {
        ArrayList<T> activeRulesMatchingContext = new ArrayList<>(rules.size());

        for (T rule : rules) {
            if (rule.isEnabled() && doesRuleMatchContext(rule, contexts)) {
                activeRulesMatchingContext.add(rule);
            }
        }

        return activeRulesMatchingContext;
    }

    // Each rule condition is checked against every current context with the same name: conditions
    // {wifi=home} against contexts {wifi=home, driving=no} match, while {wifi=home} against
    // {wifi=work} fails at the first differing value. If the current list holds the same name
    // twice, every copy must carry the rule's value.
    private static boolean doesRuleMatchContext(Rule rule, List<PersonalAssistantContext> contexts) {
        // Starts false so that a rule with a null condition list never matches.
        boolean allContextsExist = false;

        List<ContextContainer> ruleContexts = rule.getContext();

        if (ruleContexts != null) {
            // Set before the loop so that an empty condition list matches any context.
            allContextsExist = true;

            for (ContextContainer ruleContext : ruleContexts) {
                String ruleContextName = ruleContext.name;

                boolean contextExists = false;
                for (PersonalAssistantContext currentContext : contexts) {
                    if (Objects.equals(currentContext.getContextName(), ruleContextName)) {
                        contextExists = true;
                        if (!Objects.equals(currentContext.getContextValue(), ruleContext.value)) {
                            return false;
                        }
                    }
                }

                // A missing context only matches a rule that expects it to be unknown
                if (!contextExists) {
                    // For example, a rule requiring driving=unknown matches when no driving
                    // context is reported, but driving=no does not; a null rule value also fails,
                    // since only the literal unknown passes.
                    if (!Objects.equals(ruleContext.value, "unknown")) {
                        return false;
                    }
                }
            }
        }

        return allContextsExist;
    }

    @Override
    public int getSourcePointsFlags() {
        return 2;
    }

    @Override
    public int getEndPointsFlags() {
        return 5;
    }

    @Override
    public boolean hasVersionNumberControl() {
        return false;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean equals(Object o) {
        // Comparing getClass means rules of two different subclasses are never equal, even when
        // all base fields agree.
        boolean isEqual = false;

        if (this == o) {
            isEqual = true;
        } else if (o != null && getClass() == o.getClass()) {
            Rule rule = (Rule) o;
            isEqual = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(enabled, rule.enabled)
                    .append(deletedKey, rule.deletedKey)
                    .append(active, rule.active)
                    .append(expiration, rule.expiration)
                    .append(context, rule.context)
                    .append(objectId, rule.objectId)
                    .isEquals();
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, plus the superclass hash, so equal rules
        // produce equal hash codes.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(context)
                .append(enabled)
                .append(objectId)
                .append(deletedKey)
                .append(active)
                .append(expiration)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Rule{" +
                "context=" + context +
                ", enabled=" + enabled +
                ", objectId='" + objectId + '\'' +
                ", deletedKey=" + deletedKey +
                ", active=" + active +
                ", expiration=" + expiration +
                '}';
    }

    // Unparcelling is delegated to MessagePayload.unpackParcel, which returns a MessagePayload,
    // while newArray still allocates a Rule array.
    public static final Parcelable.Creator<MessagePayload> CREATOR = new Parcelable.Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(Parcel in) {
            return MessagePayload.unpackParcel(in);
        }

        @Override
        public Rule[] newArray(int size) {
            return new Rule[size];
        }
    };

}
