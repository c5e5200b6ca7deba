/*
 * Collects a package-name list and a version number and builds an
 * AndroidGroupNotificationsToIgnore from them. Instances come only from the static factory method,
 * because the constructor is private. The setters return the builder so calls can be chained.
 */
package com.galteria.data.object.assistant;

import java.util.List;

@SuppressWarnings("unused")
public class AndroidGroupNotificationsToIgnoreBuilder
{ 
    private List<String> packagesNames;

    private long versionNumber;

    // region Setters
    public AndroidGroupNotificationsToIgnoreBuilder setPackagesNames(List<String> packagesNames)
    {
        this.packagesNames = packagesNames;
        return this;
    }

    public AndroidGroupNotificationsToIgnoreBuilder setVersionNumber(long versionNumber)
    {
        this.versionNumber = versionNumber;
        return this;
    }

    // endregion

    private AndroidGroupNotificationsToIgnoreBuilder()
    {
        versionNumber = 0;
    }

    public static AndroidGroupNotificationsToIgnoreBuilder anAndroidGroupNotificationsToIgnore()
    {
        return new AndroidGroupNotificationsToIgnoreBuilder();
    }

    /**
     * Copies both fields into a new builder. The list reference is shared, not copied, so changing
     * its contents shows in both builders.
     */
    public AndroidGroupNotificationsToIgnoreBuilder but()
    {
        return anAndroidGroupNotificationsToIgnore()
                       .setPackagesNames(packagesNames)

                       .setVersionNumber(versionNumber);
    }

    /**
     * The built object keeps the same list instance that the builder holds.
     */
    public AndroidGroupNotificationsToIgnore build()
    {
        AndroidGroupNotificationsToIgnore androidGroupNotificationsToIgnore = new AndroidGroupNotificationsToIgnore();
        androidGroupNotificationsToIgnore.setPackagesNames(packagesNames);
        
        androidGroupNotificationsToIgnore.setVersionNumber(versionNumber);
        return androidGroupNotificationsToIgnore;
    }
}
