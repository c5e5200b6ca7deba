/*
 * Fluent builder for CategoriesToIgnore that collects a category list and a version number, then
 * puts both into a new instance on build.
 */
package com.galteria.data.object.assistant;

import com.galteria.communication.notifications.NotificationFilters;

import java.util.List;

public class CategoriesToIgnoreBuilder {
    private List<NotificationFilters.Category> categoriesToIgnoreList;
    /**
     * Starts at 0, and the list at null, so build with no setter calls gives version 0 and no
     * list.
     */
    private long versionNumber = 0;

    private CategoriesToIgnoreBuilder() {
    }

    public static CategoriesToIgnoreBuilder aCategoriesToIgnore() {
        return new CategoriesToIgnoreBuilder();
    }

    public CategoriesToIgnoreBuilder setCategoriesToIgnore(List<NotificationFilters.Category> categoriesToIgnoreList) {
        this.categoriesToIgnoreList = categoriesToIgnoreList;
        return this;
    }

    public CategoriesToIgnoreBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    /**
     * The fresh builder gets the same list reference, so changing that list affects objects built
     * from either builder.
     */
    public CategoriesToIgnoreBuilder but() {
        return aCategoriesToIgnore().setCategoriesToIgnore(categoriesToIgnoreList).setVersionNumber(versionNumber);
    }

    public CategoriesToIgnore build() {
        CategoriesToIgnore categoriesToIgnore = new CategoriesToIgnore();
        categoriesToIgnore.setCategoriesToIgnore(categoriesToIgnoreList);
        categoriesToIgnore.setVersionNumber(versionNumber);
        return categoriesToIgnore;
    }
}
