/*
 * Builds ContactDisplaySettings by collecting the group and individual identifier lists through
 * chained setters and passing them to a new instance in build(). The lists are stored by
 * reference, so the built object, the builder and any builder made by but() share the same list
 * objects. Changing a list after build() therefore changes the built object too. Lists that are
 * never set stay null.
 */
package com.galteria.data.object.user;

import java.util.List;

public class ContactDisplaySettingsBuilder {
    private List<String> groupIdentifiers;
    private List<String> individualIdentifiers;

    private ContactDisplaySettingsBuilder() {
    }

    public static ContactDisplaySettingsBuilder aContactDisplaySettings() {
        return new ContactDisplaySettingsBuilder();
    }

    public ContactDisplaySettingsBuilder setGroupIdentifiers(List<String> groupIdentifiers) {
        this.groupIdentifiers = groupIdentifiers;
        return this;
    }

    public ContactDisplaySettingsBuilder setIndividualIdentifiers(List<String> individualIdentifiers) {
        this.individualIdentifiers = individualIdentifiers;
        return this;
    }

    public ContactDisplaySettingsBuilder but() {
        return aContactDisplaySettings().setGroupIdentifiers(groupIdentifiers).setIndividualIdentifiers(individualIdentifiers);
    }

    public ContactDisplaySettings build() {
        ContactDisplaySettings contactDisplaySettings = new ContactDisplaySettings();
        contactDisplaySettings.setGroupIdentifiers(groupIdentifiers);
        contactDisplaySettings.setIndividualIdentifiers(individualIdentifiers);
        return contactDisplaySettings;
    }
}
