/*
 * Fluent builder for UserSpecifiedPackagesToIgnore. A private constructor forces use of the static
 * factory, each setter stores its value and returns the builder, and build creates a new instance
 * with the set and version number. The set is passed by reference, so the built object shares it
 * with the caller.
 */
package com.galteria.data.object.assistant;

import java.util.Set;

public class UserSpecifiedPackagesToIgnoreBuilder {
    private Set<String> packagesToIgnore;
    /**
     * Stays 0 unless set, the same value DEFAULT_OBJECT passes explicitly.
     */
    private int versionNumber;

    private UserSpecifiedPackagesToIgnoreBuilder() {
    }

    public static UserSpecifiedPackagesToIgnoreBuilder anUserSpecifiedPackagesToIgnore() {
        return new UserSpecifiedPackagesToIgnoreBuilder();
    }

    public UserSpecifiedPackagesToIgnoreBuilder setPackagesToIgnore(Set<String> packagesToIgnore) {
        this.packagesToIgnore = packagesToIgnore;
        return this;
    }

    public UserSpecifiedPackagesToIgnoreBuilder setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
        return this;
    }

    public UserSpecifiedPackagesToIgnore build() {
        UserSpecifiedPackagesToIgnore userSpecifiedPackagesToIgnore = new UserSpecifiedPackagesToIgnore();
        userSpecifiedPackagesToIgnore.setPackagesToIgnore(packagesToIgnore);
        userSpecifiedPackagesToIgnore.setVersionNumber(versionNumber);
        return userSpecifiedPackagesToIgnore;
    }
}
