/*
 * Fluent builder for DefaultPackagesToIgnore whose setters record a package list and a version,
 * which build puts into a new instance.
 */
package com.galteria.data.object.assistant;

import java.util.List;

public class DefaultPackagesToIgnoreBuilder {
    private List<String> packagesToIgnore;
    /**
     * Starts at 0, and the list at null, which build passes on unchanged if no setter is called.
     */
    private long versionNumber = 0;

    private DefaultPackagesToIgnoreBuilder() {
    }

    public static DefaultPackagesToIgnoreBuilder aDefaultPackagesToIgnore() {
        return new DefaultPackagesToIgnoreBuilder();
    }

    public DefaultPackagesToIgnoreBuilder setPackagesToIgnore(List<String> packagesToIgnore) {
        this.packagesToIgnore = packagesToIgnore;
        return this;
    }

    public DefaultPackagesToIgnoreBuilder setVersionNumber(long versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public DefaultPackagesToIgnoreBuilder but() {
        // The copy shares the same list reference, so changing that list shows in objects built
        // from either builder.
        return aDefaultPackagesToIgnore().setPackagesToIgnore(packagesToIgnore).setVersionNumber(versionNumber);
    }

    public DefaultPackagesToIgnore build() {
        DefaultPackagesToIgnore defaultPackagesToIgnore = new DefaultPackagesToIgnore();
        defaultPackagesToIgnore.setPackagesToIgnore(packagesToIgnore);
        defaultPackagesToIgnore.setVersionNumber(versionNumber);
        return defaultPackagesToIgnore;
    }
}
