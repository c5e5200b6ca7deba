/*
 * Assembles InstalledApp objects through chained setters: a caller starts from anInstalledApp(),
 * sets any of the four fields, then calls build(), which copies them onto a fresh InstalledApp.
 * Fields never set stay null or false.
 */
package com.galteria.data.object.unit.ui;

public class InstalledAppBuilder {
    private String name;
    private String packageName;
    private String category;
    private boolean notificationsEnabled;

    /**
     * Private so that instances come only from anInstalledApp().
     */
    private InstalledAppBuilder() {
    }

    public static InstalledAppBuilder anInstalledApp() {
        return new InstalledAppBuilder();
    }

    public InstalledAppBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public InstalledAppBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public InstalledAppBuilder setCategory(String category) {
        this.category = category;
        return this;
    }

    public InstalledAppBuilder setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        return this;
    }

    /**
     * Returns a separate builder holding the same four values, so one base setup can be varied
     * without changing this builder.
     */
    public InstalledAppBuilder but() {
        return anInstalledApp().setName(name).setPackageName(packageName).setCategory(category).setNotificationsEnabled(notificationsEnabled);
    }

    /**
     * Each call makes a new object, so the builder can be reused.
     */
    public InstalledApp build() {
        InstalledApp installedApp = new InstalledApp();
        installedApp.setName(name);
        installedApp.setPackageName(packageName);
        installedApp.setCategory(category);
        installedApp.setNotificationsEnabled(notificationsEnabled);
        return installedApp;
    }
}
