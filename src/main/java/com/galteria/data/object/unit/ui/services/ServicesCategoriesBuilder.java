/*
 * Builds a SortedServiceCategories payload from a category list and a version number held in
 * fluent setters.
 */
package com.galteria.data.object.unit.ui.services;

import java.util.ArrayList;
import java.util.List;

public class ServicesCategoriesBuilder {

    List<ServiceCategory> categories;
    int versionNumber;

    private ServicesCategoriesBuilder() {
    }

    public static ServicesCategoriesBuilder aServicesCategories() {
        return new ServicesCategoriesBuilder();
    }

    public ServicesCategoriesBuilder setCategories(List<ServiceCategory> categories) {
        this.categories = categories;
        return this;
    }

    public ServicesCategoriesBuilder setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public SortedServiceCategories build() {
        SortedServiceCategories servicesCategories = new SortedServiceCategories();
        // Copies the list into a new ArrayList, which setSortedCatrgories requires and which
        // detaches the payload from the caller's list. build throws NullPointerException if no
        // list was set.
        servicesCategories.setSortedCatrgories(new ArrayList<>(this.categories));
        servicesCategories.setVersionNumber(this.versionNumber);
        return servicesCategories;
    }
}
