/*
 * Builds an InstalledApps holding the exact list given to setApps, or null if it was never set.
 * but() copies that reference into a fresh builder, so variants share the starting list.
 */
package com.galteria.data.object.user;

import com.galteria.data.object.unit.ui.InstalledApp;

import java.util.List;

public class InstalledAppsBuilder {
    private List<InstalledApp> apps;

    private InstalledAppsBuilder() {
    }

    public static InstalledAppsBuilder anInstalledApps() {
        return new InstalledAppsBuilder();
    }

    public InstalledAppsBuilder setApps(List<InstalledApp> apps) {
        this.apps = apps;
        return this;
    }

    public InstalledAppsBuilder but() {
        return anInstalledApps().setApps(apps);
    }

    public InstalledApps build() {
        InstalledApps installedApps = new InstalledApps();
        installedApps.setApps(apps);
        return installedApps;
    }
}
