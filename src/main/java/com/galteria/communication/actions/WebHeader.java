/*
 * Name and value pair with value equality; there is no parent type, so equals, hashCode and
 * toString cover just these two fields.
 */
package com.galteria.communication.actions;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One HTTP header of a WebAction: a name and its value.
 */
public class WebHeader implements Serializable {

    /**
     * Fixed so that serialized headers stay readable across builds.
     */
    private static final long serialVersionUID = 33L;

    private String mName;
    private String mValue;

    public WebHeader() {
    }

    /**
     * Fills both fields at once; the no-argument constructor leaves them null for the setters to
     * fill.
     */
    public WebHeader(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (that == this) {
            return true;
        }
        // The exact class test keeps a subclass from ever equalling a WebHeader.
        if (that.getClass() != getClass()) {
            return false;
        }
        final WebHeader rhs = (WebHeader) that;
        return new EqualsBuilder()
                .append(mName, rhs.getName())
                .append(mValue, rhs.getValue())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal headers always hash alike.
        return new HashCodeBuilder(73, 107)
                .append(mName)
                .append(mValue)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("Name", mName)
                .append("Value", mValue)
                .toString();
    }
}
