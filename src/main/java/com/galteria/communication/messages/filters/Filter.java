/*
 * Describes a message filter as a payload: an ordered list of select clauses (field, operation,
 * string argument), an ordered list of update clauses (field, string argument) and an identifier.
 * Clauses are appended through the add methods, directly or through FilterBuilder. The getters
 * hand out the live lists, so callers share them and can change them. Equality and hashing cover
 * both lists and the identifier, and parcel decoding goes to the base class.
 */
package com.galteria.communication.messages.filters;

import android.os.Parcel;
import android.os.Parcelable;

import com.galteria.communication.messages.MessagePayload;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Filter extends MessagePayload implements Serializable, Parcelable {

    private static final long serialVersionUID = 9L;

    /**
     * Kept in insertion order, and LinkedList equality compares element by element, so clause
     * order affects equals.
     */
    List<SelectClause> selectClauses = new LinkedList<>();
    List<UpdateClause> updateClauses = new LinkedList<>();
    String mIdentifier;

    public Filter() {
    }

    /**
     * Goes through the three-argument SelectClause constructor, so a REGEX operation with a null
     * filterArg throws a RuntimeException here and nothing is added.
     */
    public void addSelectClause(SelectField field, FilterOperation operation, String filterArg) {
        SelectClause selectClause = new SelectClause(field, operation, filterArg);
        selectClauses.add(selectClause);
    }

    public void addUpdateClause(UpdateField field, String updateArg) {
        UpdateClause updateClause = new UpdateClause(field, updateArg);
        updateClauses.add(updateClause);
    }

    public List<SelectClause> getSelectClauses() {
        return selectClauses;
    }

    /**
     * Stores the given reference without copying it; passing null makes a later addSelectClause
     * throw NullPointerException.
     */
    public void setSelectClauses(List<SelectClause> selectClauses) {
        this.selectClauses = selectClauses;
    }

    public List<UpdateClause> getUpdateClauses() {
        return updateClauses;
    }

    public void setUpdateClauses(List<UpdateClause> updateClauses) {
        this.updateClauses = updateClauses;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(String aIdentifier) {
        mIdentifier = aIdentifier;
    }

    @Override
    public boolean equals(final Object obj) {
        if(obj == null){
            return false;
        }
        if(obj == this){
            return true;
        }
        if(obj.getClass() != getClass()){
            return false;
        }

        final Filter rhs = (Filter) obj;
        // Also needs the base-class comparison to succeed; clause lists must match in content and
        // order, so clauses A then B never equal B then A.
        return new EqualsBuilder()
                       .appendSuper(super.equals(obj))
                       .append(selectClauses, rhs.getSelectClauses())
                       .append(updateClauses, rhs.getUpdateClauses())
                       .append(mIdentifier, rhs.getIdentifier())
                       .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs both seeds odd and non-zero or it throws IllegalArgumentException;
        // changing them changes every hash.
        return new HashCodeBuilder(63, 87)
                       .append(selectClauses)
                       .append(updateClauses)
                       .append(mIdentifier)
                       .toHashCode();
    }

    public enum SelectField {
        CLASS,
        CATEGORY,
        PACKAGE
    }

    public enum UpdateField {
        VIBRATION_TYPE,
        PRIORITY,
        DISPLAY_TYPE
    }

    public enum FilterOperation {
        EQUALS,
        LT,
        LTE,
        GT,
        GTE,
        REGEX
    }

    public static final Creator<MessagePayload> CREATOR = new Creator<MessagePayload>() {
        @Override
        public MessagePayload createFromParcel(final Parcel pc) {
            // Decoding is handed to the base class, so the concrete type returned is whatever
            // unpackParcel builds from the parcel.
            return MessagePayload.unpackParcel(pc);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };
}
