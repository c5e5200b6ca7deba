/*
 * Fluent builder for ServiceCategory, where build creates a new category from the stored id,
 * enabled flag and stream. These default to null, false and 0 (S_NONE).
 */
package com.galteria.data.object.unit.ui.services;

public class ServiceCategoryBuilder {
    private String categoryId;
    private boolean enabled;
    private int stream;

    private ServiceCategoryBuilder() {
    }

    public static ServiceCategoryBuilder aCategory() {
        return new ServiceCategoryBuilder();
    }

    public ServiceCategoryBuilder setCategoryId(String categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public ServiceCategoryBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ServiceCategoryBuilder setStream(int stream) {
        this.stream = stream;
        return this;
    }

    /**
     * Returns a new builder carrying all three current values, so a variant can be changed without
     * touching this builder.
     */
    public ServiceCategoryBuilder but() {
        return aCategory().setCategoryId(this.categoryId).setEnabled(this.enabled).setStream(this.stream);
    }

    public ServiceCategory build() {
        ServiceCategory category = new ServiceCategory();
        category.setCategoryId(this.categoryId);
        category.setEnabled(this.enabled);
        category.setServiceStream(this.stream);
        return category;
    }
}
