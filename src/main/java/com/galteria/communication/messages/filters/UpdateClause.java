/*
 * Holds one field and value pair for a filter update. It can be built empty and filled through the
 * setters, or built in one step with the two-argument constructor. Two clauses are equal when both
 * parts match.
 */
package com.galteria.communication.messages.filters;

import com.galteria.communication.messages.filters.Filter.UpdateField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One update made of a field and the value to set on it; equality and hash cover both.
 */
public class UpdateClause implements Serializable {
    private UpdateField field;
    private String value;

    public UpdateClause() {
    }

    public UpdateField getField() {
        return field;
    }

    public void setField(UpdateField field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public UpdateClause(UpdateField field, String value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public boolean equals(Object that) {
        if(that == null){
            return false;
        }
        if(that == this){
            return true;
        }
        // The classes must match exactly, not by instanceof, so a subclass instance never equals
        // an UpdateClause and equals stays symmetric.
        if(that.getClass() != getClass()){
            return false;
        }

        final UpdateClause rhs = (UpdateClause)that;
        // Either part may be null; EqualsBuilder treats two nulls as equal and a null and a value
        // as different.
        return  new EqualsBuilder().append(field, rhs.getField())
                        .append(value, rhs.getValue())
                        .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal clauses hash alike. HashCodeBuilder
        // rejects even seeds, so any new seeds must stay odd.
        return new HashCodeBuilder(9, 65)
                       .append(field)
                       .append(value)
                       .toHashCode();
    }
}
