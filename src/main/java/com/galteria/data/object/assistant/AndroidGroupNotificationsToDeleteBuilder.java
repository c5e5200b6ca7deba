/*
 * Collects a package-name list and a version number, then builds an
 * AndroidGroupNotificationsToDelete from them. The private constructor means instances come only
 * from anAndroidGroupNotificationsToDelete. Each setter returns the builder, so calls can be
 * chained before build.
 */
package com.galteria.data.object.assistant;

import java.util.List;

@SuppressWarnings("unused")
public class AndroidGroupNotificationsToDeleteBuilder
{ 
    private List<String> packagesNames;

    private long versionNumber;

    // region Setters
    public AndroidGroupNotificationsToDeleteBuilder setPackagesNames(List<String> packagesNames)
    {
        this.packagesNames = packagesNames;
        return this;
    }

    public AndroidGroupNotificationsToDeleteBuilder setVersionNumber(long versionNumber)
    {
        this.versionNumber = versionNumber;
        return this;
    }

    // endregion

    private AndroidGroupNotificationsToDeleteBuilder()
    {
        versionNumber = 0;
    }

    public static AndroidGroupNotificationsToDeleteBuilder anAndroidGroupNotificationsToDelete()
    {
        return new AndroidGroupNotificationsToDeleteBuilder();
    }

    /**
     * Copies both fields into a new builder. The package list is shared by reference, so changing
     * its contents affects both builders and every object they build.
     */
    public AndroidGroupNotificationsToDeleteBuilder but()
    {
        return anAndroidGroupNotificationsToDelete()
                       .setPackagesNames(packagesNames)

                       .setVersionNumber(versionNumber);
    }

    /**
     * The built object holds the builder's list itself, not a copy.
     */
    public AndroidGroupNotificationsToDelete build()
    {
        AndroidGroupNotificationsToDelete androidGroupNotificationsToDelete = new AndroidGroupNotificationsToDelete();
        androidGroupNotificationsToDelete.setPackagesNames(packagesNames);
        
        androidGroupNotificationsToDelete.setVersionNumber(versionNumber);
        return androidGroupNotificationsToDelete;
    }
}
