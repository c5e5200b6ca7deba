/*
 * A NotificationRule that adds a list of exceptions, a list of how values and a reply text, each
 * held in a plain field. getDefaultObject yields a new empty rule. equals and hashCode extend the
 * inherited checks with these three fields.
 */
package com.galteria.data.object.assistant.rule;

import com.galteria.olios.model.record.SerializedRecord;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AutomaticReplyRule extends NotificationRule {
    private static final long serialVersionUID = 8516978311649347000L;

    /**
     * Derived from the simple class name, so renaming the class changes this value.
     */
    public static final String TYPE_NAME = AutomaticReplyRule.class.getSimpleName();

    private List<String> exceptions;
    private List<String> how;
    private String replyText;

    public List<String> getExceptions() {
        return exceptions;
    }

    public void setExceptions(List<String> exceptions) {
        this.exceptions = exceptions;
    }

    public List<String> getHow() {
        return how;
    }

    public void setHow(List<String> how) {
        this.how = how;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    /**
     * Returns a fresh instance on each call with every field unset, so callers can modify it
     * freely.
     */
    @Override
    public SerializedRecord.SerializedRecordObject getDefaultObject() {
        return new AutomaticReplyRule();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AutomaticReplyRule that = (AutomaticReplyRule) o;

        // The order of fields here does not affect the result. hashCode must keep listing the same
        // fields, so that equal rules also hash alike.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(how, that.how)
                .append(exceptions, that.exceptions)
                .append(replyText, that.replyText)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(how)
                .append(exceptions)
                .append(replyText)
                .toHashCode();
    }

}
