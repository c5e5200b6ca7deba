package com.galteria.state;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The brand a Product is sold under. Kept inside Product, and so inside a stored Unit, through
 * Java serialization.
 */
public class Brand implements Serializable {
    /**
     * Changing this makes previously serialized Brand instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;

    public Brand() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Brand brand = (Brand) o;

        return new EqualsBuilder()
                .append(id, brand.id)
                .append(name, brand.name)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(name)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "Brand{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
