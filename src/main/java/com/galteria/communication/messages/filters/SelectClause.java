/*
 * Holds one filter condition: the field to test, the comparison operation and its string value.
 * The three-argument constructor assigns all fields and then rejects a REGEX operation whose value
 * is null. The no-argument constructor and the setters set fields without that check. Equality and
 * hashing use all three fields.
 */
package com.galteria.communication.messages.filters;

import com.galteria.communication.messages.filters.Filter.FilterOperation;
import com.galteria.communication.messages.filters.Filter.SelectField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SelectClause implements Serializable {
    private SelectField field;
    private String value;
    private FilterOperation operation;

    public SelectClause() {
    }

    public SelectField getField() {
        return field;
    }

    public void setField(SelectField field) {
        this.field = field;
    }

    public FilterOperation getOperation() {
        return operation;
    }

    public void setOperation(FilterOperation operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SelectClause(SelectField field, FilterOperation operation, String value) {
        this.field = field;
        this.value = value;
        this.operation = operation;

        // Because value is declared String, the instanceof test fails only for null; new
        // SelectClause(CLASS, REGEX, null) throws, while EQUALS with null is accepted.
        if (operation == FilterOperation.REGEX) {
            if (!(value instanceof String)) {
                throw new RuntimeException("Attempted to set a regex filter operation on a non-string object");
            }
        }
    }

    @Override
    public boolean equals(Object that) {
        if(that == null){
            return false;
        }
        if(that == this){
            return true;
        }
        if(that.getClass() != getClass()){
            return false;
        }

        final SelectClause rhs = (SelectClause)that;
        return  new EqualsBuilder().append(field, rhs.getField())
                        .append(operation, rhs.getOperation())
                        .append(value, rhs.getValue())
                        .isEquals();
    }

    @Override
    public int hashCode() {
        // Seeds 7 and 63 are odd, as HashCodeBuilder requires; changing them changes every hash.
        return new HashCodeBuilder(7, 63)
                       .append(field)
                       .append(operation)
                       .append(value)
                       .toHashCode();
    }
}
