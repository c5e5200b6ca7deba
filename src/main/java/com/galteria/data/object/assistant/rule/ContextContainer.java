package com.galteria.data.object.assistant.rule;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One named context value, e.g. ("location", "home"). Rules list the contexts they need, and
 * remind-me-later rules list the contexts that trigger the reminder. Callers read the fields
 * directly.
 */
public class ContextContainer implements Serializable {
    private static final long serialVersionUID = 4139205731650276613L;

    public String name;
    public String value;

    public ContextContainer() {
    }

    public ContextContainer(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextContainer that = (ContextContainer) o;

        return new EqualsBuilder()
                .append(name, that.name)
                .append(value, that.value)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(value)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "ContextContainer{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
