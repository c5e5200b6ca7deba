/*
 * Collects an app category list and a version number and builds an AvailableCategories from them.
 * Instances come only from anAvailableCategories, because the constructor is private. The setters
 * return the builder so calls can be chained.
 */
package com.galteria.data.object.assistant;

import java.util.List;

@SuppressWarnings("unused")
public class AvailableCategoriesBuilder
{ 
    private List<String> appCategories;

    private long versionNumber;
 
    // region Setters
    public AvailableCategoriesBuilder setAppCategories(List<String> appCategories)
    {
        this.appCategories = appCategories;
        return this;
    }

    public AvailableCategoriesBuilder setVersionNumber(long versionNumber)
    {
        this.versionNumber = versionNumber;
        return this;
    }
 
    // endregion
 
    private AvailableCategoriesBuilder()
    {
        versionNumber = 0;
    }

    public static AvailableCategoriesBuilder anAvailableCategories()
    {
        return new AvailableCategoriesBuilder();
    }

    /**
     * Makes a new builder with the same list reference and version, so changing the list's
     * contents affects both builders.
     */
    public AvailableCategoriesBuilder but()
    {
        return anAvailableCategories()
                       .setAppCategories(appCategories) 
                       .setVersionNumber(versionNumber);
    }

    /**
     * The built object holds the builder's list instance, not a copy.
     */
    public AvailableCategories build()
    {
        AvailableCategories availableCategories = new AvailableCategories();
        availableCategories.setAppCategories(appCategories);
        
        availableCategories.setVersionNumber(versionNumber);
        return availableCategories;
    }
}
