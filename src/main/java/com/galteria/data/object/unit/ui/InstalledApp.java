/*
 * Value holder for one installed app (a display name, a package name, a category and whether its
 * notifications are on), filled in through the no-argument constructor and setters and compared
 * field by field.
 */
package com.galteria.data.object.unit.ui;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One app installed on the phone, as listed in InstalledApps.
 */
public class InstalledApp implements Serializable {

    /**
     * Keep this fixed, or previously serialized instances will no longer deserialize.
     */
    private static final long serialVersionUID = -2471830658218439120L;

    private String name;
    private String packageName;
    private String category;
    private boolean notificationsEnabled;

    /**
     * Leaves every field at its default, with null strings and notifications off, until the
     * setters run.
     */
    public InstalledApp() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    /**
     * Two apps are equal only when all four fields match; two nulls in the same field count as
     * equal, so a blank instance equals another blank instance.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            InstalledApp that = (InstalledApp) o;
            result = new EqualsBuilder()
                    .append(notificationsEnabled, that.notificationsEnabled)
                    .append(name, that.name)
                    .append(packageName, that.packageName)
                    .append(category, that.category)
                    .isEquals();
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal apps always give equal hashes
        // and behave consistently as set members or map keys.
        return new HashCodeBuilder(17, 37)
                .append(name)
                .append(packageName)
                .append(category)
                .append(notificationsEnabled)
                .toHashCode();
    }
}
