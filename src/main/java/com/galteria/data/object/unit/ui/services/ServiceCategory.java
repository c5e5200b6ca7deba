/*
 * Serializable value object for one service category, holding an id string, an enabled flag and an
 * int service stream. Equality and hash code both cover all three fields, so categories that
 * differ only in stream are distinct.
 */
package com.galteria.data.object.unit.ui.services;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ServiceCategory implements Serializable {
    /**
     * S_EARLIER, S_NOW and S_LATER are distinct single bits (1, 2 and 4) and S_NONE is zero, so
     * they can be combined with bitwise OR; for example, S_NOW | S_LATER is 6.
     */
    public static final int S_NONE = 0;
    public static final int S_EARLIER = 1;
    public static final int S_NOW = 2;
    public static final int S_LATER = 4;
    private static final long serialVersionUID = 2494230451320641770L;
    private String categoryId;
    private boolean enabled;
    private @ServiceStreamId
    int serviceStream;

    /**
     * getName and setName read and write the same field as getCategoryId and setCategoryId.
     */
    public String getName() {
        return this.categoryId;
    }

    public void setName(String name) {
        this.categoryId = name;
    }

    public String getCategoryId() {
        return this.categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setServiceStream(@ServiceStreamId int stream) {
        this.serviceStream = stream;
    }

    public int getServiceStream() {
        return this.serviceStream;
    }

    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o != null) {
            if (getClass() != o.getClass()) {
                result = false;
            } else {
                ServiceCategory that = (ServiceCategory) o;
                result = new EqualsBuilder().append(this.enabled, that.enabled).append(this.serviceStream, that.serviceStream).append(this.categoryId, that.categoryId).isEquals();
            }
        } else {
            result = false;
        }
        return result;
    }

    public int hashCode() {
        return new HashCodeBuilder(13, 43).append(this.categoryId).append(this.enabled).append(this.serviceStream).toHashCode();
    }

    /**
     * With SOURCE retention and no members, this annotation is dropped at compile time and puts no
     * check on stream values at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ServiceStreamId {
    }
}
