/*
 * Abstract rule base that adds a list of category strings to Rule. The categories are folded into
 * equals, hashCode and toString after the inherited state. Subclasses reach this equals through
 * appendSuper, so the categories check runs in every subclass comparison.
 */
package com.galteria.data.object.assistant.rule;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class NotificationRule extends Rule {

    private static final long serialVersionUID = 7986359470606916785L;

    private List<String> categories;

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means a subclass instance matches only an object of exactly the same
        // subclass.
        if (o == null || getClass() != o.getClass()) return false;

        NotificationRule that = (NotificationRule) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(categories, that.categories)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(categories)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Prints categories first and then the Rule part from super.toString. AutomaticReplyRule
        // and RemindMeLaterRule do not override toString, so they also print with this
        // NotificationRule label.
        return "NotificationRule{" +
                "categories=" + categories +
                "} " + super.toString();
    }
}
