/*
 * A serializable value made of a package name and a list of action titles. Equality and hash codes
 * depend on both fields, so equal matchers compare equal and collide as set or map keys.
 */
package com.galteria.detector;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SBNMatcher implements Serializable {

    String mPackage;
    List<String> mActionTitles;

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String mPackage) {
        this.mPackage = mPackage;
    }

    public List<String> getActionTitles() {
        return mActionTitles;
    }

    public void setActionTitles(List<String> mActionTitles) {
        this.mActionTitles = mActionTitles;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        // An exact class check means an instance of a subclass never equals a plain SBNMatcher.
        if (obj.getClass() != getClass()) return false;
        final SBNMatcher other = (SBNMatcher) obj;

        // The lists are compared with List.equals, so order and duplicates matter, and two null
        // fields count as equal.
        return new EqualsBuilder()
                .append(mPackage, other.mPackage)
                .append(mActionTitles, other.mActionTitles)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder rejects even seeds, so both must stay odd. The appended fields must
        // match those in equals.
        return new HashCodeBuilder(11, 35)
                .append(mPackage)
                .append(mActionTitles)
                .toHashCode();
    }

}
